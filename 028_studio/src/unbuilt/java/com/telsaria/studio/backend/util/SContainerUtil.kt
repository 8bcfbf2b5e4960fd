/*
 * Small collection helpers. They convert iterables, arrays and sequences into Guava immutable
 * lists, and build EnumSets in file-private helpers that wrap the read-only forms as unmodifiable.
 * A factory builds a MultiMap from key–collection pairs, and two filters copy matching elements
 * into immutable lists in their original order.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import com.intellij.util.containers.MultiMap
import java.util.Collections
import java.util.EnumSet

// The Collection branch selects the copyOf(Collection) overload
fun <T> Iterable<T>.toImmutableList(): List<T> = when(this) {
    is Collection -> ImmutableList.copyOf(this)
    else -> ImmutableList.copyOf(this)
}
fun <T> Array<T>.toImmutableList(): List<T> = ImmutableList.copyOf(this)
fun <T> Sequence<T>.toImmutableList(): List<T> = ImmutableList.copyOf(this.iterator())

private inline fun <reified T: Enum<T>> Sequence<T>.toSet(): Set<T> = Collections.unmodifiableSet(createEnumSet<T>(iterator()))
private inline fun <reified T: Enum<T>> Iterable<T>.toSet(): Set<T> = Collections.unmodifiableSet(createEnumSet<T>(iterator()))
private inline fun <reified T: Enum<T>> Sequence<T>.toMutableSet(): MutableSet<T> = createEnumSet<T>(iterator())
private inline fun <reified T: Enum<T>> Iterable<T>.toMutableSet(): MutableSet<T> = createEnumSet<T>(iterator())
/**
 * EnumSet.noneOf needs the enum's Class, which the reified type parameter supplies; duplicate
 * items collapse into one entry.
 */
private inline fun <reified T: Enum<T>> createEnumSet(iterator: Iterator<T>): EnumSet<T> {
    val enumSet = EnumSet.noneOf(T::class.java)
    for (item in iterator) {
        enumSet.add(item)
    }
    return enumSet
}

private inline fun <reified T : Enum<T>> enumSetOf(vararg values: T): Set<T> {
    val enumSet = EnumSet.noneOf(T::class.java)
    for (value in values) {
        enumSet.add(value)
    }
    return Collections.unmodifiableSet(enumSet)
}

fun <K, V> multiMapOf(vararg values: Pair<K, Collection<V>>): MultiMap<K, V> {
    // Sized to the number of pairs given, with the usual 0.75 load factor.
    val map = MultiMap.create<K, V>(values.size, 0.75f)
    for ((key, value) in values) {
        map.put(key, value)
    }
    return map
}


inline fun <T> Collection<T>.filterImmutable(predicate: (T) -> Boolean): List<T> {
    val size = this.size
    // Empty input returns the shared empty list without creating a builder.
    if (size == 0) return ImmutableList.of<T>()
    val builder = ImmutableList.builder<T>()
    // Guava's builder throws on null, so a null element that passes the predicate fails here.
    for (element in this) if (predicate(element)) builder.add(element)
    return builder.build()
}

@Suppress("UNCHECKED_CAST")
fun <R> Iterable<*>.filterIsInstanceImmutable(klass: Class<R>): List<R> {
    val builder = ImmutableList.builder<R>()
    // isInstance is false for null, so nulls are skipped, and the cast cannot fail for a
    // non-generic R.
    for (element in this) if (klass.isInstance(element)) builder.add(element as R)
    return builder.build()
}
