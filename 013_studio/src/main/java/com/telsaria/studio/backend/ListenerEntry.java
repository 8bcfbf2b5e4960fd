/*
 * Pairs a ProjectListener with an int priority for ProjectManager's listener list. Equality and
 * hash use only the listener, so one listener counts as one entry whatever its priority, while
 * natural ordering puts higher priorities first.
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

    public int comparePriority(ListenerEntry listenerEntry) {
        // Subtracts this priority from the other's: this 5 against other 1 gives -4, so this entry
        // sorts first.
        return listenerEntry.priority - this.priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ListenerEntry that = (ListenerEntry) o;

        if (!listener.equals(that.listener)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((ListenerEntry) o);
    }
}
