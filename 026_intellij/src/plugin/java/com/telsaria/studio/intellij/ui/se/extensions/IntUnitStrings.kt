package com.telsaria.studio.intellij.ui.se.extensions

/**
 * Receiver form of pxString, as the grid-gap setters call it: 5.pxString() gives "5px".
 */
fun Int.pxString(): String = pxString(this)
