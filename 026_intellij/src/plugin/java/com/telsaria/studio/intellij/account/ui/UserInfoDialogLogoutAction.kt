/*
 * Swing action labelled "Logout" that passes each invocation to its dialog's onLogout.
 */
package com.telsaria.studio.intellij.account.ui

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class UserInfoDialogLogoutAction(private val dialog: UserInfoDialog) : AbstractAction("Logout") {

    /**
     * The event is unused, so a null or any source still reaches onLogout.
     */
    override fun actionPerformed(e: ActionEvent?) {
        dialog.onLogout()
    }
}
