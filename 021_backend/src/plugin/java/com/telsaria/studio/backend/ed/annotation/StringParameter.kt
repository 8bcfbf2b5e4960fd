/*
 * Wraps a string as an annotation parameter; fromMap converts each value of a string map, giving
 * all of them one shared wrapped flag.
 */
package com.telsaria.studio.backend.ed.annotation

data class StringParameter @JvmOverloads constructor(val value: String, val wrapped: Boolean = false) : AnnotationParameter() {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun fromMap(map: Map<String, String>, wrapped: Boolean = false)
                : Map<String, AnnotationParameter> = map.mapValues { StringParameter(it.value, wrapped) }
    }

    /**
     * Inverts wrapped, so a parameter built without the flag reports that it needs wrapping.
     */
    val needWrap: Boolean
        get() = !wrapped
}
