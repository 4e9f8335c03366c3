/*
 * Click handler that passes its fixed credit to onSelect.
 */
package com.example.satmid.IPTV

private class CinemaStripSelectAction(
    private val onSelect: (CinemaCredit) -> Unit,
    private val credit: CinemaCredit,
) : () -> Unit {
    override fun invoke() {
        onSelect(credit)
    }
}
