/*
 * Names the add-ons dialog tabs, each holding a fixed index from 0 to 2.
 */
package com.telsaria.studio.intellij.ui.appcomponents

enum class AddonsDialogTab(val index: Int) {
    MARKETPLACE(0),
    INSTALLED(1),
    UPDATES(2)
}
