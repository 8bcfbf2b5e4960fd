/*
 * Tip that makes array rendering add newlines around and between elements.
 */
package com.telsaria.studio.backend.ed.annotation

object MultiLine : RenderTip()
