// Stand-in for IntelliJ's com.intellij.util.ui.update.Update (not in kotlin-compiler): a piece of work for
// a MergingUpdateQueue; updates with equal identities merge into one.
package com.intellij.util.ui.update;

import java.util.Objects;

public abstract class Update implements Runnable {
    private final Object identity;

    public Update(Object identity) {
        this.identity = identity;
    }

    /** True when this update makes the other one unnecessary (the same identity). */
    public boolean canEat(Update update) {
        return Objects.equals(identity, update.identity);
    }
}
