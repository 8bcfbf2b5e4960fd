/*
 * Shows a dialog with a copyable header line above a scrollable, copyable body text, titled from
 * the resource bundle. The constructor must build the components with $$$setupUI$$$ before setting
 * their text, and must call init() last so that the base dialog picks up the finished panel and
 * actions.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MigrationInformationDialog extends CubaDialogWrapper {

    private JPanel mainPanel;

    private JBLabel staticText;
    private JBLabel text;

    protected MigrationInformationDialog(@NotNull Project project,
                                         @NotNull String staticText, @Nullable String textArea) {
        super(project);
        // The label fields stay null until this call creates them, so the setText calls below
        // depend on running after it.
        $$$setupUI$$$();

        this.staticText.setCopyable(true).setText(staticText);
        // The body text may be null, because the constructor's third parameter is marked
        // @Nullable.
        this.text.setCopyable(true).setText(textArea);

        setTitle(PmResourceBundle.message("processor.dialogTitle"));

        // DialogWrapper's init() calls createCenterPanel and createActions, so the fields and
        // title have to be ready before this point.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return mainPanel;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // The OK button takes a custom label from the bundle, and the cancel action comes
        // unchanged from the base class.
        return new Action[]{new CubaDialogWrapper.CustomOkAction(this,
                PmResourceBundle.message("processor.dialogOk")), getCancelAction()};
    }

    /**
     * Builds the dialog layout: a header label above a scrollable text label.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has two rows and one column with zero insets: the header goes in row 0 and the
        // scroll pane in row 1.
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        staticText = new JBLabel();
        mainPanel.add(staticText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JBScrollPane();
        // Only this row can grow, so any extra dialog space goes to the scrollable body.
        mainPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JBPanel jBPanel1 = new JBPanel();
        jBPanel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 5), -1, -1, false, false));
        scrollPane1.setViewportView(jBPanel1);
        text = new JBLabel();
        // The body label is pinned to the top-left corner with indent 1, so short text stays at
        // the top.
        jBPanel1.add(text, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel that createCenterPanel supplies.
        return mainPanel;
    }
}
