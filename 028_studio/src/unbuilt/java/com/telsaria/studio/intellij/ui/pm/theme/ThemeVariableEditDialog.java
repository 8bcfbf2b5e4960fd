/*
 * A dialog that creates or edits one ThemeVariable. The constructor collects the names of every
 * other variable, and that list drives both the value field's completion suggestions and the
 * duplicate-name check. init builds the components through the superclass and then fills them from
 * the variable. On OK, the field texts are written back into that same object, which
 * getThemeVariable returns.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.TextFieldWithAutoCompletion;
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
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ThemeVariableEditDialog extends CubaDialogWrapper {

    /**
     * The whole name must match: a dollar sign, a word run, then any number of hyphen-word parts.
     * For example, "$v-app-color" passes, while "app", "$-x" and "$a-" fail.
     */
    private static final Pattern THEME_VARIABLE_NAME_PATTERN = Pattern.compile("^(\\$(\\w+)(-\\w+)*)");

    private Project project;
    private List<String> themeVariablesNames;

    private JTextField nameField;
    private ThemeVariableAutoCompletionField valueField;
    private JTextArea commentField;

    private ThemeVariable themeVariable;

    public ThemeVariableEditDialog(Project project, Collection<ThemeVariable> existingThemeVariables) {
        this(project, new ThemeVariable(), existingThemeVariables);
    }

    public ThemeVariableEditDialog(Project project, ThemeVariable themeVariable, Collection<ThemeVariable> existingThemeVariables) {
        super(project, false);

        this.project = project;
        // Filtering by identity excludes the variable being edited, so keeping its current name is
        // not reported as a duplicate. A freshly constructed variable matches nothing, so every
        // existing name is kept.
        this.themeVariablesNames = existingThemeVariables.stream()
                .filter(var -> var != themeVariable)
                .map(ThemeVariable::getName)
                .collect(Collectors.toList());
        this.themeVariable = themeVariable;

        setTitle(PmResourceBundle.message("NewThemeVariableWindow.caption"));

        // Called last because building the panel reads project and themeVariablesNames, which must
        // already be assigned.
        init();
    }

    @Override
    protected void init() {
        super.init();

        // The fields exist only after super.init has built the center panel, so they must be
        // filled after that call.
        nameField.setText(themeVariable.getName());
        valueField.setText(themeVariable.getValue());
        commentField.setText(themeVariable.getComment());
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel centerPanel = new JPanel(
                new StudioMigLayout(
                        new LC().insets("0px")
                ));
        centerPanel.setPreferredSize(new Dimension(500, -1));

        // name
        JBLabel nameLabel = new JBLabel(PmResourceBundle.message("NewThemeVariableWindow.name"));
        centerPanel.add(nameLabel);

        nameField = new JBTextField();
        centerPanel.add(nameField, new CC().wrap().growX().width("100%"));

        // value
        JBLabel valueLabel = new JBLabel(PmResourceBundle.message("NewThemeVariableWindow.value"));
        centerPanel.add(valueLabel);

        TextFieldWithAutoCompletion.StringsCompletionProvider valueSuggestions =
                new TextFieldWithAutoCompletion.StringsCompletionProvider(themeVariablesNames, null);

        // The value field suggests the names of the other variables, with the completion hint
        // enabled.
        valueField = new ThemeVariableAutoCompletionField(project, valueSuggestions, true);
        centerPanel.add(valueField, new CC().wrap().growX().width("100%"));

        // comment
        JBLabel commentLabel = new JBLabel(PmResourceBundle.message("NewThemeVariableWindow.comment"));
        centerPanel.add(commentLabel);

        commentField = new JTextArea(5, 0);
        // Pinning the minimum size to the preferred five-row size keeps the layout from shrinking
        // the comment area.
        commentField.setMinimumSize(commentField.getPreferredSize());
        centerPanel.add(commentField, new CC().wrap().growX().width("100%"));

        return centerPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String nameText = nameField.getText();

        // The checks run in order (blank, pattern, duplicate), and only the first failure is shown
        // on the name field.
        if (StringUtils.isBlank(nameText)) {
            return new ValidationInfo(PmResourceBundle.message("NewThemeVariableWindow.nameRequired"), nameField);
        }

        if (!THEME_VARIABLE_NAME_PATTERN.matcher(nameText).matches()) {
            return new ValidationInfo(PmResourceBundle.message("NewThemeVariableWindow.nameValidationError"), nameField);
        }

        // This is an exact, case-sensitive comparison against the other variables' names, without
        // trimming.
        if (themeVariablesNames.contains(nameText)) {
            return new ValidationInfo(PmResourceBundle.message("NewThemeVariableWindow.nameAlreadyExists", nameText), nameField);
        }

        return null;
    }

    @Override
    protected void doOKAction() {
        // The texts are stored untrimmed into the caller's own instance, so an edited variable
        // changes in place before the dialog closes.
        themeVariable.setName(nameField.getText());
        themeVariable.setValue(valueField.getText());
        themeVariable.setComment(commentField.getText());

        super.doOKAction();
    }

    public ThemeVariable getThemeVariable() {
        return themeVariable;
    }
}
