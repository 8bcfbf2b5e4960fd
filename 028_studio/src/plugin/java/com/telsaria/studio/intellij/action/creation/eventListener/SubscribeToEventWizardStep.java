/*
 * Base class for both wizard steps. It supplies GridBag constraint factories for a three-column
 * layout: labels in column 0, fields from column 1, and help buttons in column 2. A field without
 * a help button spans columns 1 and 2, while a field with one stays in column 1 next to its
 * button. The spacer sits on a far-down row and takes the leftover height. doValidateAll reports
 * no problems unless a step overrides it, as SelectEventStep does.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.intellij.ide.wizard.StepAdapter;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.ui.JBUI;

import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.List;

public class SubscribeToEventWizardStep extends StepAdapter {

    public GridBagConstraints getSpacerConstraint() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1;
        // Row 100 lies below the rows the steps fill, so the spacer lands under all of them and
        // weighty 1 gives it the spare height.
        constraints.gridy = 100;
        return constraints;
    }

    public GridBagConstraints getLabelConstraint() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.anchor = GridBagConstraints.WEST;
        return constraints;
    }

    public GridBagConstraints getEventTypeLabelConstraint() {
        GridBagConstraints constraints = getLabelConstraint();
        // Spans three rows so the "Event type" label sits beside all three radio buttons.
        constraints.gridheight = 3;
        constraints.insets = JBUI.insets(0, 0, 4, 0);
        return constraints;
    }

    public GridBagConstraints getFieldConstraint() {
        // Starts from the column-1 field settings and widens them across the help-button column,
        // with extra horizontal weight.
        GridBagConstraints constraints = getFieldConstraintWithHelp();
        constraints.weightx = 2;
        constraints.gridwidth = 2;
        constraints.insets = JBUI.insets(5);
        return constraints;
    }

    public GridBagConstraints getFieldConstraintWithHelp() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.insets = JBUI.insets(5);
        return constraints;
    }

    public GridBagConstraints getHelpButtonConstraint() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 2;
        constraints.weightx = 1;
        // Anchored to the line end so the help button hugs the right edge of column 2.
        constraints.anchor = GridBagConstraints.LINE_END;
        constraints.insets = JBUI.insets(3, 0, 0, 4);
        return constraints;
    }

    public List<ValidationInfo> doValidateAll() {
        return Collections.emptyList();
    }
}
