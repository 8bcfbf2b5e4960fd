/*
 * Wraps a project listener with a priority so a list of them can be sorted, highest priority
 * first. Equality and hashing use only the wrapped listener, so one listener added under two
 * priorities counts as one entry.
 */
package com.telsaria.studio.backend;

import java.util.Objects;

class PrioritizedListener implements Comparable {
    final ProjectListener listener;
    private final int priority;

    PrioritizedListener(ProjectListener listener, int priority) {
        Objects.requireNonNull(listener);
        this.listener = listener;
        this.priority = priority;
    }

    /**
     * Subtracts this priority from the other's: with this at 5 and the other at 0 the result is
     * -5, so this one sorts first.
     */
    public int comparePriority(PrioritizedListener other) {
        return other.priority - priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrioritizedListener that = (PrioritizedListener) o;

        if (!listener.equals(that.listener)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((PrioritizedListener) o);
    }
}
