/*
 * Panel for the trial add-ons tab. The center shows the owner's trial add-ons, sorted by
 * TrialAddonComparator, or a sign-in prompt when the owner has none. A footer with a comment about
 * trial add-ons and a separator sits at the bottom. The content is built once, in init, from
 * owner.trialAddons as it is at construction time.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.components.panels.VerticalLayout

import com.telsaria.studio.intellij.ui.se.extensions.addSpanning
import com.telsaria.studio.intellij.ui.se.extensions.px

import java.awt.BorderLayout

import javax.swing.JPanel
import javax.swing.JSeparator

import net.miginfocom.layout.CC
import net.miginfocom.swing.MigLayout

internal class TrialAddonsPanel(private val owner: SubscriptionInfoDialog) : JPanel(BorderLayout()) {
    private val comparator: Comparator<TrialAddonInfo> = TrialAddonComparator
    private val footer: JPanel

    /**
     * The footer is a vertical column: the comment text first, then the separator.
     */
    init {
        val result = JPanel(VerticalLayout(5))
        val commentComponent = ComponentPanelBuilder.createCommentComponent("Trial add-ons are bound to certain account and can be requested only once", true)
        result.add(commentComponent)
        result.add(JSeparator())
        footer = result
        val panel = JPanel(MigLayout())
        val trialAddons = owner.trialAddons
        // A null list gives the sign-in prompt. An empty list still gets an add-ons panel, which
        // then has no entries.
        if (trialAddons != null) {
            panel.addSpanning(createAddonsPanel(trialAddons))
        } else {
            panel.add(owner.createPrompt("Please sign in with your CUBA account to see available trial add-ons"),
                CC().span().maxWidth(300.px))
        }
        add(panel)
        add(footer, BorderLayout.SOUTH)
    }

    private fun createAddonsPanel(list: List<TrialAddonInfo>): NonOpaquePanel {
        val panel = NonOpaquePanel(VerticalLayout(5))
        // Sorting returns a new list with used add-ons first, each mapped to its own label.
        list.sortedWith(comparator).map { trialAddonLabel(it) }.forEach { panel.add(it) }
        return panel
    }
}
