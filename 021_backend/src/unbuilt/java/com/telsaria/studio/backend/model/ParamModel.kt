/*
 * Mutable Param implementation holding its own name and value.
 */
package com.telsaria.studio.backend.model

class ParamModel(
        override var name: String,
        override var value: String
) : Param {
    /**
     * Copies name and value from any Param into a new model.
     */
    constructor(param: Param) : this(param.name, param.value)
}
