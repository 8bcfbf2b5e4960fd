/*
 * Wraps an Int as an annotation parameter value, compared by value.
 */
package com.telsaria.studio.backend.ed.annotation

data class IntParameter(
        val value: Int
) : AnnotationParameter()
