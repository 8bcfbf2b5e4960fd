/*
 * Subscription states, each carrying the color it is shown in; Expired and Banned share red.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.intellij.ui.util.JBIconColors
import java.awt.Color

enum class SubscriptionStatus(val color: Color) {
    Active(JBIconColors.GREEN),
    Expired(JBIconColors.RED),
    Banned(JBIconColors.RED);
}
