package com.telsaria.studio.intellij.ui.pm.platformVersion.version

/*
 * The part of the version that changes.
 */

enum class ChangesLevel {
    /**
     * Listed from the smallest change to the largest, so ordinal order follows size.
     */
    BUGFIX, MINOR, MAJOR
}
