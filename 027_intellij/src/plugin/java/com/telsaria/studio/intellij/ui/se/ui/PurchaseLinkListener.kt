/*
 * A hyperlink handler that ignores the event and opens the purchase URL from the StoreUrlManager
 * instance. Its (HyperlinkEvent) -> Unit type fits HyperlinkDispatcher's activationHandler.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.intellij.ide.BrowserUtil

import javax.swing.event.HyperlinkEvent

internal object PurchaseLinkListener: (HyperlinkEvent) -> Unit {
    override fun invoke(event: HyperlinkEvent) = openPurchasePage(event)

    fun openPurchasePage(event: HyperlinkEvent) {
        BrowserUtil.browse(StoreUrlManager.getInstance().purchaseSubscriptionUrl)
    }
}
