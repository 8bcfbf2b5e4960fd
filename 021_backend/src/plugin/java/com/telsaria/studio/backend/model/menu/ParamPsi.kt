/*
 * Exposes a ParamElement's name and value as a Param, reading and writing straight through to the
 * element, with an absent value read as an empty string.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.dom.menu.ParamElement

class ParamPsi(private val element: ParamElement) : Param {
    override var name: String
        get() = element.name.value ?: ""
        set(value) { element.name.value = value }
    override var value: String
        get() = element.value.value ?: ""
        set(value) { element.value.value = value }
}
