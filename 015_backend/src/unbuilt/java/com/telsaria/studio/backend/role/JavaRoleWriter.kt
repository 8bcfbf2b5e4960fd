package com.telsaria.studio.backend.role

/**
 * Compares as sets, ignoring order and duplicates: [A, A, B] matches [B, A].
 */
private fun <T> Collection<T>.isIdenticalTo(operations: Collection<T>) =
    containsAll(operations) && operations.containsAll(this)
