package com.telsaria.studio.intellij.ui.se.extensions

/**
 * MigLayout unit strings as the licence panels' constraint objects call them: a plain pixel value
 * ("15px") and a percentage ("100%").
 */
fun pxString(value: Int): String = "${value}px"

fun percentString(value: Int): String = "$value%"
