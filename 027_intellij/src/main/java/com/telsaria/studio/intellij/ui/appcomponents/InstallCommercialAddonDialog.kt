/*
 * Defines two private layout constraint strings: one for radio rows, one for indented description
 * rows.
 */
package com.telsaria.studio.intellij.ui.appcomponents

private const val CONSTRAINTS_RADIO = "growx, wrap"
private const val CONSTRAINTS_DESCRIPTION = "span, wrap, gapleft 15"
