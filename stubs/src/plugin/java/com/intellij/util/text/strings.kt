// Stand-in for IntelliJ's Kotlin string helper nullize in com.intellij.util.text (the IDE platform's,
// not in kotlin-compiler): written from the callers.
@file:JvmName("StringsKt")

package com.intellij.util.text

/** The string, or null when it is null or empty (or, with nullizeSpaces, only white space). */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
        if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
