/*
 * Integer parameter value, rendered as its decimal text.
 */
package com.telsaria.studio.backend.ed.annotation

data class IntParameter(val value: Int) : AnnotationParameter()
