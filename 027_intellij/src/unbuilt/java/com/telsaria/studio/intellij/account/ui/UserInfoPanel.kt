/*
 * Builds a Swing panel that summarises a customer as rows in a MigLayout. The rows are an optional
 * bold owner name, the email, and an explanatory comment. The owner text is worked out once, at
 * construction, from the customer's name fields.
 */
package com.telsaria.studio.intellij.account.ui

import com.telsaria.studio.intellij.account.data.entity.CustomerInfo
import com.telsaria.studio.intellij.ui.se.extensions.addSpanComponent
import com.telsaria.studio.intellij.ui.se.extensions.addSpanLabel
import com.telsaria.studio.intellij.ui.se.extensions.toPixels
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import com.intellij.ui.RelativeFont
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanelWithEmptyText
import java.awt.Dimension
import net.miginfocom.swing.MigLayout

class UserInfoPanel(customerInfo: CustomerInfo) : JBPanelWithEmptyText() {
    /**
     * A non-blank contact name wins. If first and last names are both blank, the company name is
     * used, or null when that is blank too. Otherwise the first and last names are joined by a
     * space, with nulls as empty, so firstName "Ann" and lastName null give "Ann " with a trailing
     * space.
     */
    private val ownerLabel: String? = when {
        !customerInfo.contactName.isNullOrBlank() -> customerInfo.contactName
        customerInfo.firstName.isNullOrBlank() && customerInfo.lastName.isNullOrBlank() ->
            if (!customerInfo.companyName.isNullOrBlank()) customerInfo.companyName else null
        else -> "${customerInfo.firstName ?: ""} ${customerInfo.lastName ?: ""}"
    }

    init {
        layout = MigLayout()
        preferredSize = Dimension(300, 0)

        // Skipped when no owner text could be formed, so the email label becomes the first row.
        ownerLabel?.let {
            JBLabel(it).apply {
                RelativeFont.BOLD.install(this)
                this@UserInfoPanel.addSpanComponent(this)
            }
        }

        addSpanLabel(customerInfo.email)
        ComponentPanelBuilder.createCommentComponent("CUBA account allows to use some extra functionality in Marketplace", true).apply {
            this@UserInfoPanel.addSpanComponent(this) {
                // 15 is scaled through toPixels before it becomes the gap above the comment.
                gapTop(15.toPixels())
            }
        }
    }
}
