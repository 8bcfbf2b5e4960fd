/*
 * Orders trial add-ons so that used ones come before unused ones and names decide the order within
 * each group.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo

// Used add-ons come first; within each group add-ons are ordered by name.
internal object TrialAddonComparator : Comparator<TrialAddonInfo> {
    override fun compare(info1: TrialAddonInfo?, info2: TrialAddonInfo?): Int = compareAddons(info1, info2)

    /**
     * A null argument throws NullPointerException through !!. For example, a used "B" against an
     * unused "A" gives -1, so B is listed first despite its name.
     */
    fun compareAddons(info1: TrialAddonInfo?, info2: TrialAddonInfo?): Int = when {
        info1!!.used -> {
            when {
                info2!!.used -> compareValues(info1.name, info2.name)
                else -> -1
            }
        }
        info2!!.used -> 1
        else -> compareValues(info1.name, info2.name)
    }
}
