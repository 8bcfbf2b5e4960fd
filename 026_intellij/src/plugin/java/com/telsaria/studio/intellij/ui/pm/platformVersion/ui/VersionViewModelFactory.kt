/*
 * Turns version infos into list rows: duplicates are dropped, versions are sorted newest first and
 * grouped by major.minor, and a Separator leads each group when there is more than one group.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

import com.telsaria.studio.backend.pm.CubaVersionComparator
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionViewModel.Separator
import java.util.Comparator

class VersionViewModelFactory {
    fun create(infos: Collection<VersionInfo>): List<VersionViewModel> {
        val sorted = runCatching {
            infos.distinct().sortedWith(descendingVersionComparator)
        }.getOrElse {
            infos.distinct().sortedWith(compareBy { it.versionParsed }).reversed()
        }
        // groupBy keeps first-seen order, so 7.2.1, 7.2.0, 7.1.3 yields Separator 7.2, two rows,
        // Separator 7.1, one row.
        val grouped = sorted.groupBy { makeMajorMinorGroup(it) }
        return grouped.entries.flatMap {
            val groupValues = it.value.map { info -> makeVersionViewModel(info) }
            if (grouped.keys.size > 1) listOf(Separator(it.key)) + groupValues
            else groupValues
        }
    }

    companion object {
        fun makeMajorMinorGroup(it: VersionInfo): String {
            return it.versionParsed?.let { parsed ->
                "${parsed.major}.${parsed.minor}"
            } ?: "Other"
        }

        val descendingVersionComparator = Comparator<VersionInfo> { o1, o2 ->
            val comparator = CubaVersionComparator()
            comparator.compare(o2.visibleName, o1.visibleName)
        }
    }
}
