package com.telsaria.studio.ui.sd.layout

/**
 * Marker object for changes that should be ignored.
 */
object IgnoreChange
