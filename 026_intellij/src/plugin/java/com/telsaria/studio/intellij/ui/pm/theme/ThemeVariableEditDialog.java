/*
 * Dialog that creates or edits one ThemeVariable. The form shows the variable's name, value and
 * comment and validates the name. Only when OK is pressed does it write the three fields back into
 * that same ThemeVariable object. The names of all other variables serve two purposes: they are
 * completion suggestions for the value field, and a new name must not match any of them. Callers
 * read the result through getThemeVariable after the dialog closes.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.ui.TextFieldWithAutoCompletionListProvider;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ThemeVariableEditDialog extends CubaDialogWrapper {

    /**
     * Used with matches(), so the whole name must be a dollar sign and a word, followed by zero or
     * more hyphen-joined words: "$app-bg-color" passes, while "app", "$-x" and "$a--b" fail.
     */
    private static final Pattern THEME_VARIABLE_NAME_PATTERN = Pattern.compile("^(\\$(\\w+)(-\\w+)*)");

    private Project project;
    /**
     * Holds the names of every variable except the one being edited. It is filled before init runs
     * because createCenterPanel builds the completion provider from it.
     */
    private List<String> themeVariablesNames;

    private JTextField nameField;
    private ThemeVariableAutoCompletionField valueField;
    private JTextArea commentField;

    private ThemeVariable themeVariable;

    public ThemeVariableEditDialog(Project project, Collection<ThemeVariable> allVariables) {
        // Starts from a fresh ThemeVariable, which OK then fills from the form.
        this(project, new ThemeVariable(), allVariables);
    }

    public ThemeVariableEditDialog(Project project, ThemeVariable themeVariable, Collection<ThemeVariable> allVariables) {
        super(project, false);
        this.project = project;
        // The exclusion compares by identity, so saving a variable again under its own name does
        // not trip the duplicate check.
        this.themeVariablesNames = allVariables.stream()
                .filter(v -> v != themeVariable)
                .map(ThemeVariable::getName)
                .collect(Collectors.toList());
        this.themeVariable = themeVariable;

        setTitle(PmResourceBundle.message("NewThemeVariableWindow.caption"));
        init();
    }

    @Override
    protected void init() {
        // super.init builds the UI through createCenterPanel, so the three fields exist only after
        // this call and can only then be filled from the variable.
        super.init();

        nameField.setText(themeVariable.getName());
        valueField.setText(themeVariable.getValue());
        commentField.setText(themeVariable.getComment());
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel contentPane = new StudioMigPanel();
        contentPane.setPreferredSize(new Dimension(500, -1));

        JBLabel nameLabel = new JBLabel(
                PmResourceBundle.message("NewThemeVariableWindow.name")
        );
        contentPane.add(nameLabel);

        nameField = new JBTextField();
        contentPane.add(nameField, new CC()
                .wrap()
                .growX()
                .width("100%")
        );

        JBLabel valueLabel = new JBLabel(
                PmResourceBundle.message("NewThemeVariableWindow.value")
        );
        contentPane.add(valueLabel);

        TextFieldWithAutoCompletionListProvider<String> autoCompletionListProvider =
                new TextFieldWithAutoCompletion.StringsCompletionProvider(themeVariablesNames, null);
        // The value field completes against the other variables' names, so a value can refer to
        // another variable.
        valueField = new ThemeVariableAutoCompletionField(project, autoCompletionListProvider, true);
        contentPane.add(valueField, new CC()
                .wrap()
                .growX()
                .width("100%")
        );

        JBLabel commentLabel = new JBLabel(PmResourceBundle.message("NewThemeVariableWindow.comment"));
        contentPane.add(commentLabel);

        commentField = new JTextArea(5, 0);
        // Pins the minimum size to the five-row preferred size so the layout cannot shrink the
        // comment area below it.
        commentField.setMinimumSize(commentField.getPreferredSize());
        contentPane.add(commentField, new CC()
                .wrap()
                .growX()
                .width("100%")
        );

        return contentPane;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Checks run in the order blank, pattern, duplicate, and the first failure is reported
        // against the name field; returning null means the input is valid.
        String name = nameField.getText();
        if (StringUtils.isBlank(name)) {
            return new ValidationInfo(
                    PmResourceBundle.message("NewThemeVariableWindow.nameRequired"),
                    nameField
            );
        }

        if (!THEME_VARIABLE_NAME_PATTERN.matcher(name).matches()) {
            return new ValidationInfo(
                    PmResourceBundle.message("NewThemeVariableWindow.nameValidationError"),
                    nameField
            );
        }

        // Exact, case-sensitive comparison against the names collected in the constructor.
        if (themeVariablesNames.contains(name)) {
            return new ValidationInfo(
                    PmResourceBundle.message("NewThemeVariableWindow.nameAlreadyExists", name),
                    nameField
            );
        }
        return null;
    }

    @Override
    protected void doOKAction() {
        // Copies the form into the variable before the dialog closes; the cancel path never
        // reaches this, so the variable is left unchanged.
        themeVariable.setName(nameField.getText());
        themeVariable.setValue(valueField.getText());
        themeVariable.setComment(commentField.getText());

        super.doOKAction();
    }

    public ThemeVariable getThemeVariable() {
        return themeVariable;
    }
}
