/*
 * Mutable Param implementation; the second constructor copies name and value from any Param.
 */
package com.telsaria.studio.backend.model

class ParamModel(
        override var name: String,
        override var value: String
) : Param {

    constructor(param: com.telsaria.studio.backend.model.Param) : this(param.name, param.value)
}
