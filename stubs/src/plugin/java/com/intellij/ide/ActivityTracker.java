// Stand-in for IntelliJ's com.intellij.ide.ActivityTracker (not in kotlin-compiler): a modification
// tracker of the user's activity, which cached values depend on; inc() counts one activity.
package com.intellij.ide;

import com.intellij.openapi.util.ModificationTracker;

import java.util.concurrent.atomic.AtomicLong;

public class ActivityTracker implements ModificationTracker {
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private final AtomicLong count = new AtomicLong();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void inc() {
        count.incrementAndGet();
    }

    public int getCount() {
        return (int) count.get();
    }

    @Override
    public long getModificationCount() {
        return count.get();
    }
}
