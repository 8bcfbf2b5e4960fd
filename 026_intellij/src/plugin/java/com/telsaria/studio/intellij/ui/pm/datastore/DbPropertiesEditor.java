/*
 * Builds and drives a Swing form for one database connection. The form has a type combo, a URL
 * area that switches between four cards, user and password fields, and an optional Oracle
 * system-user row. setValues loads a DbProperties into the widgets, createDbProperties builds a
 * new one from them, validate checks them, and areDatabaseSettingsChanged compares them with the
 * properties given to the constructor. Pressing Enter in a host or name field copies it to its
 * twin on the other card. A flag records whether the user, rather than code, edited the database
 * name. updateFieldsEditableState locks fields whose configured value differs from its resolved
 * value; it and setFieldsEditable need createInfoPanel to have run first, because both use the
 * label that createInfoPanel creates.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.OracleDbProperties;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlInMemoryType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.backend.model.dbtype.Mssql2012Type;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.model.dbtype.RedshiftType;
import com.telsaria.studio.backend.pm.ProjectInfoProvider;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.SSwingUtilKt;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.pm.dbparams.DbParamsField;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.SmartList;

import java.awt.CardLayout;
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
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

import static com.telsaria.studio.backend.StudioRegex.HSQL_DB_HOST;
import static com.telsaria.studio.backend.StudioRegex.ORACLE_USER;
import static com.telsaria.studio.backend.model.datastore.ApplicationDataStoreParser.getDataStorePropertyPrefix;
import static com.telsaria.studio.backend.msg.PmResourceBundle.message;
import static com.telsaria.studio.backend.pm.ProjectParseHelper.removeQuotes;

/**
 * Owns all widgets and the mutable flags. The constructor builds the whole component tree through
 * create(), so every widget field except infoLabel is set once construction returns.
 */
public class DbPropertiesEditor {

    static final Logger log = Logger.getInstance(DbPropertiesEditor.class);

    /**
     * Card names in the URL area's card layout. updateDbLayout picks one of them and each is
     * registered once in create().
     */
    private static final String PREFIX = "prefix";
    private static final String CUSTOM_URL = "customUrl";
    private static final String INMEM = "inmem";
    private static final String CUSTOM_DB = "customDb";

    private JBPanel mainPanel;
    private ComboBox<DbType> typeCombo;
    JBLabel urlPrefixLab;
    JBTextField hostField;
    JBTextField nameField;
    DbParamsField connectionParamsField;
    JBTextField customUrlField;

    /**
     * Host and name fields of the custom-URL card. They mirror hostField and nameField when the
     * user presses Enter in either one.
     */
    private JBTextField customNameField;
    private JBTextField customHostField;
    JBCheckBox customModeField;
    JBTextField userField;
    JBLabel dbPasswLab;
    JBPasswordField passwField;
    /**
     * Oracle system-user row. create() builds it but does not add it to mainPanel; only
     * addOracleSystemLayout attaches it.
     */
    private JPanel oracleSystemLayout;
    private JBTextField oracleSystemUserField;
    private JBPasswordField oracleSystemPasswordField;
    /**
     * Read-only in-memory URL. setDbName and setValues fill it, and createDbProperties reads it
     * back unchanged for in-memory HSQL.
     */
    private JBTextField inMemUrl;
    JBTextField customDbUrlField;
    private JBPanel dbLayout;
    JBCheckBox showPasswordField;
    JBCheckBox integratedSecurityField;
    /**
     * When null, dataStoreManager is null as well.
     */
    @Nullable
    final Project project;

    final ProjectInfoProvider projectInfo;
    @Nullable
    private final DbProperties previousDbProperties;

    /**
     * Selects which database types the combo offers (see create) and is otherwise fixed after
     * construction.
     */
    final boolean additionalDataStore;

    /**
     * When true, create() leaves out the type label and the type/test-connection row, although the
     * combo is still created and filled.
     */
    boolean deploymentDialog;

    final DbDriversManager dbDriversManager;

    @Nullable
    final DataStoreManager dataStoreManager;

    /**
     * Starts false, so the integrated-security dialog stays silent until the first setValues has
     * finished; setValues also forces it false while it loads values.
     */
    boolean showDbmsWarning;

    JLabel dbUserLab;

    private JPanel userLayout;

    private JLabel infoLabel;

    /**
     * Filled through addDbTypeListener; this class only stores the consumers.
     */
    List<Consumer<DbType>> dbTypeListeners;

    /**
     * Changed through setNeedToCreateDb, which also shows or removes the Oracle system row.
     */
    boolean needToCreateDb = true;

