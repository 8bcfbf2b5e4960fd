/*
 * Base wizard step whose defaults report no validation error (null) and confirm every move.
 * Subclasses override these to block Next or Finish.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.intellij.ide.wizard.StepAdapter;
import com.intellij.openapi.ui.ValidationInfo;

public abstract class CreateFromTemplateWizardStep extends StepAdapter implements CreateFromTemplateWizard.ValidationDelegate {

    @Override
    public ValidationInfo doValidate() {
        return null;
    }

    public boolean doConfirmations() {
        return true;
    }
}
