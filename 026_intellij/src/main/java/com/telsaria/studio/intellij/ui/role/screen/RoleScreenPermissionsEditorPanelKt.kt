/*
 * Private constants, and the subtitle font size, for the role screen permissions editor panel in
 * this package.
 */
package com.telsaria.studio.intellij.ui.role.screen

private const val PLACEHOLDER = "PLACEHOLDER"
private const val SCREEN_SETTINGS = "SCREEN_SETTINGS"
private const val COMPONENT_SETTINGS = "COMPONENT_SETTINGS"
private const val subtitleFont = 14f
