/*
 * Modal dialog that lists script names and offers to update the database, continue, or cancel. The
 * list is filled in the constructor before init() builds the dialog. Each button is identified by
 * its exit code.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnappliedScriptsDialog extends CubaDialogWrapper {
    /**
     * Both codes sit above DialogWrapper's OK (0) and cancel (1) exit codes, so callers can tell
     * all three buttons apart.
     */
    public static final int UPDATE_DB_CODE = 2;
    public static final int CONTINUE_CODE = 3;
    private List<String> scriptsNames;
    private JPanel mainPanel;
    protected JBLabel label;
    private JBList<String> list;

    public UnappliedScriptsDialog(@Nullable Project project, @NotNull List<String> scriptsNames) {
        super(project);
        this.scriptsNames = scriptsNames;
        // Filled before init() so the dialog opens with every name already listed.
        list.setListData(scriptsNames.toArray(new String[0]));

        init();
        setTitle(EntityResourceBundle.message("UnappliedScriptsDialog.title"));
    }

    @Override
    protected JComponent createCenterPanel() {
        // Makes the label's text selectable so the user can copy it.
        label.setCopyable(true);
        return mainPanel;
    }

    @Override
    protected @NotNull Action[] createActions() {
        // Buttons appear in this order: update, continue, then the standard cancel action.
        return new Action[]{new SimpleAction(this, EntityResourceBundle.message("UnappliedScriptsDialog.updateDb"), UPDATE_DB_CODE),
                new SimpleAction(this, EntityResourceBundle.message("UnappliedScriptsDialog.continueBtn"), CONTINUE_CODE),
                getCancelAction()};
    }

    /**
     * Form-builder hook that creates the list for the script names instead of a designer default.
     */
    private void createUIComponents() {
        list= new JBList<>();
    }

}
