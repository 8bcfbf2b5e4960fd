/*
 * Holds string text, which is quoted unless needWrap is false.
 */
package com.telsaria.studio.backend.ed.annotation

data class StringParameter @JvmOverloads constructor(val value: String, val needWrap: Boolean = true) : AnnotationParameter()
