/*
 * Holds a class name to be rendered as a class literal.
 */
package com.telsaria.studio.backend.ed.annotation

data class ClassParameter(val fqn: String) : AnnotationParameter()
