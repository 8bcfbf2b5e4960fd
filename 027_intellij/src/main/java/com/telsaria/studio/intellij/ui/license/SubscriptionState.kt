/*
 * Sealed base type, so a `when` over its subclasses can be checked for exhaustiveness.
 */
package com.telsaria.studio.intellij.ui.license

sealed class SubscriptionState
