/*
 * Holds one Java renderer with default options, shared by AnnotationModel.toString.
 */
@file:JvmName("AnnotationModelKt")

package com.telsaria.studio.backend.ed.annotation

internal val javaRenderer = JavaAnnotationRenderer()
