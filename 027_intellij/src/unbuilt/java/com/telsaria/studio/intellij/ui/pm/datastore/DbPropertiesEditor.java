/*
 * Builds and runs a Swing form for editing a project's database connection, and converts between
 * that form and a DbProperties object. create() builds the controls once, and a CardLayout shows
 * one of four URL editors for the chosen type and mode. setValues fills the form from stored
 * properties, createDbProperties builds new properties from the current entries, and validate
 * checks them. areDatabaseSettingsChanged compares the form with the properties passed to the
 * constructor. The prefix URL fields and the custom URL fields copy their host and name to each
 * other when Enter is pressed in either one.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.pm.ProjectInfoProvider;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.pm.dbparams.DbParamsField;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextField;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.PmResourceBundle.message;
import static com.telsaria.studio.intellij.ui.SSwingUtilKt.getSelectedItemTyped;
import static com.telsaria.studio.intellij.ui.SSwingUtilKt.setSelectedItemTyped;
import static com.intellij.openapi.util.text.StringUtil.isEmptyOrSpaces;
import static java.util.Objects.requireNonNull;

public class DbPropertiesEditor {

    /**
     * Card keys for dbLayout; updateDbLayout picks which card is shown, so each name must match
     * the one used in the dbLayout.add calls in create().
     */
    private static final String PREFIX = "prefix";
    private static final String CUSTOM_URL = "customUrl";
    private static final String INMEM = "inmem";
    private static final String CUSTOM_DB = "customDb";

    /**
     * Root container returned by getMainPanel; its hideMode(2) gives hidden children zero size, so
     * hiding the user row collapses it instead of leaving a gap.
     */
    JBPanel mainPanel;
    private ComboBox<DbType> typeCombo;

    JBLabel urlPrefixLab;
    JBTextField hostField;
    JBTextField nameField;
    DbParamsField connectionParamsField;

    JBTextField customUrlField;
    private JBTextField customNameField;
    private JBTextField customHostField;
    JBCheckBox customModeField;

    JBTextField userField;
    JBPasswordField passwField;
    /**
     * Holds the Oracle system user and password inputs; it is built in create() but added to no
     * panel here, while setValues, createDbProperties and the change check still read its fields.
     */
    JBPanel oracleSystemLayout;
    JBTextField oracleSystemUserField;
    JBPasswordField oracleSystemPasswordField;

    private JBTextField inMemUrl;
    JBTextField customDbUrlField;

    private JBPanel dbLayout;

    JBCheckBox showPasswordField;
    JBCheckBox integratedSecurityField;

    @Nullable
    final Project project;
    final ProjectInfoProvider projectInfo;
    @Nullable
    private final DbProperties previousDbProperties;
    final boolean additionalDataStore;
    /**
     * When true, create() leaves the type label, type combo and connection-test button out of
     * mainPanel, so only the URL and credential rows are shown.
     */
    boolean deploymentDialog;
    final DbDriversManager dbDriversManager;
    @Nullable
    final DataStoreManager dataStoreManager;

    /**
     * Gates the integrated-security info popup; setValues clears it so that selecting the checkbox
     * in code does not pop up a message.
     */
    boolean showDbmsWarning;

    private JLabel dbUserLab;
    private JPanel userLayout;

    /**
     * Consumers registered through addDbTypeListener, kept in registration order.
     */
    List<Consumer<DbType>> dbTypeListeners;

    public DbPropertiesEditor(@Nullable Project project,
                              @NotNull ProjectInfoProvider projectInfo,
                              @Nullable DbProperties previousDbProperties,
                              boolean additionalDataStore,
                              boolean deploymentDialog) {
        this.project = project;
        this.projectInfo = projectInfo;
        this.previousDbProperties = previousDbProperties;
        this.additionalDataStore = additionalDataStore;
        this.deploymentDialog = deploymentDialog;

        dbDriversManager = DbDriversManager.getInstance();
        dataStoreManager = (project != null) ? DataStoreManager.getInstance(project) : null;

        dbTypeListeners = new ArrayList<>();

        // The controls exist only after create(), so every other public method depends on this
        // call having run in the constructor.
        create();
    }

    public void create() {
        mainPanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px").hideMode(2)));

        JBLabel label = new JBLabel(message("ProjectPropertiesPage.dbType"));

        typeCombo = new ComboBox<>();

        JButton button = new JButton(message("ProjectPropertiesPage.connection"));
        button.addActionListener(new TestConnectionListener());

        JPanel panel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        panel.add(typeCombo);
        panel.add(button);

        // In the deployment variant the type combo is built and filled but never shown, so the
        // type can only be set through setValues.
        if (!deploymentDialog) {
            mainPanel.add(label);
            mainPanel.add(panel, new CC().wrap());
        }

        JPanel panel1 = new JBPanel<>(new StudioMigLayout(new LC().insets("4px", "0px", "0px", "0px")));
        mainPanel.add(panel1, new CC().alignY("top"));
        panel1.add(new JBLabel(message("ProjectPropertiesPage.dbUrl")));
        JPanel panel2 = new JBPanel(new StudioMigLayout(new LC().wrapAfter(1).insets("0px", "0px", "4px", "0px").hideMode(2)));
        mainPanel.add(panel2, new CC().wrap().growX().width("100%").alignY("top"));

        // Each create* helper below also assigns the fields its card uses, so these four calls
        // must run before anything reads those fields.
        dbLayout = new JBPanel(new ResizingCardLayout());
        panel2.add(dbLayout, new CC().growX().width("100%"));
        dbLayout.add(createPrefixDbUrlLayout(), PREFIX);
        dbLayout.add(createCustomUrlLayout(), CUSTOM_URL);
        dbLayout.add(createInMemDbUrlLayout(), INMEM);
        dbLayout.add(createCustomDbComponent(), CUSTOM_DB);

        customModeField = new JBCheckBox(message("ProjectPropertiesPage.customDbUrlMode"));
        // Toggling custom mode only changes which card is shown; the field contents stay as they
        // are.
        customModeField.addItemListener(e -> updateDbLayout());

        panel2.add(customModeField);

        integratedSecurityField = new JBCheckBox(message("ProjectPropertiesPage.integratedSecurity"));
        // Two listeners on one checkbox: one shows or hides the credentials row, and the other may
        // show the instruction popup.
        integratedSecurityField.addItemListener(e -> updateUserLayout());
        integratedSecurityField.addItemListener(e -> showIntegratedSecurityInstructionsIfNeeded());

        panel2.add(integratedSecurityField);

        dbUserLab = new JBLabel(message("ProjectPropertiesPage.dbUser"));
        mainPanel.add(dbUserLab);

        userLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        mainPanel.add(userLayout, new CC().wrap().growX().width("100%"));

        userField = new JBTextField();
        userLayout.add(userField, new CC().growX().width("100%"));

        JBLabel lab = new JBLabel(message("ProjectPropertiesPage.dbPassword"));
        userLayout.add(lab);

        passwField = new JBPasswordField();
        userLayout.add(passwField, new CC().growX().width("100%"));

        showPasswordField = new JBCheckBox(message("ProjectPropertiesPage.dbPassword.showCheckBox"));
        // The 20% width constraint keeps the show-password checkbox narrow next to the full-width
        // password field.
        userLayout.add(showPasswordField, new CC().growX().width("20%"));

        oracleSystemLayout = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));

        JBLabel oracleSystemUserLab = new JBLabel(message("ProjectPropertiesPage.oracleSystemUser"));
        oracleSystemLayout.add(oracleSystemUserLab);
        oracleSystemUserField = new JBTextField();
        oracleSystemLayout.add(oracleSystemUserField, new CC().growX().width("100%"));

        JBLabel oracleSystemPasswdLab = new JBLabel(message("ProjectPropertiesPage.oracleSystemPassword"));
        oracleSystemLayout.add(oracleSystemPasswdLab);
        oracleSystemPasswordField = new JBPasswordField();
        // This local checkbox controls only the Oracle password field and hides the field of the
        // same name, which is why the main password wiring below uses this.showPasswordField.
        JBCheckBox showPasswordField = new JBCheckBox("Show password");
        oracleSystemLayout.add(oracleSystemPasswordField, new CC().growX().width("100%"));
        oracleSystemLayout.add(showPasswordField, new CC().growX().width("20%"));

        // The echo character is read before any toggle, so the show-password listener can restore
        // masking after revealing the text.
        char echoChar = passwField.getEchoChar();
        CubaUiUtil.addShowPasswordActionListener(passwField, this.showPasswordField, echoChar);
        char oracleEchoChar = oracleSystemPasswordField.getEchoChar();
        CubaUiUtil.addShowPasswordActionListener(oracleSystemPasswordField, showPasswordField, oracleEchoChar);

        // The type listener is registered before the combo is filled; in Swing, adding the first
        // item to an empty combo selects it and fires an item event, so the listener also sees the
        // initial selection.
        typeCombo.addItemListener(new DbTypeChangeListener());

        // For an additional data store, every available type except HSQL is offered; for the main
        // store, HSQL_INMEMORY and REDSHIFT are removed. For example, a main store never lists the
        // in-memory type, and an additional store never lists HSQL.
        StreamEx.of(projectInfo.getAvailableDbTypes())
                .filter(t -> (additionalDataStore && t != DbType.HSQL)
                        || (!additionalDataStore && (t != DbType.HSQL_INMEMORY)
                        && (t != DbType.REDSHIFT)))
                .forEachOrdered(typeCombo::addItem);
    }

    private void showIntegratedSecurityInstructionsIfNeeded() {
        if (showDbmsWarning && integratedSecurityField.isSelected()) {
            // invokeLater defers the modal message until the checkbox event has finished, so the
            // click completes before the dialog blocks.
            ApplicationManager.getApplication().invokeLater(() ->
                    Messages.showInfoMessage(
                            message("ProjectPropertiesPage.integratedSecurityInstruction"),
                            message("ProjectPropertiesPage.integratedSecurity")));
        }
    }

    final void updateUserLayout() {
        // Credentials are hidden only for the MSSQL_2012 type with integrated security checked;
        // for every other type, or with the box cleared, they stay visible.
        boolean visible = !(integratedSecurityField.isSelected()
                && (getSelectedItemTyped(typeCombo) == DbType.MSSQL_2012));
        userLayout.setVisible(visible);
        dbUserLab.setVisible(visible);
        // A blank user is replaced by "sa" whenever the row becomes visible; a user that is
        // already typed in is left alone.
        if (visible && StringUtils.isBlank(userField.getText()))
            userField.setText("sa");
    }

    final void updateDbLayout() {
        DbType selectedDbType = getSelectedItemTyped(typeCombo);
        boolean inMem = selectedDbType == DbType.HSQL_INMEMORY;
        boolean customDb = selectedDbType instanceof CustomDbType;
        boolean custom = customModeField.isSelected();

        // in-memory and custom DB types take precedence over the custom URL mode
        CardLayout cardLayout = (CardLayout) (dbLayout.getLayout());
        cardLayout.show(dbLayout, (inMem) ?
                INMEM :
                (customDb ?
                        CUSTOM_DB :
                        (custom ?
                                CUSTOM_URL :
                                PREFIX)));

        // Prefilling happens only while the custom URL is blank, so URLs the user typed are kept.
        // The URL is built from the prefix fields, so switching to custom mode starts from what
        // was entered there.
        if (!inMem
                && custom
                && StringUtils.isBlank(customUrlField.getText())) {
            DbProperties dbProp = DbProperties.create(requireNonNull(getSelectedItemTyped(typeCombo)), projectInfo.getNamespace());
            dbProp.setUrl(hostField.getText().trim(), nameField.getText().trim(), connectionParamsField.getText().trim());
            customUrlField.setText(dbProp.getUrl());
        } else if (customDb && isEmptyOrSpaces(customDbUrlField.getText())) {
            DbProperties dbProp = DbProperties.create(requireNonNull(getSelectedItemTyped(typeCombo)), projectInfo.getNamespace());
            customDbUrlField.setText(dbProp.getUrl());
        }
    }

    @NotNull
    private JPanel createPrefixDbUrlLayout() {
        JPanel prefixDbUrl = new JBPanel(new StudioMigLayout(new LC().wrapAfter(1).insets("0px")));
        JPanel dbUrlLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        prefixDbUrl.add(dbUrlLayout, new CC().growX().width("100%"));

        // Initial prefix text; nothing in this form changes this label.
        urlPrefixLab = new JBLabel("jdbc:hsqldb:hsql://");
        dbUrlLayout.add(urlPrefixLab);

        hostField = new JBTextField();
        // An action listener on a text field fires only when Enter is pressed, so the custom host
        // copy is refreshed on Enter, not on each keystroke.
        hostField.addActionListener(e -> {
            customHostField.setText(hostField.getText().trim());
        });
        dbUrlLayout.add(hostField, new CC().growX().width("100%"));
        dbUrlLayout.add(new JBLabel("/"));

        nameField = new JBTextField();
        nameField.addActionListener(e -> {
            customNameField.setText(nameField.getText().trim());
        });
        dbUrlLayout.add(nameField, new CC().growX().width("100%"));

        JPanel dbOptsLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        prefixDbUrl.add(dbOptsLayout, new CC().growX().width("100%"));
        dbOptsLayout.add(new JBLabel(message("ProjectPropertiesPage.dbConnectionParams")));

        // Built with the possibly null project.
        connectionParamsField = new DbParamsField(project);
        dbOptsLayout.add(connectionParamsField, new CC().growX().width("100%"));

        return prefixDbUrl;
    }

    @NotNull
    private JPanel createCustomUrlLayout() {
        JPanel customUrlLayout = new JBPanel(new StudioMigLayout(new LC().wrapAfter(1).insets("0px")));
        customUrlField = new JBTextField();
        customUrlLayout.add(customUrlField, new CC().growX().width("100%"));

        JPanel customUrlInfoLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));

        customUrlLayout.add(customUrlInfoLayout, new CC().growX().width("100%"));
        customUrlInfoLayout.add(new JBLabel(message("ProjectPropertiesPage.host")));
        customHostField = new JBTextField();
        // Reverse copy from the custom host to the prefix host field; unlike the prefix side, the
        // text is copied without trimming.
        customHostField.addActionListener(e -> {
            hostField.setText(customHostField.getText());
        });
        customUrlInfoLayout.add(customHostField, new CC().growX().width("100%"));

        customUrlInfoLayout.add(new JBLabel(message("ProjectPropertiesPage.name")));
        customNameField = new JBTextField();
        customNameField.addActionListener(e -> {
            nameField.setText(customNameField.getText());
        });
        customUrlInfoLayout.add(customNameField, new CC().growX().width("100%"));

        return customUrlLayout;
    }

    @NotNull
    private JPanel createInMemDbUrlLayout() {
        JPanel inMemDbUrl = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        // Read-only field; its text changes only through setDbName or setValues, and
        // createDbProperties reads it back as the URL.
        inMemUrl = new JBTextField("jdbc:hsqldb:mem:");
        inMemUrl.setEditable(false);
        inMemDbUrl.add(inMemUrl, new CC().growX().width("100%"));

        return inMemDbUrl;
    }

    private JComponent createCustomDbComponent() {
        // The custom DB card is just this bare field, without a label or layout wrapper.
        customDbUrlField = new JBTextField();

        return customDbUrlField;
    }

    public void setValues(@NotNull DbProperties dbProperties) {
        // The try/finally turns the popup flag back on even if a getter or setter throws partway
        // through.
        showDbmsWarning = false;
        try {
            // The type is selected first, so the combo listener runs before the remaining fields
            // are filled.
            setSelectedItemTyped(typeCombo, dbProperties.getType());
            hostField.setText(dbProperties.getHost());
            // The unescaped URL is written back into the argument, so the later getUrl calls in
            // this method return the unescaped text; the caller's object is changed as a side
            // effect.
            dbProperties.setUrl(CubaXmlUtil.unescape(dbProperties.getUrl()));

            nameField.setText(dbProperties.getDatabaseName());
            connectionParamsField.setText(dbProperties.getConnectionParams());

            userField.setText(CubaXmlUtil.unescape(dbProperties.getUser()));
            passwField.setText(CubaXmlUtil.unescape(dbProperties.getPassword()));

            oracleSystemUserField.setText(CubaXmlUtil.unescape(dbProperties.getSystemUser()));
            oracleSystemPasswordField.setText(CubaXmlUtil.unescape(dbProperties.getSystemPassword()));

            customModeField.setSelected(dbProperties.isCustomUrl());
            customHostField.setText(CubaXmlUtil.unescape(dbProperties.getHost()));
            customNameField.setText(CubaXmlUtil.unescape(dbProperties.getDatabaseName()));

            if (dbProperties instanceof CustomDbProperties)
                customDbUrlField.setText(dbProperties.getUrl());

            if (dbProperties.isCustomUrl())
                customUrlField.setText(CubaXmlUtil.unescape(dbProperties.getUrl()));

            // Only one type-specific branch runs: in-memory properties set the read-only URL, and
            // MSSQL properties restore the integrated-security flag.
            if (dbProperties instanceof HsqlInMemDbProperties)
                inMemUrl.setText(CubaXmlUtil.unescape(dbProperties.getUrl()));
            else if (dbProperties instanceof MssqlDbProperties)
                integratedSecurityField.setSelected(((MssqlDbProperties) dbProperties).isIntegratedSecurity());
        } finally {
            showDbmsWarning = true;
        }
    }

    public DbProperties createDbProperties() {
        // Throws if no type is selected, for example when the filtered type list was empty.
        DbType dbType = requireNonNull(getSelectedItemTyped(typeCombo));
        boolean customMode = customModeField.isSelected();
        DbProperties dbProperties = DbProperties.create(dbType, projectInfo.getNamespace())
                .setSystemUser(oracleSystemUserField.getText())
                .setSystemPassword(String.valueOf(oracleSystemPasswordField.getPassword()));
        dbProperties.setUser(userField.getText().trim())
                .setPassword(String.valueOf(passwField.getPassword()));

        // The URL source depends on the type: the in-memory field for HSQL_INMEMORY, the trimmed
        // custom DB field for custom types, and otherwise either host, name and params or, in
        // custom mode, the raw custom URL with its host and name.
        if (dbType == DbType.HSQL_INMEMORY) {
            dbProperties.setUrl(inMemUrl.getText());
        } else if (dbType instanceof CustomDbType) {
            dbProperties.setUrl(customDbUrlField.getText().trim());
        } else {
            if (!customMode)
                dbProperties.setUrl(hostField.getText().trim(), nameField.getText().trim(), connectionParamsField.getText().trim());
            else {
                // Custom-mode text is stored untrimmed, while the prefix-mode values above are
                // trimmed.
                dbProperties.setUrl(customUrlField.getText());
                dbProperties.setHost(customHostField.getText());
                dbProperties.setDatabaseName(customNameField.getText());
            }
        }

        if (dbProperties instanceof MssqlDbProperties) {
            boolean integratedSecurity = integratedSecurityField.isSelected();
            ((MssqlDbProperties) dbProperties).setIntegratedSecurity(integratedSecurity);
            // With integrated security, user and password are set to null after being filled
            // above, so MSSQL properties then carry no SQL credentials.
            if (integratedSecurity) {
                dbProperties.setUser(null);
                dbProperties.setPassword(null);
            }
        }

        return dbProperties;
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    @Nullable
    public ValidationInfo validate() {
        DbType dbType = getSelectedItemTyped(typeCombo);
        // In-memory and custom DB types supply a whole URL, so the host and name checks are
        // skipped for them.
        boolean urlOnly = (dbType == DbType.HSQL_INMEMORY) || (dbType instanceof CustomDbType);
        String host = hostField.getText().trim();
        if (!urlOnly && StringUtils.isBlank(host)) {
            return new ValidationInfo(
                    message("ProjectPropertiesPage.validation.empty"), hostField);
        }

        // This check runs only after the host was found non-blank, since HSQL is not a URL-only
        // type.
        if ((dbType == DbType.HSQL)
                && !StudioRegex.HSQL_DB_HOST.matcher(host.trim()).matches()) {
            return new ValidationInfo(
                    message("ProjectPropertiesPage.incorrectDbHost", host), hostField);
        }

        if (!urlOnly && StringUtils.isBlank(nameField.getText())) {
            return new ValidationInfo(
                    message("ProjectPropertiesPage.validation.empty"), nameField);
        }
        // The user may be blank only for MSSQL_2012 with integrated security, which matches the
        // case where updateUserLayout hides the field.
        if (StringUtils.isBlank(userField.getText())
                && !((dbType == DbType.MSSQL_2012) && integratedSecurityField.isSelected())) {
            return new ValidationInfo(
                    message("ProjectPropertiesPage.validation.empty"), userField);
        }
        if ((dbType == DbType.ORACLE)
                && !StudioRegex.ORACLE_USER.matcher(userField.getText().trim()).matches()) {
            return new ValidationInfo(
                    message("ProjectPropertiesPage.incorrectUserValue"), userField);
        }
        if ((dbType instanceof CustomDbType) && isEmptyOrSpaces(customDbUrlField.getText())) {
            return new ValidationInfo(
                    message("ProjectPropertiesPage.validation.empty"), customDbUrlField);
        }
        return null;
    }

    public void addDbTypeListener(@NotNull Consumer<DbType> listener) {
        dbTypeListeners.add(listener);
    }

    public boolean areDatabaseSettingsChanged() {
        // Any change in custom mode, in the MSSQL integrated-security flag, or in the custom DB
        // URL counts as a change at once, and so does a missing baseline; only when none of these
        // differ are the fields compared one by one.
        if ((previousDbProperties != null)
                && (previousDbProperties.isCustomUrl() == customModeField.isSelected())
                && (!(previousDbProperties instanceof MssqlDbProperties)
                || (integratedSecurityField.isSelected()
                == ((MssqlDbProperties) previousDbProperties).isIntegratedSecurity()))
                && (!(previousDbProperties instanceof CustomDbProperties)
                || Objects.equals(previousDbProperties.getUrl(), customDbUrlField.getText().trim()))) {
            boolean customMode = customModeField.isSelected();

            // Host and name come from whichever URL editor custom mode makes active, so the hidden
            // copy does not affect the result.
            String host = (customMode) ? customHostField.getText().trim() : hostField.getText().trim();
            String name = (customMode) ?
                    customNameField.getText().trim() :
                    nameField.getText().trim();

            // String.equals against a null stored value is false, so a null host, user or password
            // in the baseline always counts as changed. Connection params are compared only
            // outside custom mode.
            return (customMode
                    && !customUrlField.getText().trim().equals(previousDbProperties.getUrl()))
                    || !host.equals(previousDbProperties.getHost())
                    || !name.equals(previousDbProperties.getDatabaseName())
                    || (!customMode
                    && !connectionParamsField.getText().trim().equals(previousDbProperties.getConnectionParams()))
                    || !userField.getText().trim().equals(previousDbProperties.getUser())
                    || !new String(passwField.getPassword()).equals(previousDbProperties.getPassword())
                    || !Objects.equals(getSelectedItemTyped(typeCombo), previousDbProperties.getType())
                    || !oracleSystemUserField.getText().trim().equals(previousDbProperties.getSystemUser())
                    || !new String(oracleSystemPasswordField.getPassword()).equals(previousDbProperties.getSystemPassword());
        } else {
            return true;
        }
    }

    public String getDbName() {
        // The same trimmed name field is read whether or not the prefix card is shown.
        return nameField.getText().trim();
    }

    public void setDbName(String dbName) {
        nameField.setText(dbName);
        // Keeps the in-memory URL in step with the name; for example, setDbName("demo") gives the
        // URL jdbc:hsqldb:mem:demo.
        inMemUrl.setText("jdbc:hsqldb:mem:" + dbName);
    }
}
