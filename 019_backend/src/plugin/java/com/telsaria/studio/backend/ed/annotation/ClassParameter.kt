/*
 * Holds a class name as a parameter; renderers append a class-literal suffix.
 */
package com.telsaria.studio.backend.ed.annotation

data class ClassParameter(
        val fqn: String
) : AnnotationParameter()
