/*
 * Supplies third-party library details from a bundled CSV resource through an application service.
 * The resource is read as UTF-8 and split into lines, and the line list is passed through tail().
 * Each remaining row becomes a LibInfo.
 */
package com.telsaria.studio.backend.about

import com.telsaria.studio.backend.util.tail
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlin.io.readBytes

@Service
class ThirdPartyLibsProvider {
    companion object {
        val instance: ThirdPartyLibsProvider = ApplicationManager.getApplication().getService(ThirdPartyLibsProvider::class.java)
    }

    /**
     * Computed on first access and kept afterwards. A missing resource gives an empty set.
     */
    val libsInfo: Set<LibInfo> by lazy {
        readCsvContent()?.let { convertCsvContent(it) } ?: emptySet()
    }

    internal fun readCsvContent() : String? {
        return javaClass.getResource("/third_party_libs.csv")?.readBytes()?.toString(Charsets.UTF_8)
    }

    internal fun convertCsvContent(csvContent : String) : Set<LibInfo> {
        return try {
            // Handles both CRLF and LF endings. Any throwable discards the whole result and
            // returns an empty set.
            csvContent.split(Regex("\r\n|\n"))
                    .tail()
                    .mapNotNull { convertCsvRow(it) }
                    .toSet()
        } catch (e: Throwable) {
            emptySet()
        }
    }

    private fun convertCsvRow(row : String) : LibInfo? {
        // Splits on every comma, so "a, b, c, d" gives four trimmed fields and a LibInfo. A blank
        // line or a field containing a comma changes the count, and that row is dropped.
        val cols = row.split(",").map { it.trim() }
        return when (cols.size) {
            4 -> LibInfo(cols[0], cols[1], cols[2], cols[3])
            else -> null
        }
    }
}
