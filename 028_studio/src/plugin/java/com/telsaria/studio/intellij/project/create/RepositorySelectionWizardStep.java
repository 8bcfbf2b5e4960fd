/*
 * Shows a list of repositories to pick from, with a short description label above it. The selector
 * starts from the repositories already held in the shared ProjectCreationInfo, and once validation
 * has run, updateDataModel hands the selection back to that info.
 */
package com.telsaria.studio.intellij.project.create;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectCreationInfo;
import com.telsaria.studio.intellij.ui.pm.RepositoriesSelector;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class RepositorySelectionWizardStep extends ModuleWizardStep {
    private ProjectCreationInfo projectCreationInfo;

    private JPanel repositorySelectionPanel;
    private RepositoriesSelector repositorySelection;

    public RepositorySelectionWizardStep(WizardContext wizardContext, ProjectCreationInfo projectCreationInfo) {
        this.projectCreationInfo = projectCreationInfo;

        // The selector gets the info's current list at construction, so a list stored into the
        // info later is not seen by this step.
        repositorySelection = new RepositoriesSelector(wizardContext.getProject(), projectCreationInfo.getRepositories());

        repositorySelectionPanel = new JBPanel();
        // Stacks the label, a fixed 5-pixel gap and the selector from top to bottom.
        BoxLayout fl = new BoxLayout(repositorySelectionPanel, BoxLayout.Y_AXIS);
        repositorySelectionPanel.setLayout(fl);
        repositorySelectionPanel.add(new JBLabel(PmResourceBundle.message("RepositorySelectionWizardStep.descriptionLabel")));
        repositorySelectionPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        repositorySelectionPanel.add(repositorySelection);
    }

    @Override
    public JComponent getComponent() {
        return repositorySelectionPanel;
    }

    @Override
    public boolean validate() throws ConfigurationException {
        // This method returns true whenever validateRepositories returns, so a rejection can only
        // come from that call throwing.
        repositorySelection.validateRepositories();
        return true;
    }

    @Override
    public void updateDataModel() {
        // Replaces the stored list with the current selection (the info's list is read-only).
        projectCreationInfo.setRepositories(repositorySelection.getSelectedRepositories());
    }
}
