package com.telsaria.studio.intellij.ui.swing.extensions

/**
 * Receiver form of percentString, as the size constraints call it: 100.percentString() gives "100%".
 */
fun Int.percentString(): String = percentString(this)
