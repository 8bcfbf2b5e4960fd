/*
 * Dialog that shows the marketplace profile's customer info and trial addons, with Close on the
 * right and Logout on the left. Logout signs out through AccountService and then closes the dialog
 * with exit code 0.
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
import javax.swing.JButton
import javax.swing.JComponent

class UserInfoDialog(project: Project?,
                     private val marketplaceProfile: MarketplaceProfile) : DialogWrapper(project) {

    private val logoutAction: Action = object : AbstractAction("Logout") {
        override fun actionPerformed(e: ActionEvent?) {
            onLogout()
        }
    }
    /**
     * Reuses DialogWrapper's own cancel action and only renames it, so pressing Close behaves as a
     * cancel.
     */
    private val closeAction: Action = myCancelAction.apply {
        putValue(Action.NAME, CommonBundle.getCloseButtonText())
    }

    private val closeButton: JButton?
        get() = getButton(closeAction)

    /**
     * DialogWrapper needs init called from the subclass constructor. Kotlin runs the property
     * initializers above first, so closeAction already exists when createActions is called.
     */
    init {
        init()
    }

    override fun init() {
        super.init()
        title = AccountBundle.message("account.info.title")
        // Sets the width to 200 but keeps the height the dialog computed after super.init built
        // its panels.
        rootPane.preferredSize = Dimension(200, preferredSize.height)
    }

    override fun createCenterPanel(): JComponent? =
            UserInfoPanel(marketplaceProfile.customerInfo, marketplaceProfile.availableTrialAddons)

    override fun getPreferredFocusedComponent(): JComponent? = closeButton

    fun onLogout() {
        AccountService.getInstance().logOut()
        // Exit code 0 is DialogWrapper's OK exit code, so callers see a logout as an OK close
        // rather than a cancel.
        close(0)
    }

    override fun createActions(): Array<out Action> = arrayOf(closeAction)

    override fun createLeftSideActions(): Array<Action> = arrayOf(logoutAction)

    override fun getStyle(): DialogStyle = DialogStyle.COMPACT
}
