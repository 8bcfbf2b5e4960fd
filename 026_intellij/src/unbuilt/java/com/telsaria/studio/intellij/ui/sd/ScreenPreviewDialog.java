/*
 * Shows the designer's live browser panel in a non-modal dialog with no button row. The caller
 * passes in the previous editor layout, which is kept so it can be read back through
 * getPrevLayout.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class ScreenPreviewDialog extends CubaDialogWrapper {
    private ScreenDesignerEditor screenDesignerEditor;
    private ScreenTextEditorWithPreview.Layout prevLayout;

    private JPanel centerPanel = new JPanel(new BorderLayout());

    public ScreenPreviewDialog(Project project, Screen screenModel, ScreenDesignerEditor screenDesignerEditor, ScreenTextEditorWithPreview.Layout prevLayout) {
        super(project);
        this.screenDesignerEditor = screenDesignerEditor;
        this.prevLayout = prevLayout;
        // centerPanel is set by its field initializer before init runs, so createCenterPanel and
        // the init override can both use it.
        init();

        setTitle("Preview screen " + screenModel.getId());
        setModal(false);
    }

    public ScreenTextEditorWithPreview.Layout getPrevLayout() {
        return prevLayout;
    }

    @Override
    protected JComponent createSouthPanel() {
        JComponent southPanel = super.createSouthPanel();

        // The button row is still created by the superclass but hidden, so the dialog has no OK or
        // Cancel.
        southPanel.setVisible(false);

        return southPanel;
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // A fixed key lets the dialog's size and position be remembered between openings.
        return ScreenPreviewDialog.class.getName();
    }

    @Override
    protected void init() {
        super.init();

        // Adding the browser panel here takes it out of any container that held it before, since a
        // Swing component has only one parent.
        JPanel browserPanel = screenDesignerEditor.getComponent().getVisualDesigner().getBrowserPanel();
        centerPanel.setPreferredSize(new Dimension(800, 600));
        centerPanel.add(browserPanel, BorderLayout.CENTER);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        centerPanel.putClientProperty("isVisualPaddingCompensatedOnComponentLevel", false);

        return centerPanel;
    }
}
