/*
 * Shows the designer's browser panel in a non-modal dialog with no button row, titled with the
 * screen id. The constructor stores the editor before calling init, because init reads it to take
 * the browser panel from the editor's visual designer and add it to the center panel that
 * createCenterPanel returns.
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
    /**
     * Kept only for callers to read back through getPrevLayout.
     */
    private ScreenTextEditorWithPreview.Layout prevLayout;
    private JPanel centerPanel = new JPanel(new BorderLayout());

    public ScreenPreviewDialog(Project project, Screen screen, ScreenDesignerEditor editor, ScreenTextEditorWithPreview.Layout prevLayout) {
        super(project);
        this.screenDesignerEditor = editor;
        this.prevLayout = prevLayout;
        init();
        setTitle("Preview screen " + screen.getId());
        setModal(false);
    }

    public ScreenTextEditorWithPreview.Layout getPrevLayout() {
        return prevLayout;
    }

    @Override
    protected JComponent createSouthPanel() {
        JComponent south = super.createSouthPanel();
        // Hiding the south panel leaves the dialog without its button row.
        south.setVisible(false);
        return south;
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Size and position are remembered under this key, so a stored size can replace the 800 by
        // 600 preferred size.
        return ScreenPreviewDialog.class.getName();
    }

    @Override
    protected void init() {
        super.init();
        
        JPanel previewBrowser = screenDesignerEditor.getComponent().getVisualDesigner().getBrowserPanel();
        centerPanel.setPreferredSize(new Dimension(800, 600));
        centerPanel.add(previewBrowser, BorderLayout.CENTER);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        centerPanel.putClientProperty("isVisualPaddingCompensatedOnComponentLevel", Boolean.valueOf(false));
        return centerPanel;
    }
}
