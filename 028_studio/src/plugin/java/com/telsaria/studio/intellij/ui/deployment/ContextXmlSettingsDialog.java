/*
 * Shows a dialog for editing database connection settings (user, password, host, database name and
 * extra connection parameters), prefilled from a DbProperties instance. The constructor builds the
 * form, picks a caption by deployment type and calls init. init adds the password field with a
 * show-password checkbox, fills the fields and installs listeners that strip surrounding
 * whitespace from host, name and user. Callers read the results through getDbUser, getDbPassword
 * and getDbUrl; the last builds a URL from the properties' prefix, with a database separator that
 * depends on whether the properties are for MSSQL. doValidate requires the three text fields, and
 * the password too unless the type is HSQL.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextXmlSettingsDialog extends CubaDialogWrapper {

    private DbProperties dbProperties;

    private JPanel centerPanel;
    JTextField dbUserField;
    private JPasswordField dbPasswField;
    JTextField dbHostField;
    JTextField dbNameField;
    private JTextField connectionParamsField;
    private JLabel dbUrlPrefixLab;
    private JPanel passwordPanel;

    /**
     * True while a trim pass is queued or running. It keeps a burst of document events from
     * queuing more than one pass, and it stops the pass's own edits from queuing another.
     */
    boolean trimScheduled = false;

    protected ContextXmlSettingsDialog(@NotNull Project project, DbProperties dbProperties, CoreContextField.Type modelType) {
        super(project);
        this.dbProperties = dbProperties;

        // The form must exist before init, because super.init asks createCenterPanel for
        // centerPanel and the override fills passwordPanel and the text fields.
        $$$setupUI$$$();

        setTitle(CdBundle.message(modelType == CoreContextField.Type.UBER_JAR ? "ContextXmlSettingsDialog.jettyCaption" : "ContextXmlSettingsDialog.contextCaption"));
        init();
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#deployment";
    }

    @Override
    protected void init() {
        super.init();

        // The password field is created here rather than in the designer code and placed in
        // passwordPanel with a MigLayout. The field takes the full width, and the checkbox takes a
        // fifth beside it.
        dbPasswField = new JBPasswordField();
        JBCheckBox showPassBox = new JBCheckBox("Show password");
        CubaUiUtil.addShowPasswordActionListener(dbPasswField, showPassBox, dbPasswField.getEchoChar());
        passwordPanel.setLayout(new StudioMigLayout(new LC().insets("0px")));
        passwordPanel.add(dbPasswField, new CC().growX().width("100%"));
        passwordPanel.add(showPassBox, new CC().growX().width("20%"));

        dbUserField.setText(dbProperties.getUser());
        dbPasswField.setText(dbProperties.getPassword());
        dbUrlPrefixLab.setText(dbProperties.getUrlPrefix());
        dbHostField.setText(dbProperties.getHost());
        dbNameField.setText(dbProperties.getDatabaseName());
        connectionParamsField.setText(dbProperties.getConnectionParams());

        // Swing forbids changing a document from inside its own change notification, so the
        // trimming is deferred to the event queue with invokeLater.
        DocumentAdapter documentAdapter = new DocumentAdapter() {
            @Override
            protected void textChanged(DocumentEvent e) {
                if (!trimScheduled) {
                    trimScheduled = true;
                    ApplicationManager.getApplication().invokeLater(() -> {
                        trimIfNeed(dbHostField);
                        trimIfNeed(dbNameField);
                        trimIfNeed(dbUserField);
                        // Reset last, so the document events fired by the setText calls above
                        // still see the flag set and do not queue another pass.
                        trimScheduled = false;
                    });
                }
            }
        };
        dbHostField.getDocument().addDocumentListener(documentAdapter);
        dbNameField.getDocument().addDocumentListener(documentAdapter);
        dbUserField.getDocument().addDocumentListener(documentAdapter);
    }

    /**
     * Sets the text only when trimming changes it, which avoids an extra document event. For
     * example, " db " becomes "db", while "db" is left as it is.
     */
    final void trimIfNeed(JTextField textField) {
        if (!textField.getText().trim().equals(textField.getText())) {
            textField.setText(textField.getText().trim());
        }
    }

    public String getDbUser() {
        // Trimmed here as well, so a value read before a queued trim pass runs still has no
        // surrounding whitespace.
        return dbUserField.getText().trim();
    }

    public String getDbPassword() {
        // Yields an empty string in place of null.
        return Strings.nullToEmpty(dbPasswField.getText());
    }

    public String getDbUrl() {
        String url = dbProperties.getUrlPrefix() + dbHostField.getText().trim();
        if (dbProperties instanceof MssqlDbProperties) {
            url += ";databaseName=" + dbNameField.getText().trim();
        } else {
            url += "/" + dbNameField.getText().trim();
        }
        return url + connectionParamsField.getText();
    }

    private ValidationInfo checkExists(JTextField field, String fieldName) {
        // Only an empty string fails, so text made of spaces passes. A null result means the field
        // has content, and doValidate filters those out.
        if (StringUtils.isEmpty(field.getText())) {
            return new ValidationInfo(CdBundle.message("CloudDeploymentPropertiesPage.formatRequiredError", fieldName), field);
        }
        return null;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // The order decides which error is shown: user, then host, then name, then the password
        // for non-HSQL types. Only the first failure is reported, and when there is none the
        // parent's validation result is returned.
        StreamEx<ValidationInfo> checks = StreamEx.of(
                checkExists(dbUserField, CdBundle.message("ContextXmlSettingsDialog.dbUser")),
                checkExists(dbHostField, CdBundle.message("ContextXmlSettingsDialog.dbHost")),
                checkExists(dbNameField, CdBundle.message("ContextXmlSettingsDialog.dbName")));
        if (dbProperties.getType() != DbType.HSQL) {
            checks = checks.append(checkExists(dbPasswField, CdBundle.message("ContextXmlSettingsDialog.dbPassword")));
        }
        Optional<ValidationInfo> emptyCheckInfo = checks.findFirst(Objects::nonNull);

        return emptyCheckInfo.orElseGet(() -> super.doValidate());
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    /**
     * Builds the form layout; generated by IntelliJ IDEA GUI Designer.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        centerPanel = new JPanel();
        // Five rows: user, password panel, URL (prefix label, host, a slash label, name),
        // connection parameters, and a spacer that takes the leftover height.
        centerPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/CdBundle").getString("ContextXmlSettingsDialog.dbUser"));
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final Spacer spacer1 = new Spacer();
        centerPanel.add(spacer1, new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        dbUserField = new JTextField();
        centerPanel.add(dbUserField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel label2 = new JLabel();
        this.$$$loadLabelText$$$(label2, ResourceBundle.getBundle("messages/CdBundle").getString("ContextXmlSettingsDialog.dbPassword"));
        centerPanel.add(label2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JLabel label3 = new JLabel();
        this.$$$loadLabelText$$$(label3, ResourceBundle.getBundle("messages/CdBundle").getString("ContextXmlSettingsDialog.dbUrl"));
        centerPanel.add(label3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        centerPanel.add(panel1, new GridConstraints(2, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        dbUrlPrefixLab = new JLabel();
        dbUrlPrefixLab.setText("prefix://");
        panel1.add(dbUrlPrefixLab, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        dbHostField = new JTextField();
        dbHostField.setText("localhost");
        panel1.add(dbHostField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JLabel label4 = new JLabel();
        label4.setText("/");
        panel1.add(label4, new GridConstraints(0, 2, 1, 1, 0, 0, 0, 0, null, null, null));
        dbNameField = new JTextField();
        dbNameField.setText("");
        panel1.add(dbNameField, new GridConstraints(0, 3, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        centerPanel.add(panel2, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        final JLabel label5 = new JLabel();
        this.$$$loadLabelText$$$(label5, ResourceBundle.getBundle("messages/CdBundle").getString("ContextXmlSettingsDialog.dbConnectionParams"));
        panel2.add(label5, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        connectionParamsField = new JTextField();
        panel2.add(connectionParamsField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        passwordPanel = new JPanel();
        passwordPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        centerPanel.add(passwordPanel, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        // Parses ampersand markers: a doubled ampersand gives a literal ampersand, and a trailing
        // one is dropped. Only the first single marker sets the mnemonic; for example, "Db &user"
        // shows "Db user" with u at index 3.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
