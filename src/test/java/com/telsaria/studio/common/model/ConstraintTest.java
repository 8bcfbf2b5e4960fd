/*
 * Builds two NotNull constraints with the same settings, prints one, and checks that printing
 * changes neither its equality with the other nor its hash code, so toString must leave the state
 * that equals compares untouched.
 */
package com.telsaria.studio.common.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConstraintTest {

    @Test
    void printingAConstraintKeepsItEqualToItsTwin() {
        Constraint shown = Constraint.create("NotNull");
        Constraint twin = Constraint.create("NotNull");
        for (Constraint c : new Constraint[]{shown, twin}) {
            c.setEnabled(true);
            c.setMessage("Required");
        }
        assertEquals("@NotNull(message = \"Required\")", shown.toString());
        assertEquals(twin, shown, "toString left the constraint equal");
        assertEquals(twin.hashCode(), shown.hashCode());
    }
}
