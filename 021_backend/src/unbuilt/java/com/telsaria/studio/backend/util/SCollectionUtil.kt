/*
 * Builders that make an EnumSet, an IntelliJ MultiMap or a filtered Guava immutable list from
 * iterators, pairs or collections.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import com.intellij.util.containers.MultiMap
import java.util.EnumSet

/**
 * Returns [EnumSet] based on the contents of the specified iterator.
 *
 */
inline fun <reified T: Enum<T>> createEnumSet(iterator: Iterator<T>): EnumSet<T> {
    // Consuming the iterator leaves it exhausted, and the returned EnumSet stays mutable.
    val enumSet = EnumSet.noneOf<T>(T::class.java)
    while (iterator.hasNext())
        enumSet.add(iterator.next())
    return enumSet
}

fun <K, V> multiMapOf(vararg values: Pair<K, Collection<V>>): MultiMap<K, V> {
    // Initial capacity matches the number of pairs, with a 0.75 load factor.
    val multiMap = MultiMap.create<K, V>(values.size, 0.75f)
    values.forEach {
        multiMap.put(it.first, it.second)
    }
    return multiMap
}

inline fun <T, K, V> Collection<T>.toMultiMap(keyMapper: (T) -> K, valueMapper: (T) -> V): MultiMap<K, V> {
    val multiMap = MultiMap.create<K, V>(size, 0.75f)
    forEach {
        // putValue adds to the key's collection, so elements that map to the same key are gathered
        // under it.
        multiMap.putValue(keyMapper(it), valueMapper(it))
    }
    return multiMap
}

inline fun <T> Collection<T>.filterImmutable(predicate: (T) -> Boolean): List<T> {
    return when (size) {
        // An empty receiver returns the empty list without ever calling predicate.
        0 -> ImmutableList.of()
        else -> {
            val builder = ImmutableList.builder<T>()
            for (t in this) {
                if (predicate(t)) {
                    builder.add(t)
                }
            }
            builder.build()
        }
    }
}
