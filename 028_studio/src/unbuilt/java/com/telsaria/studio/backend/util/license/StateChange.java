/*
 * Describes one transition: previous and new state, a post-action run on request, and a predicate
 * over the two states that decides whether that action applies.
 */
package com.telsaria.studio.backend.util.license;

import com.telsaria.studio.backend.um.b;

import java.util.function.BiFunction;

public class StateChange {

    private final b prevState;
    private final b newState;
    private final Runnable action;
    private final BiFunction<b, b, Boolean> result;

    StateChange(b prevState, b newState, Runnable action, BiFunction<b, b, Boolean> result) {
        this.prevState = prevState;
        this.newState = newState;
        this.action = action;
        this.result = result;
    }

    StateChange(b prevState, b newState, BiFunction<b, b, Boolean> result) {
        this.prevState = prevState;
        this.newState = newState;
        // No-op action, so executePostAction is harmless for changes built without one.
        this.action = () -> {};
        this.result = result;
    }

    public boolean isStateChange() {
        // Compares references, so the INIT and SKIP constants, with two null states, never count
        // as a change.
        return newState != prevState;
    }

    public b getNewState() {
        return newState;
    }

    public boolean isActionAvailable() {
        return result.apply(prevState, newState);
    }

    public void executePostAction() {
        action.run();
    }

}
