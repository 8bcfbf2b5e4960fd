// Stand-in for IntelliJ's Kotlin collection helpers in com.intellij.util.containers (the IDE
// platform's, not in kotlin-compiler): written from the callers.
@file:JvmName("ContainerUtilKt")

package com.intellij.util.containers

/** The list, or null when it is null or empty. */
fun <T> List<T>?.nullize(): List<T>? = if (isNullOrEmpty()) null else this

/** The map from each value to its key (of several keys with one value, the last wins). */
fun <K, V> Map<K, V>.reverse(): Map<V, K> = entries.associate { (k, v) -> v to k }
