/*
 * Defines a subscription state that carries one name string, fixed at construction.
 */
package com.telsaria.studio.intellij.ui.license

class MessageState(val name: String) : SubscriptionState()
