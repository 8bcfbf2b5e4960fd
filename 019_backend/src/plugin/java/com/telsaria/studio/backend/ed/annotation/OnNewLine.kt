/*
 * Stateless singleton render tip, compared by identity like MultiLine.
 */
package com.telsaria.studio.backend.ed.annotation

object OnNewLine : RenderTip()
