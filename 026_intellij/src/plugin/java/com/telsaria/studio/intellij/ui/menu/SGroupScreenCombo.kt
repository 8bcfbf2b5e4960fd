/*
 * Shows screens in a grouped combo box, labelling each as a base or project screen and sorting
 * items before the parent stores them.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.Screen
import com.telsaria.studio.backend.model.base.BaseScreen
import com.telsaria.studio.intellij.ui.entity.SGroupCombo

class SGroupScreenCombo : SGroupCombo<Screen>({ getGroup(it) }) {

    companion object {
        fun <T : Screen> getGroup(screen: T): String? =
                if (screen is BaseScreen) "Base screens" else "Project screens"
    }

    override fun setItems(items: List<Screen>) {
        super.setItems(sortItems(items))
    }

    override fun sortItems(items: List<Screen>): List<Screen> {
        // False sorts before true, so project screens come before base screens, and then ids are
        // compared ignoring case.
        return items.sortedWith(compareBy(
                { it is BaseScreen },
                { it.id.toLowerCase() }
        ))
    }

    override fun getCellText(value: Screen, index: Int): String {
        return value.id
    }
}
