package com.telsaria.studio.intellij.action.creation.template;

/**
 * Interface {@link CommitCurrentStepScreenComponentAction} is used for adding special commit action
 * for screen components.
 */
public interface CommitCurrentStepScreenComponentAction {
    /**
     * This method provide implementation of commit during current step of
     * template creation step by step wizard.
     */
    void commitCurrentStep();
}
