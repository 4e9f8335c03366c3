/*
 * Stream format choices, each with a French display label; DEFAULT's label names TS first.
 */
package com.example.satmid.IPTV

private enum class LiveStreamFormat(val label: String) {
    DEFAULT("Par défaut (TS en premier)"),
    HLS("HLS"),
    TS("TS")
}
