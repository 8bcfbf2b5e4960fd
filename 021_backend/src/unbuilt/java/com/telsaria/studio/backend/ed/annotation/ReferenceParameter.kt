/*
 * Annotation parameter that holds only a reference, given as an fqn string.
 */
package com.telsaria.studio.backend.ed.annotation

data class ReferenceParameter(val fqn: String) : AnnotationParameter()
