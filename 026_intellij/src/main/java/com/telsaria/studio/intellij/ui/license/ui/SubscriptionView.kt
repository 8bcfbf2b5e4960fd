/*
 * View of a subscription that can be closed on request.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.ClosableView

interface SubscriptionView : ClosableView {
}
