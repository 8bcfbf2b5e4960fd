/*
 * Holds rendering options; defaultOptions is a shared instance with shortNames off.
 */
package com.telsaria.studio.backend.ed.annotation

data class RenderOptions(
        val shortNames: Boolean = false
) {
    companion object {
        val defaultOptions = RenderOptions()
    }
}
