/*
 * Shows a dialog with the customer info from a MarketplaceProfile, rendered by UserInfoPanel.
 * Close is on the right and is focused and default. Logout is on the left and calls
 * AccountService.logout before closing with exit code 0. Kotlin runs property initialisers and
 * init blocks in textual order, so both actions exist before init builds the buttons.
 */
package com.telsaria.studio.intellij.account.ui

import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.account.util.AccountBundle
import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper

import java.awt.Dimension
import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent

class UserInfoDialog(project: Project?, private val marketplaceProfile: MarketplaceProfile) : DialogWrapper(project) {

    private val logoutAction = object : AbstractAction("Logout") {
        override fun actionPerformed(e: ActionEvent?) {
            onLogout()
        }
    }
    /**
     * The dialog's own cancel action is reused and renamed Close, so closing by button, Escape or
     * window close all act as cancel.
     */
    private val closeAction = myCancelAction.apply {
        putValue(Action.NAME, CommonBundle.getCloseButtonText())
        putValue(DialogWrapper.FOCUSED_ACTION, true)
        putValue(DEFAULT_ACTION, true)
    }

    private val closeButton get() = getButton(closeAction)

    /**
     * This must come after the action properties, because init calls createActions and
     * createLeftSideActions, which read them.
     */
    init {
        init()
    }

    override fun init() {
        super.init()
        title = AccountBundle.message("account.info.title")
        // The width is fixed at 200. The height comes from the preferred size computed by
        // super.init, which therefore has to run first.
        rootPane.preferredSize = Dimension(200, preferredSize.height)
    }

    override fun createCenterPanel(): JComponent? {
        return UserInfoPanel(marketplaceProfile.customerInfo)
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return closeButton
    }

    fun onLogout() {
        AccountService.logout()
        // Exit code 0 is DialogWrapper's OK code, so callers that check the result see Logout as
        // OK.
        close(0)
    }

    override fun createActions(): Array<Action> {
        return arrayOf(closeAction)
    }

    override fun createLeftSideActions(): Array<out Action> {
        return arrayOf(logoutAction)
    }
}
