/*
 * Declares finding a CubaFontIcon by icon path, possibly null, and listing all icons.
 */
package com.telsaria.studio.ui.util.icon.model

import com.telsaria.studio.ui.util.icon.CubaFontIcon

interface CubaFontAwesome {

    fun valueOf(iconPath: String): CubaFontIcon?

    fun values(): List<CubaFontIcon>
}
