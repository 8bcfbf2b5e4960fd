/*
 * Builds a one-row path editor: a read-only field showing a fixed path prefix, followed by a
 * DirectoryWithBrowseField that edits the part below rootDirectory. The abstract base holds the
 * project, prefix and root. Callers use getComponent for the panel and getDirectoryWithBrowseField
 * to read or set the editable part.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class DirectoryBrowseWithConstPath {

    /**
     * Shared with the subclass, which passes project and rootDirectory to the browse field and
     * constText to the prefix field.
     */
    protected Project project;

    protected VirtualFile rootDirectory;

    protected String constText;

    public DirectoryBrowseWithConstPath(Project project, String constText, VirtualFile rootDirectory) {
        this.project = project;
        this.rootDirectory = rootDirectory;
        this.constText = constText;
    }

    public abstract JComponent getComponent();

    public abstract DirectoryWithBrowseField getDirectoryWithBrowseField();

    public static class DirectoryBrowseWithConstPathImpl extends DirectoryBrowseWithConstPath {

        private JPanel mainPanel;
        private DirectoryWithBrowseField directoryWithBrowseField;
        private JBTextField constPathPartField;

        public DirectoryBrowseWithConstPathImpl(Project project, String constText, VirtualFile rootDirectory) {
            super(project, constText, rootDirectory);
            // setupUI must run first because it creates the prefix field that the next line fills.
            setupUI();
            constPathPartField.setText(constText);
        }

        private void createUIComponents() {
            directoryWithBrowseField = new DirectoryWithBrowseField(project, rootDirectory);
        }

        @Override
        public JComponent getComponent() {
            return mainPanel;
        }

        @Override
        public DirectoryWithBrowseField getDirectoryWithBrowseField() {
            return directoryWithBrowseField;
        }

        private void setupUI() {
            // The browse field is created before the panel, so it exists when it is added to the
            // second grid column.
            createUIComponents();
            mainPanel = new JPanel();
            mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            constPathPartField = new JBTextField();
            constPathPartField.setEditable(false);
            // The prefix column keeps a fixed size while the browse column may shrink and grow, so
            // extra width goes to the editable part.
            mainPanel.add(constPathPartField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            mainPanel.add(directoryWithBrowseField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        }

        /**
         * Returns the same panel as getComponent.
         */
        public JComponent $$$getRootComponent$$$() {
            return mainPanel;
        }

    }

}
