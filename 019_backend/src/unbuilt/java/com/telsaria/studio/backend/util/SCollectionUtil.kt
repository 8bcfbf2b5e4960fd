/*
 * Builders for enum sets, IntelliJ MultiMaps, and immutable or merged lists from collections; enum
 * sets come from EnumSet.noneOf with the reified class, so callers pass no Class argument.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import com.intellij.util.containers.MultiMap
import java.util.EnumSet

inline fun <reified T : Enum<T>> createEnumSet(iterator: Iterator<T>): EnumSet<T> =
    EnumSet.noneOf(T::class.java).apply { iterator.forEach { add(it) } }

inline fun <reified T : Enum<T>> mutableEnumSetOf(): MutableSet<T> = EnumSet.noneOf(T::class.java)

fun <K: Any, V: Any> multiMapOf(vararg values: Pair<K, Collection<V>>): MultiMap<K, V> {
    // Sized to the pair count with load factor 0.75; each pair's collection is stored under its
    // key.
    val map = MultiMap.create<K, V>(values.size, 0.75f)
    values.forEach {kv -> map.put(kv.first, kv.second) }
    return map
}

inline fun <T : Any, K : Any, V : Any> Collection<T>.toMultiMap(
    crossinline keyMapper: (T) -> K, crossinline valueMapper: (T) -> V
)
    : MultiMap<K, V> {
    val result = MultiMap.create<K, V>(size, 0.75f)
    forEach {
        // putValue appends, so elements mapping to the same key collect under it in iteration
        // order.
        result.putValue(keyMapper(it), valueMapper(it))
    }
    return result
}

inline fun <T> Collection<T>.filterImmutable(predicate: (T) -> Boolean): List<T> =
    if (size == 0) ImmutableList.of()
    else ImmutableList.builder<T>().apply { forEach { if (predicate(it)) add(it) } }.build()

fun <R, T1 : R, T2 : R> Collection<T1>.union(another: Collection<T2>): List<R> =
    when (size + another.size) {
        0 -> emptyList()
        1 -> if (isEmpty()) listOf<R>(another.first()) else listOf<R>(first())
        else -> ArrayList<R>(size + another.size).apply {
            addAll(this@union)
            addAll(another)
        }
    }

fun <T> List<T>.tail(): List<T> {
    // Throws IllegalArgumentException on an empty list; the result is a view backed by the
    // receiver.
    require(isNotEmpty())
    return subList(1, size)
}
