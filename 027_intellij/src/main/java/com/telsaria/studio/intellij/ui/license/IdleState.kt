/*
 * Defines a singleton subscription state that carries no data.
 */
package com.telsaria.studio.intellij.ui.license

object IdleState : SubscriptionState()
