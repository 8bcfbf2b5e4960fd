package com.telsaria.studio.backend.ed.annotation

/**
 * Hint that changes how an annotation parameter is rendered.
 */
sealed class RenderTip
