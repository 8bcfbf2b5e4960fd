/*
 * Holds rendering settings; the shared default instance leaves shortNames off.
 */
package com.telsaria.studio.backend.ed.annotation

data class RenderOptions(val shortNames: Boolean = false) {
    companion object {
        val defaultOptions = RenderOptions()
    }
}
