/*
 * Keeps a parameter's name and value in plain fields. The second constructor copies them from any
 * Param.
 */
package com.telsaria.studio.backend.model.menu

class ParamModel(override var name: String, override var value: String) : Param {
    constructor(param: Param) : this(param.name, param.value)
}