    /**
     * Becomes true on any name-document edit made outside doSystemDbNameChange and nothing here
     * resets it, so once the user has typed it stays true.
     */
    private boolean dbNameChangedByUser = false;

    /**
     * Set only for the span of doSystemDbNameChange so that the name document listeners can tell
     * programmatic edits from typing.
     */
    private boolean dbNameSystemChangeInProgress = false;

    /**
     * Assigns every field before calling create(), because create() reads deploymentDialog,
     * additionalDataStore, projectInfo and project (DbParamsField receives the project).
     */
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
        dataStoreManager = project != null ? DataStoreManager.getInstance(project) : null;
        dbTypeListeners = new SmartList<>();
        create();

    }

    /**
     * Gives callers the type combo; changing its selection runs DbTypeChangeListener just as a
     * user choice would.
     */
    public ComboBox<DbType> getTypeCombo() {
        return typeCombo;
    }

    /**
     * Lays the form out on a MigLayout grid with a label column and a field column.
     */
    public void create() {
        mainPanel = new StudioMigPanel(new LC().insets("0px").hideMode(2));

        JBLabel dbTypeLab = new JBLabel(message("ProjectPropertiesPage.dbType"));

        typeCombo = new ComboBox<>();
        JButton testConnectionBtn = new JButton(message("ProjectPropertiesPage.connection"));
        testConnectionBtn.addActionListener(new TestConnectionListener(this));
        JPanel dbTypePanel = new StudioMigPanel();
        dbTypePanel.add(typeCombo);
        dbTypePanel.add(testConnectionBtn);

        // The combo is still built below, so getTypeCombo, validate and createDbProperties keep
        // working in the deployment dialog.
        if (!deploymentDialog) {
            mainPanel.add(dbTypeLab);
            mainPanel.add(dbTypePanel, new CC().wrap());
        }

        JPanel urlLabPnl = new StudioMigPanel(new LC().insets("4px", "0px", "0px", "0px"));
        mainPanel.add(urlLabPnl, new CC().alignY("top"));
        JBLabel dbUrlLab = new JBLabel(message("ProjectPropertiesPage.dbUrl"));
        urlLabPnl.add(dbUrlLab);

        JPanel urlPnl = new StudioMigPanel(new LC().wrapAfter(1).insets("0px", "0px", "4px", "0px")
                .hideMode(2));
        mainPanel.add(urlPnl, new CC().wrap().growX().width("100%").alignY("top"));

        // Holds the four URL cards under the constant keys; updateDbLayout chooses which one is
        // visible.
        dbLayout = new JBPanel(new ResizingCardLayout());
        dbLayout.add(createPrefixDbUrlLayout(), PREFIX);
        dbLayout.add(createCustomUrlLayout(), CUSTOM_URL);
        dbLayout.add(createInMemDbUrlLayout(), INMEM);
        dbLayout.add(createCustomDbComponent(), CUSTOM_DB);

        urlPnl.add(dbLayout, new CC().growX().width("100%"));

        customModeField = new JBCheckBox(message("ProjectPropertiesPage.customDbUrlMode"));
        // Checking or unchecking custom URL mode switches cards and may seed the custom URL field
        // from host and name.
        customModeField.addItemListener(e -> updateDbLayout());
        urlPnl.add(customModeField);
        integratedSecurityField = new JBCheckBox(message("ProjectPropertiesPage.integratedSecurity"));
        // Both listeners fire on every toggle: one hides or shows the user row for MSSQL, the
        // other may pop the instructions dialog.
        integratedSecurityField.addItemListener(e -> updateUserLayout());
        integratedSecurityField.addItemListener(e -> showIntegratedSecurityInstructionsIfNeeded());
        urlPnl.add(integratedSecurityField);

        dbUserLab = new JBLabel(message("ProjectPropertiesPage.dbUser"));
        mainPanel.add(dbUserLab);
        userLayout = new StudioMigPanel(new LC().insets("0px"));
        mainPanel.add(userLayout, new CC().wrap().growX().width("100%"));

        userField = new JBTextField();
        userLayout.add(userField, new CC().growX().width("100%"));
        dbPasswLab = new JBLabel(message("ProjectPropertiesPage.dbPassword"));
        userLayout.add(dbPasswLab);
        passwField = new JBPasswordField();
        userLayout.add(passwField, new CC().growX().width("100%"));
        showPasswordField = new JBCheckBox(message("ProjectPropertiesPage.dbPassword.showCheckBox"));
        userLayout.add(showPasswordField, new CC().growX().width("20%"));

        oracleSystemLayout = new StudioMigPanel();
        JBLabel oracleSysUserLabel = new JBLabel(message("ProjectPropertiesPage.oracleSystemUser"));
        oracleSystemLayout.add(oracleSysUserLabel);
        oracleSystemUserField = new JBTextField();
        oracleSystemLayout.add(oracleSystemUserField, new CC().growX().width("100%"));

        JBLabel oracleSysPasswLabel = new JBLabel(message("ProjectPropertiesPage.oracleSystemPassword"));
        oracleSystemLayout.add(oracleSysPasswLabel);
        oracleSystemPasswordField = new JBPasswordField();
        JBCheckBox showPasswordFieldOracle = new JBCheckBox("Show password");
        oracleSystemLayout.add(oracleSystemPasswordField, new CC().growX().width("100%"));
        oracleSystemLayout.add(showPasswordFieldOracle, new CC().growX().width("20%"));

        // Each password field's default echo char is read before its show-password checkbox is
        // wired, and the helper receives it alongside the field and checkbox.
        char passwordEchoChar = passwField.getEchoChar();
        CubaUiUtil.addShowPasswordActionListener(passwField, showPasswordField, passwordEchoChar);
        char passwordOracleEchoChar = oracleSystemPasswordField.getEchoChar();
        CubaUiUtil.addShowPasswordActionListener(oracleSystemPasswordField, showPasswordFieldOracle, passwordOracleEchoChar);

        // Registered before the combo is filled, so the listener also sees the selection Swing
        // makes when the first item is added to the empty combo.
        typeCombo.addItemListener(new DbTypeChangeListener(this));

        // For an additional store every type except HsqlType is kept; for the main store every
        // type except in-memory HSQL and Redshift is kept. The combo order follows
        // getAvailableDbTypes.
        StreamEx.of(projectInfo.getAvailableDbTypes())
                .filter(type -> additionalDataStore && !(type instanceof HsqlType)
                        || (!additionalDataStore && !(type instanceof HsqlInMemoryType) && !(type instanceof RedshiftType)))
                .forEachOrdered(typeCombo::addItem);

    }

    /**
     * Runs from the checkbox listener. It returns unless warnings are enabled and the box is now
     * checked, so unchecking or loading values shows nothing.
     */
    private void showIntegratedSecurityInstructionsIfNeeded() {
        if (!showDbmsWarning || !integratedSecurityField.isSelected()) return;
        // invokeLater defers the modal message until after the item event has been handled.
        ApplicationManager.getApplication().invokeLater(() -> {
            Messages.showInfoMessage(message("ProjectPropertiesPage.integratedSecurityInstruction"),
                    message("ProjectPropertiesPage.integratedSecurity"));
        });
    }


    /**
     * Hides the user and password row only when integrated security is checked and the selected
     * type is Mssql2012Type. For any other combination the row shows, and an empty or blank user
     * is filled with "sa".
     */
    final void updateUserLayout() {
        boolean hideUser = integratedSecurityField.isSelected()
                && SSwingUtilKt.getSelectedItemTyped(typeCombo) instanceof Mssql2012Type;
        userLayout.setVisible(!hideUser);
        dbUserLab.setVisible(!hideUser);
        if (!hideUser && StringUtils.isBlank(userField.getText())) {
            userField.setText("sa");
        }
    }

    /**
     * Card precedence is in-memory HSQL, then custom database type, then custom URL mode, then the
     * host/name prefix form. For example, in-memory HSQL with custom mode checked still shows the
     * in-memory card.
     */
    final void updateDbLayout() {
        DbType type = SSwingUtilKt.getSelectedItemTyped(typeCombo);
        boolean isInMem = type instanceof HsqlInMemoryType;
        boolean isCustomDb = type instanceof CustomDbType;
        boolean customMode = customModeField.isSelected();

        CardLayout cl = (CardLayout) dbLayout.getLayout();
        String key;
        if (isInMem) key = INMEM;
        else if (isCustomDb) key = CUSTOM_DB;
        else if (customMode) key = CUSTOM_URL;
        else key = PREFIX;
        cl.show(dbLayout, key);

        // Seeds the custom URL only when it is blank, so switching modes never overwrites a typed
        // URL. A temporary DbProperties of the selected type composes it from the trimmed host,
        // name and params; requireNonNull throws if no type is selected.
        if (!isInMem && customMode && StringUtils.isBlank(customUrlField.getText())) {
            DbProperties props = DbProperties.create(Objects.requireNonNull(SSwingUtilKt.getSelectedItemTyped(typeCombo)),
                    projectInfo.getNamespace());

            props.setUrl(hostField.getText().trim(), nameField.getText().trim(), connectionParamsField.getText().trim());
            customUrlField.setText(props.getUrl());
        } else if (isCustomDb && StringUtil.isEmptyOrSpaces(customDbUrlField.getText())) {
            DbProperties props = DbProperties.create(Objects.requireNonNull(SSwingUtilKt.getSelectedItemTyped(typeCombo)),
                    projectInfo.getNamespace());

            customDbUrlField.setText(props.getUrl());
        }
    }

    /**
     * Builds the default card: prefix label, host, "/" and name on one line, with connection
     * params below.
     */
    @NotNull
    private JPanel createPrefixDbUrlLayout() {
        JPanel prefixPnl = new StudioMigPanel(new LC().wrapAfter(1).insets("0px"));

        JPanel hostNamePnl = new StudioMigPanel();
        prefixPnl.add(hostNamePnl, new CC().growX().width("100%"));
        // Initial prefix text; create() and this method never change it afterwards.
        urlPrefixLab = new JBLabel("jdbc:hsqldb:hsql://");
        hostNamePnl.add(urlPrefixLab);
        hostField = new JBTextField();
        // Enter copies the trimmed host into the custom-URL card's host field.
        hostField.addActionListener(e -> customHostField.setText(hostField.getText().trim()));
        hostNamePnl.add(hostField, new CC().growX().width("100%"));
        hostNamePnl.add(new JBLabel("/"));
        nameField = new JBTextField();
        // Enter copies the trimmed name across inside doSystemDbNameChange, so the copy does not
        // mark customNameField as user-edited.
        nameField.addActionListener(e -> doSystemDbNameChange(() -> customNameField.setText(nameField.getText().trim())));
        // Any document change made outside doSystemDbNameChange, whether typed, pasted or set by
        // code, counts as a user edit of the name.
        nameField.getDocument().addDocumentListener((DocumentAdapter) e -> {
            if (!dbNameSystemChangeInProgress) dbNameChangedByUser = true;
        });
        hostNamePnl.add(nameField, new CC().growX().width("100%"));

        JPanel connectionParamsPnl = new StudioMigPanel(new LC().insets("0px"));
        prefixPnl.add(connectionParamsPnl, new CC().growX().width("100%"));
        connectionParamsPnl.add(new JBLabel(message("ProjectPropertiesPage.dbConnectionParams")));
        connectionParamsField = new DbParamsField(project);
        connectionParamsPnl.add(connectionParamsField, new CC().growX().width("100%"));
        return prefixPnl;
    }

    /**
     * Builds the custom-URL card: a free URL field plus host and name fields that travel with it.
     */
    @NotNull
    private JPanel createCustomUrlLayout() {
        JPanel customPnl = new StudioMigPanel(new LC().wrapAfter(1).insets("0px"));
        customUrlField = new JBTextField();
        customPnl.add(customUrlField, new CC().growX().width("100%"));
        JPanel customUrlHostNamePnl = new StudioMigPanel();
        customPnl.add(customUrlHostNamePnl, new CC().growX().width("100%"));
        customUrlHostNamePnl.add(new JBLabel(message("ProjectPropertiesPage.host")));
        customHostField = new JBTextField();
        // Copies the host back without trimming, unlike the reverse direction; createDbProperties
        // trims hostField later in prefix mode.
        customHostField.addActionListener(e -> hostField.setText(customHostField.getText()));
        customUrlHostNamePnl.add(customHostField, new CC().growX().width("100%"));
        customUrlHostNamePnl.add(new JBLabel(message("ProjectPropertiesPage.name")));
        customNameField = new JBTextField();
        // Copies the name back under the system-change guard, so nameField does not record a user
        // edit.
        customNameField.addActionListener(e -> doSystemDbNameChange(() -> nameField.setText(customNameField.getText())));
        customNameField.getDocument().addDocumentListener((DocumentAdapter) e -> {
            if (!dbNameSystemChangeInProgress) dbNameChangedByUser = true;
        });
        customUrlHostNamePnl.add(customNameField, new CC().growX().width("100%"));
        return customPnl;
    }

    @NotNull
    private JPanel createInMemDbUrlLayout() {
        JPanel inMemPanel = new StudioMigPanel();
        inMemUrl = new JBTextField("jdbc:hsqldb:mem:");
        inMemUrl.setEditable(false);
        inMemPanel.add(inMemUrl, new CC().growX().width("100%"));
        return inMemPanel;
    }

    /**
     * The custom-database card is just a bare URL field with no host or name parts.
     */
    private JComponent createCustomDbComponent() {
        customDbUrlField = new JBTextField();
        return customDbUrlField;
    }

    /**
     * Sets the guard flag around the runnable and clears it in finally, even when the runnable
     * throws. A nested call clears the flag as soon as the inner call returns.
     */
    public void doSystemDbNameChange(@NotNull Runnable runnable) {
        dbNameSystemChangeInProgress = true;
        try {
            runnable.run();
        } finally {
            dbNameSystemChangeInProgress = false;
        }
    }

    public boolean isDbNameChangedByUser() {
        return dbNameChangedByUser;
    }

    /**
     * Loads stored properties into every widget. The order matters: host and name are set before
     * customModeField, so the seeding in updateDbLayout builds from the loaded values, and the
     * stored custom URL then overwrites that seed.
     */
    public void setValues(@NotNull DbProperties dbProperties) {
        showDbmsWarning = false;
        try {
            // Selecting the type first lets DbTypeChangeListener run before the field values below
            // are written.
            SSwingUtilKt.setSelectedItemTyped(typeCombo, dbProperties.getType());
            hostField.setText(dbProperties.getHost());
            // Replaces the URL on the caller's object with its unescaped form; the rest of this
            // method reads that modified URL.
            dbProperties.setUrl(CubaXmlUtil.unescape(dbProperties.getUrl()));

            // Loaded under the guard so that loading never counts as a user rename.
            doSystemDbNameChange(() -> nameField.setText(dbProperties.getDatabaseName()));

            connectionParamsField.setText(dbProperties.getConnectionParams());
            userField.setText(CubaXmlUtil.unescape(dbProperties.getUser()));
            passwField.setText(CubaXmlUtil.unescape(dbProperties.getPassword()));
            oracleSystemUserField.setText(CubaXmlUtil.unescape(dbProperties.getSystemUser()));
            oracleSystemPasswordField.setText(CubaXmlUtil.unescape(dbProperties.getSystemPassword()));

            customModeField.setSelected(dbProperties.isCustomUrl());
            customHostField.setText(CubaXmlUtil.unescape(dbProperties.getHost()));
            doSystemDbNameChange(() -> customNameField.setText(CubaXmlUtil.unescape(dbProperties.getDatabaseName())));
            if (dbProperties instanceof CustomDbProperties) {
                customDbUrlField.setText(dbProperties.getUrl());
            }
            if (dbProperties.isCustomUrl()) {
                customUrlField.setText(CubaXmlUtil.unescape(dbProperties.getUrl()));
            }
            if (dbProperties instanceof HsqlInMemDbProperties) {
                inMemUrl.setText(CubaXmlUtil.unescape(dbProperties.getUrl()));
            } else if (dbProperties instanceof MssqlDbProperties) {
                // Setting this fires updateUserLayout, while the integrated-security dialog stays
                // silent because showDbmsWarning is false.
                integratedSecurityField.setSelected(((MssqlDbProperties) dbProperties).isIntegratedSecurity());
            }
        } finally {
            // Warnings are enabled in finally, so they become active even if loading throws.
            showDbmsWarning = true;
        }
    }

    /**
     * Builds a new DbProperties for the selected type and namespace, throwing if no type is
     * selected. The user name is trimmed; both passwords are copied verbatim from their char
     * arrays.
     */
    public DbProperties createDbProperties() {
        DbType dbType = Objects.requireNonNull(SSwingUtilKt.getSelectedItemTyped(typeCombo));
        boolean customMode = customModeField.isSelected();
        DbProperties dbProperties = DbProperties.create(dbType, projectInfo.getNamespace())
                .setSystemUser(oracleSystemUserField.getText())
                .setSystemPassword(String.valueOf(oracleSystemPasswordField.getPassword()));
        dbProperties.setUser(userField.getText().trim())
                .setPassword(String.valueOf(passwField.getPassword()));
        // URL source follows the same precedence as updateDbLayout. In custom mode the URL, host
        // and name are copied untrimmed; in prefix mode the URL is composed from the trimmed host,
        // name and params.
        if (dbType instanceof HsqlInMemoryType) {
            dbProperties.setUrl(inMemUrl.getText());
        } else if (dbType instanceof CustomDbType) {
            dbProperties.setUrl(customDbUrlField.getText().trim());
        } else if (!customMode) {
            dbProperties.setUrl(hostField.getText().trim(), nameField.getText().trim(), connectionParamsField.getText().trim());
        } else {
            dbProperties.setUrl(customUrlField.getText());
            dbProperties.setHost(customHostField.getText());
            dbProperties.setDatabaseName(customNameField.getText());
        }
        if (dbProperties instanceof MssqlDbProperties) {
            boolean integratedSecurity = integratedSecurityField.isSelected();
            ((MssqlDbProperties) dbProperties).setIntegratedSecurity(integratedSecurity);
            // With MSSQL integrated security, user and password are set to null whatever the
            // fields contain.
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
        // Host and name are checked unless the type shows only a URL (in-memory HSQL or a custom
        // database type). The first failing check wins, and its field receives focus of the message.
        DbType selectedDbType = SSwingUtilKt.getSelectedItemTyped(typeCombo);
        boolean urlOnly = selectedDbType instanceof HsqlInMemoryType || selectedDbType instanceof CustomDbType;
        String host = hostField.getText().trim();
        if (!urlOnly && StringUtils.isBlank(host)) {
            return new ValidationInfo(message("ProjectPropertiesPage.validation.empty"), hostField);
        }
        // Unlike the checks around it, this host pattern check is not guarded by urlOnly.
        if (selectedDbType instanceof HsqlType) {
            if (!HSQL_DB_HOST.matcher(host.trim()).matches()) {
                return new ValidationInfo(message("ProjectPropertiesPage.incorrectDbHost", host), hostField);
            }
        }
        if (!urlOnly && StringUtils.isBlank(nameField.getText())) {
            return new ValidationInfo(message("ProjectPropertiesPage.validation.empty"), nameField);
        }
        if (!urlOnly && !selectedDbType.getDbNamePattern().matcher(nameField.getText()).matches()) {
            return new ValidationInfo(selectedDbType.getInvalidDbNameMessage(), nameField);
        }

        // A blank user fails unless the type is Mssql2012Type with integrated security checked.
        // For example, Oracle with a blank user stops here, before the Oracle user pattern is
        // tried.
        if (StringUtils.isBlank(userField.getText())
                && (!(selectedDbType instanceof Mssql2012Type) || !integratedSecurityField.isSelected())) {
            return new ValidationInfo(message("ProjectPropertiesPage.validation.empty"), userField);
        }
        if (selectedDbType instanceof OracleType && !ORACLE_USER.matcher(userField.getText().trim()).matches()) {
            return new ValidationInfo(message("ProjectPropertiesPage.incorrectUserValue"), userField);
        }
        // Reached only after the user checks have passed, so a blank user is reported before a
        // blank custom URL.
        if ((selectedDbType instanceof CustomDbType)
                && StringUtil.isEmptyOrSpaces(customDbUrlField.getText())) {
            return new ValidationInfo(message("ProjectPropertiesPage.validation.empty"), customDbUrlField);
        }
        return null;
    }

    /**
     * Listeners are only ever added; this class offers no way to remove them.
     */
    public void addDbTypeListener(@NotNull Consumer<DbType> listener) {
        dbTypeListeners.add(listener);
    }

    /**
     * Reports true at once when no earlier properties exist, or when the URL mode, the MSSQL
     * integrated-security flag or the custom-database URL differs from them.
     */
    public boolean areDatabaseSettingsChanged() {
        if (previousDbProperties == null
                || previousDbProperties.isCustomUrl() != customModeField.isSelected()
                || (previousDbProperties instanceof MssqlDbProperties
                && integratedSecurityField.isSelected() !=
                ((MssqlDbProperties) previousDbProperties).isIntegratedSecurity())
                || previousDbProperties instanceof CustomDbProperties
                && !Objects.equals(previousDbProperties.getUrl(), customDbUrlField.getText().trim()))
            return true;

        // Host and name are read from whichever card is active, and both are trimmed. For example,
        // " localhost " against a stored "localhost" counts as unchanged.
        boolean customUrl = customModeField.isSelected();
        String host = customUrl ? customHostField.getText().trim() : hostField.getText().trim();
        String name = customUrl ? customNameField.getText().trim() : nameField.getText().trim();

        // The URL is compared only in custom mode and the params only in prefix mode. A null
        // stored host, name, params, user, password or system value never equals the field text,
        // so it counts as a change.
        return customUrl && !customUrlField.getText().trim().equals(previousDbProperties.getUrl())
                || !host.equals(previousDbProperties.getHost())
                || !name.equals(previousDbProperties.getDatabaseName())
                || !customUrl && !connectionParamsField.getText().trim().equals(previousDbProperties.getConnectionParams())
                || !userField.getText().trim().equals(previousDbProperties.getUser())
                || !new String(passwField.getPassword()).equals(previousDbProperties.getPassword())
                || !Objects.equals(SSwingUtilKt.getSelectedItemTyped(typeCombo), previousDbProperties.getType())
                || !oracleSystemUserField.getText().trim().equals(previousDbProperties.getSystemUser())
                || !new String(oracleSystemPasswordField.getPassword()).equals(previousDbProperties.getSystemPassword());
    }

    public String getDbName() {
        return nameField.getText().trim();
    }

    /**
     * Sets the name under the guard and rebuilds the in-memory URL, e.g. "demo" gives
     * "jdbc:hsqldb:mem:demo"; customNameField is left alone.
     */
    public void setDbName(String dbName) {
        doSystemDbNameChange(() -> nameField.setText(dbName));
        inMemUrl.setText("jdbc:hsqldb:mem:" + dbName);
    }

    /**
     * The Oracle system row is shown only for an Oracle type when the database still has to be
     * created, and it is pre-filled from a fresh OracleDbProperties; in every other case it is
     * removed.
     */
    public void setNeedToCreateDb(boolean needToCreateDb) {
        this.needToCreateDb = needToCreateDb;
        if (typeCombo.getSelectedItem() instanceof OracleType && needToCreateDb)
            addOracleSystemLayout(new OracleDbProperties());
        else
            removeOracleSystemLayout();
    }

    // A field stays editable only when its property's resolved value equals the raw one
    public void updateFieldsEditableState(RdbmsStore dataStore, Type dataStoreType, boolean dbPropertiesFromBuild) {

        // Only application data stores are checked against properties; any other type makes every
        // field editable.
        if (dataStoreType == Type.Application) {
            Module coreMainModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.CORE);
            // Returns without touching any field or the info icon when the core main module is
            // missing.
            if (coreMainModule == null) return;

            AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
            // Every property checked below is this prefix plus a suffix such as ".dbName", read
            // from the core main module both resolved and raw.
            String dsPrefix = getDataStorePropertyPrefix(dataStore, "cuba.dataSource");
            boolean isManaged;

            String dbNameProperty = dsPrefix + ".dbName";
            isManaged = Objects.equals(appPropertiesFacade.getProperty(coreMainModule, dbNameProperty, true),
                    appPropertiesFacade.getPropertyRaw(coreMainModule, dbNameProperty));
            nameField.setEditable(isManaged);
            customNameField.setEditable(isManaged);
            // From here on isManaged is inverted: true means at least one field has been locked.
            isManaged = !isManaged;

            String hostProperty = dsPrefix + ".host";
            String portProperty = dsPrefix + ".port";
            String hostResolvedValue = appPropertiesFacade.getProperty(coreMainModule, hostProperty, true);
            String hostValue = appPropertiesFacade.getPropertyRaw(coreMainModule, hostProperty);
            String portResolvedValue = appPropertiesFacade.getProperty(coreMainModule, portProperty, true);
            String portValue = appPropertiesFacade.getPropertyRaw(coreMainModule, portProperty);
            // Host fields stay editable only when both host and port resolve to their raw values;
            // a port mismatch alone locks the host fields.
            boolean isHostAndPortManaged = Objects.equals(hostResolvedValue, hostValue)
                    && Objects.equals(portResolvedValue, portValue);
            hostField.setEditable(isHostAndPortManaged);
            customHostField.setEditable(isHostAndPortManaged);
            isManaged = isManaged || !isHostAndPortManaged;

            String userProperty = dsPrefix + ".username";
            boolean isUserManaged = Objects.equals(appPropertiesFacade.getProperty(coreMainModule, userProperty, true),
                    appPropertiesFacade.getPropertyRaw(coreMainModule, userProperty));
            userField.setEditable(isUserManaged);
            isManaged = isManaged || !isUserManaged;

            String passwordProperty = dsPrefix + ".password";
            boolean isPasswordManaged = Objects.equals(appPropertiesFacade.getProperty(coreMainModule, passwordProperty, true),
                    appPropertiesFacade.getPropertyRaw(coreMainModule, passwordProperty));
            passwField.setEditable(isPasswordManaged);
            isManaged = isManaged || !isPasswordManaged;

            String jdbcUrlProperty = dsPrefix + ".jdbcUrl";
            boolean isUrlManaged = Objects.equals(appPropertiesFacade.getProperty(coreMainModule, jdbcUrlProperty, true),
                    appPropertiesFacade.getPropertyRaw(coreMainModule, jdbcUrlProperty));
            // The JDBC URL property controls whichever URL field the selected type uses.
            if (typeCombo.getSelectedItem() instanceof CustomDbType) {
                customDbUrlField.setEditable(isUrlManaged);
            } else {
                customUrlField.setEditable(isUrlManaged);
            }

            // The info icon is needed when any locked field was found.
            boolean needToShowInfo = isManaged || !isUrlManaged;

            // Oracle system credentials come from the build script, not from properties, and are
            // only checked when the values were read from the build.
            if (typeCombo.getSelectedItem() instanceof OracleType && dbPropertiesFromBuild) {
                GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
                if (buildGradle == null) return;

                // The main store uses the task "createDb"; any other store appends its name, so a
                // store named "reports" uses "createDb_reports".
                String setupDbTaskName = "createDb";
                if (!(dataStore instanceof MainDataStore)) {
                    setupDbTaskName = setupDbTaskName + "_" + dataStore.getName();
                }

                GrClosableBlock setupDbTask = ProjectParseHelper.getDbTaskClosableBlock(buildGradle, setupDbTaskName);
                // This early return, like the one for a missing build file, skips the infoLabel
                // update below, so the icon keeps its previous visibility.
                if (setupDbTask == null) return;

                // nullize turns an empty field into null, so a missing task parameter and an empty
                // field count as equal.
                boolean isSystemUserManaged = Objects.equals(getDbProperty("oracleSystemUser", setupDbTask),
                        StringUtil.nullize(oracleSystemUserField.getText()));
                oracleSystemUserField.setEditable(isSystemUserManaged);
                needToShowInfo = needToShowInfo || !isSystemUserManaged;

                boolean isSystemPasswordManaged = Objects.equals(getDbProperty("oracleSystemPassword", setupDbTask),
                        StringUtil.nullize(String.copyValueOf(oracleSystemPasswordField.getPassword())));
                oracleSystemPasswordField.setEditable(isSystemPasswordManaged);

                needToShowInfo = needToShowInfo || !isSystemPasswordManaged;
            }

            infoLabel.setVisible(needToShowInfo);
        } else {
            setFieldsEditable();
        }
    }

    /**
     * Unlocks every field this class can lock and hides the info icon.
     */
    public void setFieldsEditable() {
        nameField.setEditable(true);
        customNameField.setEditable(true);
        hostField.setEditable(true);
        customHostField.setEditable(true);
        userField.setEditable(true);
        passwField.setEditable(true);

        customUrlField.setEditable(true);
        customDbUrlField.setEditable(true);
        oracleSystemUserField.setEditable(true);
        oracleSystemPasswordField.setEditable(true);

        infoLabel.setVisible(false);
    }

    /**
     * Returns the named parameter's value from the task closure with its quotes removed, or null
     * when the closure does not set it.
     */
    private String getDbProperty(String name, GrClosableBlock createDbTask) {
        GrExpression methodCallClosureParamValue = ProjectParseHelper.getMethodCallClosureParamValue(createDbTask, name);
        if (methodCallClosureParamValue != null) {
            return removeQuotes(methodCallClosureParamValue.getText());
        }
        return null;
    }

    /**
     * Creates the info label, initially hidden. It must run before updateFieldsEditableState or
     * setFieldsEditable, and a second call replaces the label those methods update.
     */
    JPanel createInfoPanel() {
        JPanel infoPanel = new JPanel(new StudioMigLayout(new LC().fillY()));

        infoLabel = new JBLabel(AllIcons.General.Information);
        infoLabel.setToolTipText(message("ProjectPropertiesPage.fromEnvironmentVariables"));
        infoLabel.setVisible(false);
        infoPanel.add(infoLabel, new CC().growY());

        return infoPanel;
    }

    /**
     * Removing a component that is not a child does nothing, so this is harmless when the row is
     * absent; revalidate and repaint refresh the layout.
     */
    public void removeOracleSystemLayout() {
        mainPanel.remove(oracleSystemLayout);
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * skip() leaves the label column empty so the row lines up under the user fields. Adding it
     * again moves it rather than duplicating it, but this method does not revalidate the panel.
     */
    public void addOracleSystemLayout(DbProperties dbProperties) {
        mainPanel.add(oracleSystemLayout, new CC().skip().growX().width("100%"));
        oracleSystemUserField.setText(dbProperties.getSystemUser());
        oracleSystemPasswordField.setText(dbProperties.getSystemPassword());
    }
}
