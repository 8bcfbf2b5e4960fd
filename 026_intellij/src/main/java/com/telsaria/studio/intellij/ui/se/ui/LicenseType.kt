/*
 * Kind of license: Commercial shows key and owner rows, Trial shows a type row.
 */
package com.telsaria.studio.intellij.ui.se.ui

enum class LicenseType {
    Commercial,
    Trial
}
