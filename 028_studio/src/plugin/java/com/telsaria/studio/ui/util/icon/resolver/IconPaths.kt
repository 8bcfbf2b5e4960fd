package com.telsaria.studio.ui.util.icon.resolver

/**
 * True if the icon path is declared as "font-icon:FONT_AWESOME_NAME", as EnumIconsSupport.isFontAwesome
 * tells it.
 */
fun String.isFontAwesome(): Boolean = startsWith("font-icon:")
