/*
 * Mutable wizard-step descriptor holding a name and a numeric order. Identity is by order alone:
 * equals and hashCode ignore stepName. A shared default step with order 0 and no name is available
 * through a static accessor.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

public class TemplateStep {

    /**
     * Single shared instance. Its setters return this and change it in place, which affects every
     * caller that holds it.
     */
    private static final TemplateStep defaultTemplateStep = new TemplateStep(null, 0);

    private String stepName;
    private Integer order;

    public TemplateStep(String stepName, Integer order) {
        this.stepName = stepName;
        this.order = order;
    }

    public static TemplateStep getDefaultTemplateStep() {
        return defaultTemplateStep;
    }

    /**
     * Unboxes order for the comparison, so a null order throws NullPointerException here.
     */
    public boolean isFirstStep() {
        return order == 0;
    }

    public String getStepName() {
        return stepName;
    }

    public TemplateStep setStepName(String stepName) {
        this.stepName = stepName;
        return this;
    }


    /**
     * Two steps with the same order are equal even when their names differ, which keeps equals
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TemplateStep step = (TemplateStep) o;
        return Objects.equals(order, step.order);
    }

    @Override
    public int hashCode() {
        return Objects.hash(order);
    }

    /**
     * Unboxes the stored Integer, so a step created with a null order fails here with
     * NullPointerException.
     */
    public int getOrder() {
        return order;
    }

    public TemplateStep setOrder(Integer order) {
        this.order = order;
        return this;
    }
}
