/*
 * Boolean parameter value, rendered as true or false.
 */
package com.telsaria.studio.backend.ed.annotation

data class BooleanParameter(val value: Boolean) : AnnotationParameter()
