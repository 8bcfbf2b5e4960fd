/*
 * Sealed base for rendering hints such as MultiLine, matched by identity.
 */
package com.telsaria.studio.backend.ed.annotation

sealed class RenderTip
