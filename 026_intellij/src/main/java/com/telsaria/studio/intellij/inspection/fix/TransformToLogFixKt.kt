/*
 * Declares a file-private constant holding the printStackTrace method name.
 */
@file:JvmName("TransformToLogFixKt")

package com.telsaria.studio.intellij.inspection.fix

private const val PRINT_STACK_TRACE_NAME = "printStackTrace"
