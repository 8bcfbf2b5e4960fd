package com.telsaria.studio.intellij.ui.pm.platformVersion.version

/*
 * The direction of a version change.
 */

enum class ChangesDirection {
    /**
     * UP is a move to a higher version, DOWN to a lower one.
     */
    UP,
    DOWN
}
