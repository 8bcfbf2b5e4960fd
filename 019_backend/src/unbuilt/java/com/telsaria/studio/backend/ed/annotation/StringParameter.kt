/*
 * String annotation value; needWrap defaults to true, also from Java via @JvmOverloads.
 */
package com.telsaria.studio.backend.ed.annotation

data class StringParameter @JvmOverloads constructor(
        val value: String,
        val needWrap: Boolean = true
) : AnnotationParameter()
