/*
 * Four image modes, each with a label string that keeps the accents and spaces the constant names
 * cannot.
 */
package com.example.satmid.IPTV

enum class ImageMode(val label: String) {
    AUTOMATIQUE("AUTOMATIQUE"),
    AJUSTER("AJUSTER"),
    PLEIN_ECRAN("PLEIN ÉCRAN"),
    ETIRER("ÉTIRER")
}
