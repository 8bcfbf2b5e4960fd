/*
 * Pairs a project listener with an integer priority so that entries sort highest priority first.
 * Equality and hashing look only at the listener.
 */
package com.telsaria.studio.backend;

import java.util.Objects;

class ListenerEntry implements Comparable {
    final ProjectListener listener;
    private final int priority;

    ListenerEntry(ProjectListener listener, int priority) {
        Objects.requireNonNull(listener);
        this.listener = listener;
        this.priority = priority;
    }

    // higher priority sorts first
    public int comparePriority(ListenerEntry o) {
        // Subtraction gives the order: with this at 0 and the other at 5 the result is 5, so the
        // other sorts ahead.
        return o.priority - priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListenerEntry that = (ListenerEntry) o;

        // Priority is not compared, so one listener added with two priorities counts as one entry.
        if (!listener.equals(that.listener)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        ListenerEntry other = (ListenerEntry) o;

        return comparePriority(other);
    }
}
