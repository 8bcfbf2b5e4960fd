/*
 * Singleton render tip; array renderers switch to newline separators when present.
 */
package com.telsaria.studio.backend.ed.annotation

object MultiLine : RenderTip()
