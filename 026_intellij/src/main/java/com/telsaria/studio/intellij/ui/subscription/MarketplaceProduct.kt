/*
 * Each product carries a marketplace identifier, an lsId and an optional display name; every entry
 * listed supplies all three values.
 */
package com.telsaria.studio.intellij.ui.subscription

enum class MarketplaceProduct(val marketplaceId: String, val lsId: String, val visibleName: String? = null) {
    BPM("business-process-management", "bpm", "Business Process Management"),
    FTS("full-text-search", "fts", "Full Text Search"),
    CHARTS("charts-and-maps", "charts", "Charts"),
    REPORTING("reporting", "reports", "Reporting"),
    BPROC("bproc", "bproc", "BProc"),
    WEBDAV("webdav", "webdav", "WebDAV"),
    MAPS("maps", "maps", "Maps");

    /**
     * The empty companion gives a receiver for extension functions declared on
     * MarketplaceProduct.Companion.
     */
    companion object
}
