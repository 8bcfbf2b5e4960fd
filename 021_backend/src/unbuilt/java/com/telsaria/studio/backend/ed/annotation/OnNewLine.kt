package com.telsaria.studio.backend.ed.annotation

/**
 * On a separate line from the parent
 */
object OnNewLine : RenderTip()
