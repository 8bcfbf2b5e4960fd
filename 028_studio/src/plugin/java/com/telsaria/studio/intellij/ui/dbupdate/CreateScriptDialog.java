/*
 * Dialog for naming a new database script. It proposes a default file name from the existing names
 * and the script type, lets the user switch between SQL and Groovy when allowed (which rewrites
 * the extension), and validates the entered name. The constructor assigns all state before calling
 * init(), because init() builds the center panel and the proposed name from scriptType and
 * scriptLanguage. The text field only exists after createCenterPanel has run, and both doValidate
 * and getScriptName read it.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper.IdeModalityType;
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
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateScriptDialog extends CubaDialogWrapper {
    /**
     * Gives the six-digit year-month-day prefix that update script names start with.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");

    private static final String UPDATE_FILE_NAME_ENDING = "-updateTableName";
    private static final String INIT_FILE_NAME_ENDING = ".create-db";
    /**
     * Appended after the date prefix. Group 1 captures the digits between the first two dashes,
     * which is that day's sequence number.
     */
    private static final String UPDATE_SCRIPT_REGEX = "-(\\d*)-\\w*.\\w*";
    /**
     * Group 1 captures a number ending in 0 before ".create-db.", so "20.create-db.sql" yields
     * "20".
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
        super(project, false, IdeModalityType.PROJECT);
        this.existScriptNames = existScriptNames;
        this.scriptType = scriptType;
        this.allowLanguageSwitch = allowLanguageSwitch;
        // Defaults to SQL before init(), so the first proposed name ends in ".sql".
        this.scriptLanguage = ScriptLanguage.SQL;
        init();
        setTitle(DbUpdatesBundle.message("DbUpdateScriptsPanel.newUpdateScript"));
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Duplicate detection is exact, case-sensitive membership of the whole name in the set
        // passed to the constructor.
        if (existScriptNames.contains(getScriptName())) {
            return new ValidationInfo(DbUpdatesBundle.message("DbUpdateScriptsPanel.duplicateScriptName"), scriptNameField);
        }

        // The extension must match the currently selected language, ignoring case. For example,
        // "x.SQL" passes under SQL but fails after switching to Groovy. Returning null means the
        // name is accepted.
        if (!StringUtil.endsWithIgnoreCase(scriptNameField.getText(), scriptLanguage.getExtensionWithDot())) {
            return new ValidationInfo(DbUpdatesBundle.message("DbUpdateScriptsPanel.wrongExtension"), scriptNameField);
        }

        return null;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel contentPanel = new JPanel(new StudioMigLayout(new LC().insets("0px")));

        contentPanel.add(new JBLabel(DbUpdatesBundle.message("DbUpdateScriptsPanel.setScriptName")), new CC().wrap());

        // The field is created here with the proposed name; before this call getScriptName has no
        // field to read.
        scriptNameField = new JBTextField(getScriptNameText());
        contentPanel.add(scriptNameField, new CC().growX().pushX().wrap());

        // The two radio buttons share a ButtonGroup, so only one can be selected, and each
        // selection calls switchLanguage.
        if (allowLanguageSwitch) {
            JBRadioButton sqlLanguageButton = new JBRadioButton(ScriptLanguage.SQL.getName());
            sqlLanguageButton.setSelected(scriptLanguage == ScriptLanguage.SQL);
            sqlLanguageButton.addActionListener(event -> switchLanguage(ScriptLanguage.SQL));

            JBRadioButton groovyLanguageButton = new JBRadioButton(ScriptLanguage.GROOVY.getName());
            groovyLanguageButton.setSelected(scriptLanguage == ScriptLanguage.GROOVY);
            groovyLanguageButton.addActionListener(event -> switchLanguage(ScriptLanguage.GROOVY));

            ButtonGroup buttons = new ButtonGroup();
            buttons.add(sqlLanguageButton);
            buttons.add(groovyLanguageButton);

            JPanel languagePanel = new JPanel(new StudioMigLayout(new LC().insets("0px")));
            languagePanel.add(sqlLanguageButton);
            languagePanel.add(groovyLanguageButton);

            contentPanel.add(languagePanel);
        }

        return contentPanel;
    }

    private void switchLanguage(ScriptLanguage scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
        // Replaces everything after the last dot, so "x-3-updateTableName.sql" becomes
        // "x-3-updateTableName.groovy". If the text has no dot, the whole text is kept and the
        // extension is appended.
        scriptNameField.setText(StringUtils.substringBeforeLast(scriptNameField.getText(), ".") + scriptLanguage.getExtensionWithDot());
    }

    private String getScriptNameText() {
        if (scriptType == ScriptType.update) {
            // For update scripts the number is the highest sequence already used with today's
            // prefix plus one. With "<prefix>-1-..." and "<prefix>-4-..." present, it proposes 5;
            // with none, it proposes 1.
            String scriptNamePrefix = LocalDate.now().format(formatter);
            int scriptNumber = getLastScriptNumber(Pattern.compile(scriptNamePrefix + UPDATE_SCRIPT_REGEX)) + 1;
            return scriptNamePrefix + "-" + scriptNumber + UPDATE_FILE_NAME_ENDING + scriptLanguage.getExtensionWithDot();
        } else if (scriptType == ScriptType.init) {
            // For init scripts the number is the highest existing init number plus 10. With 10 and
            // 20 present it proposes 30; with none, 10. A null scriptType gives an empty name.
            int scriptNumber = getLastScriptNumber(INIT_SCRIPT_PATTERN) + 10;
            return scriptNumber + INIT_FILE_NAME_ENDING + scriptLanguage.getExtensionWithDot();
        } else {
            return "";
        }
    }

    private int getLastScriptNumber(Pattern pattern) {
        // Only names that fully match the pattern count (matches, not find). Group 1 of each is
        // parsed and the maximum taken, or 0 when nothing matches.
        return StreamEx.of(existScriptNames)
                .map(pattern::matcher)
                .filter(Matcher::matches)
                .map(matcher -> matcher.group(1))
                .map(Integer::parseInt)
                .max(Integer::compareTo)
                .orElse(0);
    }

    public String getScriptName() {
        return scriptNameField.getText();
    }

    /**
     * The name is shown on the radio button, and the extension is that name with a leading dot.
     */
    enum ScriptLanguage {

        SQL("sql"),
        GROOVY("groovy");

        private String name;
        private String extensionWithDot;

        ScriptLanguage(String name) {
            this.name = name;
            this.extensionWithDot = "." + name;
        }

        public String getName() {
            return name;
        }

        public String getExtensionWithDot() {
            return extensionWithDot;
        }
    }

    /**
     * Lower-case constants compared by identity in getScriptNameText.
     */
    public enum ScriptType {
        init, update
    }
}
