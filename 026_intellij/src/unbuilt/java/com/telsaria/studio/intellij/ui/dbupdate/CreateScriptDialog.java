/*
 * Dialog that proposes a file name for a new database init or update script and lets the user edit
 * it, rejecting any name already in existScriptNames. The proposal is built from the highest
 * number found among existing names that match the pattern for the script type, plus a step. When
 * allowLanguageSwitch is set, SQL and Groovy radio buttons switch the script language, which
 * rewrites the extension in the name field. Validation also demands that the name end with the
 * chosen language's extension.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBTextField;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateScriptDialog extends CubaDialogWrapper {
    /**
     * Formats the current date as two-digit year, month and day, used as the update script prefix.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");

    private static final String UPDATE_FILE_NAME_ENDING = "-updateTableName";
    private static final String INIT_FILE_NAME_ENDING = ".create-db";
    /**
     * Appended after the date prefix; group 1 captures the script number between the first two
     * dashes.
     */
    private static final String UPDATE_SCRIPT_REGEX = "-(\\d*)-\\w*.\\w*";
    /**
     * Group 1 captures a number ending in 0 in front of ".create-db", such as 20 in
     * "20.create-db.sql".
     */
    private static final Pattern INIT_SCRIPT_PATTERN = Pattern.compile("(\\d*0)" + INIT_FILE_NAME_ENDING + ".\\w*");

    private Set<String> existScriptNames;
    private ScriptType scriptType;
    private boolean allowLanguageSwitch;

    private ScriptLanguage scriptLanguage;
    private JBTextField scriptNameField;

    public CreateScriptDialog(@Nullable Project project, @NotNull Set<String> existScriptNames, @Nullable ScriptType scriptType) {
        this(project, existScriptNames, scriptType, false);
    }

    public CreateScriptDialog(@Nullable Project project, @NotNull Set<String> existScriptNames, @Nullable ScriptType scriptType, boolean allowLanguageSwitch) {
        super(project, false);
        this.existScriptNames = existScriptNames;
        this.scriptType = scriptType;
        this.allowLanguageSwitch = allowLanguageSwitch;
        // Starts as SQL, so the first proposed name carries the SQL extension.
        this.scriptLanguage = ScriptLanguage.SQL;

        // init builds the center panel, which reads existScriptNames, scriptType and
        // scriptLanguage, so they must be assigned before this call.
        init();
        setTitle(DbUpdatesBundle.message("DbUpdateScriptsPanel.newUpdateScript"));
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // The duplicate check compares the exact text, while the extension check ignores case.
        if (existScriptNames.contains(getScriptName())) {
            return new ValidationInfo(DbUpdatesBundle.message("DbUpdateScriptsPanel.duplicateScriptName"), scriptNameField);
        } else if (!StringUtil.endsWithIgnoreCase(scriptNameField.getText(), scriptLanguage.getExtensionWithDot())) {
            return new ValidationInfo(DbUpdatesBundle.message("DbUpdateScriptsPanel.wrongExtension"), scriptNameField);
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        final JPanel panel = new StudioMigPanel();

        JBLabel label = new JBLabel(DbUpdatesBundle.message("DbUpdateScriptsPanel.setScriptName"));
        panel.add(label, new CC().wrap());


        // The field is created here, during init; doValidate and getScriptName depend on it
        // existing.
        scriptNameField = new JBTextField(getScriptNameText());
        panel.add(scriptNameField, new CC().growX().pushX().wrap());

        if (allowLanguageSwitch) {
            JBRadioButton sqlLanguage = new JBRadioButton(ScriptLanguage.SQL.getName());
            sqlLanguage.setSelected(scriptLanguage == ScriptLanguage.SQL);
            sqlLanguage.addActionListener((e) -> {
                switchLanguage(ScriptLanguage.SQL);
            });

            JBRadioButton groovyLanguage = new JBRadioButton(ScriptLanguage.GROOVY.getName());
            groovyLanguage.setSelected(scriptLanguage == ScriptLanguage.GROOVY);
            groovyLanguage.addActionListener((e) -> {
                switchLanguage(ScriptLanguage.GROOVY);
            });

            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(sqlLanguage);
            buttonGroup.add(groovyLanguage);

            JPanel languagesPanel = new StudioMigPanel();
            languagesPanel.add(sqlLanguage);
            languagesPanel.add(groovyLanguage);

            panel.add(languagesPanel);
        }

        return panel;
    }

    private void switchLanguage(ScriptLanguage resultLanguage) {
        this.scriptLanguage = resultLanguage;
        // Replaces the part after the last dot, keeping the base name the user typed.
        scriptNameField.setText(StringUtil.substringBeforeLast(scriptNameField.getText(), ".") + resultLanguage.getExtensionWithDot());
    }

    private String getScriptNameText() {
        if (scriptType == ScriptType.update) {
            String date = LocalDate.now().format(formatter);

            // Only names with today's prefix match, e.g. "D-1-a.sql" and "D-3-b.sql" give 3, so
            // the proposal is "D-4-updateTableName" plus the extension; on a day with none it
            // starts at 1.
            int lastScriptNumber = getLastScriptNumber(Pattern.compile(date + UPDATE_SCRIPT_REGEX));
            int scriptNumber = lastScriptNumber + 1;

            return date + "-" + scriptNumber + UPDATE_FILE_NAME_ENDING + scriptLanguage.getExtensionWithDot();
        }
        if (scriptType == ScriptType.init) {
            int lastScriptNumber = getLastScriptNumber(INIT_SCRIPT_PATTERN);
            // Init scripts step by ten: existing 10 and 20 give 30, and none gives 10.
            int scriptNumber = lastScriptNumber + 10;

            return scriptNumber + INIT_FILE_NAME_ENDING + scriptLanguage.getExtensionWithDot();
        }
        // Any other script type, including null, gets an empty proposal.
        return "";
    }

    private int getLastScriptNumber(Pattern pattern) {
        // Takes the numbers from every name that fully matches the pattern and returns the
        // largest, or 0 when none match.
        return StreamEx.of(existScriptNames)
                .map(pattern::matcher)
                .filter(Matcher::matches)
                .map(matcher -> Integer.parseInt(matcher.group(1)))
                .max(Integer::compareTo)
                .orElse(0);
    }

    public String getScriptName() {
        return scriptNameField.getText();
    }
}
