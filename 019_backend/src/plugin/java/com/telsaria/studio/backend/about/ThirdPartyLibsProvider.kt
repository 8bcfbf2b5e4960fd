/*
 * Builds, once per application service, the set of third-party library records from a bundled CSV
 * resource. The resource is read as text, split into lines, and each line becomes a LibInfo or is
 * dropped.
 */
package com.telsaria.studio.backend.about

import com.telsaria.studio.backend.util.tail
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class ThirdPartyLibsProvider {
    /**
     * Computed on first access and then reused; a missing resource or any failure during
     * conversion gives an empty set rather than an exception.
     */
    val libsInfo: Set<LibInfo> by lazy {
        val csvContent = readCsvContent()
        if (csvContent != null) {
            convertCsvContent(csvContent)
        } else {
            emptySet()
        }
    }

    private fun readCsvContent(): String? {
        return this.javaClass.getResource("/third_party_libs.csv")?.readText()
    }

    private fun convertCsvContent(csvContent: String): Set<LibInfo> {
        return try {
            csvContent
                .split("\r\n|\n".toRegex())
                .tail()
                .mapNotNull { convertCsvRow(it) }
                .toSet()
        } catch (e: Throwable) {
            emptySet()
        }
    }

    private fun convertCsvRow(row: String): LibInfo? {
        // Each field is trimmed, so "a, b, c, d" becomes name a, webSite b, license c, licenseUrl
        // d.
        val fields = row.split(",").map { it.trim() }

        // Rows without exactly four fields are skipped, including blank lines and values that
        // themselves contain a comma.
        return if (fields.size == 4) {
            LibInfo(
                name = fields[0],
                webSite = fields[1],
                license = fields[2],
                licenseUrl = fields[3]
            )
        } else {
            null
        }
    }

    companion object {
        internal val instance = service<ThirdPartyLibsProvider>()

        fun getInstance() = instance
    }
}
