/*
 * A feature has a fixed id and description and a state that can change and starts as NEW. Equality
 * and hashing rest on the id alone, so two objects with the same id are equal whatever their
 * states or descriptions, and a set keeps only one of them.
 */
package com.telsaria.studio.common.functionality;

import java.util.Objects;

import javax.annotation.Nullable;

public class StudioFunctionality {

    private String id;
    private String description;
    private State state;

    public StudioFunctionality(String id, String description) {
        this.id = id;
        this.description = description;
        this.state = State.NEW;
    }

    public enum State {
        ENABLE,
        DISABLE,
        NEW;

        /**
         * Matching is exact and case-sensitive. Null, "enable" or any other unknown text yields
         * NEW rather than an exception, so a corrupt saved value reads as a feature not yet
         * decided.
         */
        public static State parseString(@Nullable String value) {
            if (value == null) {
                return NEW;
            }

            switch (value) {
                case "ENABLE":
                    return ENABLE;
                case "DISABLE":
                    return DISABLE;
                default:
                    return NEW;
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Returns a separate object with the same id, description and state, so changing the copy's
     * state leaves the source untouched.
     */
    public static StudioFunctionality copy(StudioFunctionality functionality) {
        StudioFunctionality copy = new StudioFunctionality(functionality.id, functionality.description);
        copy.state = functionality.state;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StudioFunctionality that = (StudioFunctionality) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
