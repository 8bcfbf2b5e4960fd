/*
 * Holds an fqn string as an annotation parameter value, compared by value.
 */
package com.telsaria.studio.backend.ed.annotation

data class ReferenceParameter(
        val fqn: String
) : AnnotationParameter()
