/*
 * Lists the add-ons, each with a marketplace id, an lsId and an optional display name; the
 * companion finds an entry by either id.
 */
package com.telsaria.studio.intellij.ui.license

enum class StudioAddon(val marketplaceId: String, val lsId: String, val visibleName: String? = null) {
    BPM("business-process-management", "bpm", "Business Process Management"),
    FTS("full-text-search", "fts", "Full Text Search"),
    CHARTS("charts-and-maps", "charts", "Charts"),
    REPORTING("reporting", "reports", "Reporting"),
    BPROC("bproc", "bproc", "BProc"),
    WEBDAV("webdav", "webdav", "WebDAV"),
    MAPS("maps", "maps", "Maps");

    companion object StudioAddonLookup {
        /**
         * Matching is exact and case-sensitive and gives null when nothing matches, e.g.
         * "charts-and-maps" finds CHARTS while "charts" does not.
         */
        fun findByMarketplaceId(marketplaceId: String) = values().find { marketplaceId == it.marketplaceId }
        fun findByLsId(lsId: String) = values().find { lsId == it.lsId }
    }
}
