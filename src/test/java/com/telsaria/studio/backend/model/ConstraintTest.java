package com.telsaria.studio.backend.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A constraint is a bound bean: a view bound to its enabled property sees a change made on the constraint.
 */
class ConstraintTest {

    @Test
    void aBoundViewSeesTheEnabledStateSetOnTheConstraint() {
        Constraint constraint = Constraint.create("NotNull");
        ValueModel enabled = new PresentationModel<>(constraint).getModel(Constraint.ENABLED);
        List<Object> seen = new ArrayList<>();
        enabled.addValueChangeListener(event -> seen.add(event.getNewValue()));

        constraint.setEnabled(true);

        assertEquals(List.of(true), seen, "values the bound model reported");
    }
}
