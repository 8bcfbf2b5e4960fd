/*
 * Wraps a Boolean as an annotation parameter value, compared by value.
 */
package com.telsaria.studio.backend.ed.annotation

data class BooleanParameter(
        val value: Boolean
) : AnnotationParameter()
