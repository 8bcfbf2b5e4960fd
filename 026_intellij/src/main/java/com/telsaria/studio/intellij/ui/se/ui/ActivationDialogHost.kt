/*
 * Contract for a holder of the current activation view that can remove the subscription.
 */
package com.telsaria.studio.intellij.ui.se.ui

interface ActivationDialogHost {

    fun removeSubscription()

    fun getView(): ActivationView?

    fun setView(view: ActivationView?)
}
