/*
 * Classifies a move between two version strings as a risk level from the calculated diff. A
 * bugfix-level change is Low in either direction, any other upgrade is Medium, and any other
 * downgrade is High.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.migration

import com.telsaria.studio.intellij.ui.pm.platformVersion.version.ChangesDirection
import com.telsaria.studio.intellij.ui.pm.platformVersion.version.ChangesLevel
import com.telsaria.studio.intellij.ui.pm.platformVersion.version.VersionDiffCalculator

class MigrationRisksEstimator {
    fun estimate(old: String, new: String): MigrationRiskEstimation? {
        // A null from calculateDiff is passed on as null, so callers must handle having no
        // estimation.
        val diff = VersionDiffCalculator().calculateDiff(old, new) ?: return null
        // The when covers exactly DOWN and UP, and each branch tests only whether the level is
        // BUGFIX.
        return when (diff.changesDirection) {
            ChangesDirection.DOWN -> {
                if (diff.changesLevel == ChangesLevel.BUGFIX) {
                    MigrationRiskEstimation.Low
                } else {
                    MigrationRiskEstimation.High
                }
            }
            ChangesDirection.UP -> {
                if (diff.changesLevel == ChangesLevel.BUGFIX) {
                    MigrationRiskEstimation.Low
                } else {
                    MigrationRiskEstimation.Medium
                }
            }
        }
    }
}
