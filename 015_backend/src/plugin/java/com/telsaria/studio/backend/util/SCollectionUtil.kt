/*
 * Helpers that build collections: enum sets from iterators, IntelliJ MultiMaps from pairs or
 * mapped elements, filtered Guava immutable lists, and two collections joined into one list. The
 * enum-set builders are reified inline, so the element class is known at the call site. The
 * Iterable and Sequence set conversions reuse createEnumSet.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import com.intellij.util.containers.MultiMap
import java.util.EnumSet

inline fun <reified T : Enum<T>> createEnumSet(iterator: Iterator<T>): EnumSet<T> {
    val result = EnumSet.noneOf(T::class.java)
    while (iterator.hasNext()) {
        result.add(iterator.next())
    }
    return result
}

inline fun <reified T : Enum<T>> mutableEnumSetOf(): MutableSet<T> {
    return EnumSet.noneOf(T::class.java)
}

/**
 * Each pair's values are added under its key, and a repeated key appends rather than replaces, so
 * ("a" to [1]) and ("a" to [2]) give a -> [1, 2].
 */
fun <K : Any, V: Any> multiMapOf(vararg values: Pair<K, Collection<V>>): MultiMap<K, V> {
    val multimap = MultiMap.create<K, V>()
    for ((key,value) in values) {
        multimap.putValues(key, value)
    }
    return multimap
}

fun <T, K, V> Collection<T>.toMultiMap(keyMapper: (T) -> K, valueMapper: (T) -> V): MultiMap<K, V> {
    val result = MultiMap.create<K, V>()
    for (element in this) {
        result.putValue(keyMapper(element), valueMapper(element))
    }
    return result
}

inline fun <T> Collection<T>.filterImmutable(predicate: (T) -> Boolean): List<T> {
    // An empty receiver returns the shared empty ImmutableList without a builder. Otherwise
    // matches keep iteration order, and a null that passes the predicate makes the builder throw.
    return when (size) {
        0 -> ImmutableList.of()
        else -> {
            val builder = ImmutableList.builder<T>()
            for (element in this) {
                if (predicate(element)) {
                    builder.add(element)
                }
            }
            builder.build()
        }
    }
}

fun <R, T1 : R, T2 : R> Collection<T1>.union(another: Collection<T2>): List<R> {
    val sz = this.size + another.size
    // Summing the sizes first lets zero or one element skip the ArrayList. Sizes 0 and 1 return
    // listOf(another.first()). Sizes 2 and 3 give a list of capacity 5 with this's elements first.
    return when (sz) {
        0 -> emptyList()
        1 -> {
            if (isEmpty()) {
                listOf<R>(another.first())
            }
            else {
                listOf<R>(first())
            }
        }
        else -> {
            val result = ArrayList<R>(sz)
            result.addAll(this)
            result.addAll(another)
            result
        }
    }
}

fun <T> List<T>.tail(): List<T> {
    // An empty list throws IllegalArgumentException. The result is a subList view backed by the
    // receiver, so later changes to the receiver show through.
    require(isNotEmpty())
    return this.subList(1, this.size)
}
