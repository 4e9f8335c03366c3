package com.example.satmid.IPTV

/**
 * Lists the playback engine choices, each pairing a display label with a French description of
 * when that engine suits.
 */
enum class PlayerMode(val label: String, val description: String) {
    AUTOMATIQUE("AUTOMATIQUE (RECOMMANDÉ)", "Sélection automatique entre Media3 et VLC pour les Films et Séries."),
    MEDIA3("MEDIA3", "Rapide et fluide : idéal pour le Live, le HLS, le zapping et Android TV."),
    VLC("VLC INTÉGRÉ", "Compatibilité maximale vidéo/audio pour Films et Séries."),
    VLC_EXTERNAL("VLC EXTERNE", "Ouvre Films et Séries dans l'application VLC installée sur l'appareil.")
}
