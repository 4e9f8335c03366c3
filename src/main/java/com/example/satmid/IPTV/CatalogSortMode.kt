/*
 * Lists the catalog sort choices, each carrying its user-facing label text.
 */
package com.example.satmid.IPTV

enum class CatalogSortMode(val label: String) {
    ADDED("Trier par Ajouté"),
    NUMBER("Trier par numéro"),
    RATING("Classé par notations"),
    AZ("Commande par A-Z"),
    ZA("Commande par Z-A")
}
