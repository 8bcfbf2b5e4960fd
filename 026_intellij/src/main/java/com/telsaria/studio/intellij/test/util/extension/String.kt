/*
 * Wraps a string in double quotes or prefixes a tab.
 */
package com.telsaria.studio.intellij.test.util.extension

val String.quoted: String
    get() = "\"" + this + "\""

val String.tabbed: String
    get() = "\t" + this
