/*
 * Builds and drives a Swing form for a database connection: the type combo, three alternative URL
 * editors shown as cards, the user and password rows and an Oracle system-account row. Call order
 * matters: the constructor builds the widgets, init(Project) binds the project and fills the type
 * list, setValues copies a DbProperties into the fields, and createDbProperties reads them back
 * into a new DbProperties. validate() and areDatabaseSettingsChanged() read the same fields, the
 * second comparing them with the main or additional stores of the project. Listeners keep the
 * visible card, the user row and the prefix and custom host and name fields in step as the user
 * edits.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.telsaria.studio.intellij.ui.pm.datastore.ResizingCardLayout;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextField;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.StudioRegex.HSQL_DB_HOST;
import static com.telsaria.studio.backend.StudioRegex.ORACLE_USER;
import static com.telsaria.studio.backend.msg.PmResourceBundle.message;
import static com.telsaria.studio.intellij.ui.SSwingUtilKt.getSelectedItemTyped;
import static com.telsaria.studio.intellij.ui.SSwingUtilKt.setSelectedItemTyped;
import static org.apache.commons.lang.StringUtils.isBlank;

public class DbComponents {

    /**
     * Card keys for dbLayout, used both when the cards are added in create() and when
     * updateDbLayout picks one, so the two places must use the same strings.
     */
    private static final String PREFIX = "prefix";
    private static final String CUSTOM = "custom";
    private static final String INMEM = "inmem";

    JPanel mainPanel;

    private JComboBox<DbType> typeCombo;
    JLabel urlPrefixLab;
    JTextField hostField;
    JTextField nameField;
    JTextField connectionParamsField;
    JTextField customUrlField;

    private JTextField customNameField;
    private JTextField customHostField;
    JCheckBox customModeField;

    JTextField userField;
    JPasswordField passwField;

    JPanel oracleSystemLayout;
    JTextField oracleSystemUserField;
    JPasswordField oracleSystemPasswordField;

    private JTextField inMemUrl;
    private JPanel dbLayout;
    JCheckBox showPasswordField;
    private JCheckBox showOraclePasswordField;

    Project project;
    StudioProject studioProject;
    DbDriversManager dbDriversManager;
    /**
     * Fixed in the constructor; it picks which types init offers and which stored properties
     * areDatabaseSettingsChanged compares against.
     */
    private boolean additionalDataStore;

    /**
     * Starts false and is set true only when setValues finishes, so the integrated security dialog
     * never appears before the form has been filled once or while it is being filled.
     */
    boolean showDbmsWarning;

    JCheckBox integratedSecurityField;
    private JLabel dbUserLab;
    private JPanel userLayout;

    /**
     * The widgets exist once this returns, but project-dependent state does not until init is
     * called.
     */
    public DbComponents(boolean additionalDataStore) {
        this.additionalDataStore = additionalDataStore;
        dbDriversManager = DbDriversManager.getInstance();
        create();
    }

    public void create() {
        // The hideMode setting controls how invisible children take space, which matters because
        // updateUserLayout hides the user label and row.
        mainPanel = new JBPanel(new StudioMigLayout(new LC().insets("0px").hideMode(2)));
        JBLabel typeLabel = new JBLabel(message("ProjectPropertiesPage.dbType"));
        mainPanel.add(typeLabel);
        typeCombo = new ComboBox<>();
        JButton testConnectionButton = new JButton(PmResourceBundle.message("ProjectPropertiesPage.connection"));
        testConnectionButton.addActionListener(new TestConnectionListener(this));
        // A Swing component has one parent, so adding the button to typePanel below moves it out
        // of mainPanel and it ends up beside the combo.
        mainPanel.add(testConnectionButton);

        JPanel typePanel = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        typePanel.add(typeCombo);
        typePanel.add(testConnectionButton);
        mainPanel.add(typePanel, new CC().wrap());

        JPanel urlLabelPanel = new JBPanel(new StudioMigLayout(new LC().insets("4px", "0px", "0px", "0px")));
        mainPanel.add(urlLabelPanel, new CC().alignY("top"));
        urlLabelPanel.add(new JBLabel(message("ProjectPropertiesPage.dbUrl")));

        JPanel urlPanel = new JBPanel(new StudioMigLayout(
                new LC()
                        .wrapAfter(1)
                        .insets("0px", "0px", "4px", "0px")
                        .hideMode(2)));
        mainPanel.add(urlPanel, new CC().wrap().growX().width("100%").alignY("top"));

        // All three URL editors are cards in one panel, so only one shows at a time and
        // updateDbLayout swaps them.
        dbLayout = new JBPanel(new ResizingCardLayout());
        JPanel prefixDbUrlLayout = getPrefixDbUrlLayout();
        JPanel customDbUrlLayout = getCustomDbUrlLayout();
        dbLayout.add(prefixDbUrlLayout, PREFIX);
        dbLayout.add(customDbUrlLayout, CUSTOM);
        dbLayout.add(getInMemDbUrlLayout(), INMEM);
        urlPanel.add(dbLayout, new CC().growX().width("100%"));

        customModeField = new JBCheckBox(message("ProjectPropertiesPage.customDbUrlMode"));
        customModeField.addItemListener(e -> updateDbLayout());
        urlPanel.add(customModeField);

        integratedSecurityField = new JBCheckBox(message("ProjectPropertiesPage.integratedSecurity"));
        integratedSecurityField.addItemListener(e -> updateUserLayout());
        // Both listeners run on every change of the checkbox, whether the user clicked it or
        // setValues set it.
        integratedSecurityField.addItemListener(e -> showIntegratedSecurityInstructionsIfNeeded());
        urlPanel.add(integratedSecurityField);

        dbUserLab = new JBLabel(message("ProjectPropertiesPage.dbUser"));
        mainPanel.add(dbUserLab);

        userLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        mainPanel.add(userLayout, new CC().wrap().growX().width("100%"));

        userField = new JBTextField();
        userLayout.add(userField, new CC().growX().width("100%"));

        JBLabel passwordLabel = new JBLabel(message("ProjectPropertiesPage.dbPassword"));
        userLayout.add(passwordLabel);
        passwField = new JBPasswordField();
        userLayout.add(passwField, new CC().growX().width("100%"));

        showPasswordField = new JBCheckBox("Show password");
        userLayout.add(showPasswordField, new CC().growX().width("20%"));

        oracleSystemLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        JBLabel oracleSystemUserLabel = new JBLabel(message("ProjectPropertiesPage.oracleSystemUser"));
        oracleSystemLayout.add(oracleSystemUserLabel);
        oracleSystemUserField = new JBTextField();
        oracleSystemLayout.add(oracleSystemUserField, new CC().growX().width("100%"));
        JBLabel oracleSystemPasswordLabel = new JBLabel(message("ProjectPropertiesPage.oracleSystemPassword"));
        oracleSystemLayout.add(oracleSystemPasswordLabel);
        oracleSystemPasswordField = new JBPasswordField();
        showOraclePasswordField = new JBCheckBox("Show password");
        oracleSystemLayout.add(oracleSystemPasswordField, new CC().growX().width("100%"));
        oracleSystemLayout.add(showOraclePasswordField, new CC().growX().width("20%"));

        // Each password field's masking character is read before any toggle and passed along with
        // its checkbox.
        char passwordEchoChar = passwField.getEchoChar();
        CubaUiUtil.addShowPasswordActionListener(passwField, showPasswordField, passwordEchoChar);
        char oracleEchoChar = oracleSystemPasswordField.getEchoChar();
        CubaUiUtil.addShowPasswordActionListener(oracleSystemPasswordField, showOraclePasswordField, oracleEchoChar);
    }

    private void showIntegratedSecurityInstructionsIfNeeded() {
        // Only a change that leaves the box checked shows the dialog, and setValues turns
        // showDbmsWarning off so loading saved settings does not show it.
        if (showDbmsWarning && integratedSecurityField.isSelected()) {
            // Deferring with invokeLater shows the modal dialog after the current item event has
            // finished being handled.
            SwingUtilities.invokeLater(() -> Messages.showInfoMessage(
                    message("ProjectPropertiesPage.integratedSecurityInstruction"),
                    message("ProjectPropertiesPage.integratedSecurity")));
        }
    }

    /**
     * The user label and row are hidden only for MSSQL_2012 with integrated security checked; for
     * any other type the checkbox leaves them shown.
     */
    final void updateUserLayout() {
        boolean hide = integratedSecurityField.isSelected()
                && getSelectedItemTyped(typeCombo) == DbType.MSSQL_2012;
        userLayout.setVisible(!hide);
        dbUserLab.setVisible(!hide);
        // When the row is shown with a blank user, "sa" is filled in; a non-blank user is never
        // overwritten.
        if (!hide && isBlank(userField.getText())) {
            userField.setText("sa");
        }
    }

    /**
     * The in-memory card wins over the custom-mode checkbox: for HSQL_INMEMORY the INMEM card
     * shows whatever customModeField says.
     */
    final void updateDbLayout() {
        boolean selected = customModeField.isSelected();
        boolean inMemDb = getSelectedItemTyped(typeCombo) == DbType.HSQL_INMEMORY;
        CardLayout layout = (CardLayout) dbLayout.getLayout();
        String layoutName = inMemDb ? INMEM : (selected ? CUSTOM : PREFIX);
        layout.show(dbLayout, layoutName);
        // On entering custom mode with an empty custom URL, the URL is prefilled from the trimmed
        // prefix host, name and params, built by DbProperties for the selected type. An existing
        // custom URL is kept as typed. This branch reads studioProject, which init sets.
        if (!inMemDb && selected && StringUtils.isBlank(customUrlField.getText())) {
            DbProperties properties = DbProperties.create(
                    Objects.requireNonNull(getSelectedItemTyped(typeCombo)), studioProject.getNamespace());
            properties.setUrl(trimToEmptyText(hostField), trimToEmptyText(nameField), trimToEmptyText(connectionParamsField));
            customUrlField.setText(properties.getUrl());
        }
    }

    @NotNull
    private JPanel getPrefixDbUrlLayout() {
        JPanel panel = new JBPanel<>(new StudioMigLayout(new LC()
                .wrapAfter(1)
                .insets("0px")));

        JPanel hostNamePanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        panel.add(hostNamePanel, new CC().growX().width("100%"));

        // The prefix label text is a starting value; this class never changes it afterwards.
        urlPrefixLab = new JBLabel("jdbc:hsqldb:hsql://");
        hostNamePanel.add(urlPrefixLab);
        hostField = new JBTextField();
        // An action listener on a text field fires on Enter, so the copy to the custom host field
        // happens only then, not on every keystroke.
        hostField.addActionListener(e -> customHostField.setText(trimToEmptyText(hostField)));
        hostNamePanel.add(hostField, new CC().growX().width("100%"));

        hostNamePanel.add(new JBLabel("/"));
        nameField = new JBTextField();
        nameField.addActionListener(e -> customNameField.setText(trimToEmptyText(nameField)));
        hostNamePanel.add(nameField, new CC().growX().width("100%"));

        JPanel paramsPanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        panel.add(paramsPanel, new CC().growX().width("100%"));
        paramsPanel.add(new JBLabel(message("ProjectPropertiesPage.dbConnectionParams")));
        connectionParamsField = new JBTextField();
        paramsPanel.add(connectionParamsField, new CC().growX().width("100%"));
        return panel;
    }

    @NotNull
    private JPanel getCustomDbUrlLayout() {
        JPanel panel = new JBPanel<>(new StudioMigLayout(new LC()
                .wrapAfter(1)
                .insets("0px")));

        customUrlField = new JBTextField();
        panel.add(customUrlField, new CC().growX().width("100%"));

        JPanel hostNamePanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        panel.add(hostNamePanel, new CC().growX().width("100%"));
        hostNamePanel.add(new JBLabel(message("ProjectPropertiesPage.host")));
        customHostField = new JBTextField();
        // Mirror of the prefix listeners: Enter in a custom field copies its text, untrimmed, back
        // into the matching prefix field.
        customHostField.addActionListener(e -> hostField.setText(customHostField.getText()));
        hostNamePanel.add(customHostField, new CC().growX().width("100%"));
        hostNamePanel.add(new JBLabel(message("ProjectPropertiesPage.name")));
        customNameField = new JBTextField();
        customNameField.addActionListener(e -> nameField.setText(customNameField.getText()));
        hostNamePanel.add(customNameField, new CC().growX().width("100%"));
        return panel;
    }

    @NotNull
    private JPanel getInMemDbUrlLayout() {
        JPanel panel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        // The in-memory URL is read-only; only setValues and setDbName change it.
        inMemUrl = new JBTextField("jdbc:hsqldb:mem:");
        inMemUrl.setEditable(false);
        panel.add(inMemUrl, new CC().growX().width("100%"));
        return panel;
    }

    public void init(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        // The listener is registered before the items are added; adding the first item to an empty
        // combo selects it, so the listener already fires here.
        typeCombo.addItemListener(new DbTypeChangeListener(this));

        List<DbType> dbTypes = CustomDbLoader.getInstance(project).allTypes(true, true);
        // Additional data stores swap plain HSQL for the in-memory variant, appended last; the
        // main store drops both the in-memory variant and REDSHIFT. The list from allTypes is
        // changed in place.
        if (additionalDataStore) {
            dbTypes.remove(DbType.HSQL);
            dbTypes.add(DbType.HSQL_INMEMORY);
        } else {
            dbTypes.remove(DbType.HSQL_INMEMORY);
            dbTypes.remove(DbType.REDSHIFT);
        }
        dbTypes.forEach(type -> typeCombo.addItem(type));
    }

    public void setValues(DbProperties properties) {
        // The try/finally restores showDbmsWarning even if copying a value throws.
        showDbmsWarning = false;
        try {
            // The type is selected first, so the type listener from init runs before the fields
            // below are filled.
            setSelectedItemTyped(typeCombo, properties.getType());
            hostField.setText(properties.getHost());
            // This rewrites the URL on the caller's object, not just on the form.
            properties.setUrl(CubaXmlUtil.unescape(properties.getUrl()));
            nameField.setText(properties.getDatabaseName());
            connectionParamsField.setText(properties.getConnectionParams());
            userField.setText(CubaXmlUtil.unescape(properties.getUser()));
            passwField.setText(CubaXmlUtil.unescape(properties.getPassword()));

            oracleSystemUserField.setText(CubaXmlUtil.unescape(properties.getSystemUser()));
            oracleSystemPasswordField.setText(CubaXmlUtil.unescape(properties.getSystemPassword()));

            // Checking this box can fire updateDbLayout while customUrlField is still empty, which
            // prefills it from the host, name and params set above. For a custom URL the next
            // lines overwrite that prefill with the stored URL; otherwise the prefill stays.
            customModeField.setSelected(properties.isCustomUrl());
            customHostField.setText(CubaXmlUtil.unescape(properties.getHost()));
            customNameField.setText(CubaXmlUtil.unescape(properties.getDatabaseName()));
            if (properties.isCustomUrl()) {
                customUrlField.setText(CubaXmlUtil.unescape(properties.getUrl()));
            }
            if (properties instanceof HsqlInMemDbProperties) {
                inMemUrl.setText(CubaXmlUtil.unescape(properties.getUrl()));
            }
            if (properties instanceof MssqlDbProperties) {
                integratedSecurityField.setSelected(((MssqlDbProperties) properties).isIntegratedSecurity());
            }
        } finally {
            showDbmsWarning = true;
        }
    }

    public DbProperties createDbProperties() {
        // Throws if no type is selected, which cannot happen once init has added at least one
        // type.
        DbType type = Objects.requireNonNull(getSelectedItemTyped(typeCombo));
        boolean selected = customModeField.isSelected();
        // The user is trimmed but the system user is not, and both passwords keep their characters
        // exactly as typed.
        DbProperties properties = DbProperties.create(type, studioProject.getNamespace())
                .setUser(trimToEmptyText(userField))
                .setPassword(String.valueOf(passwField.getPassword()))
                .setSystemUser(oracleSystemUserField.getText())
                .setSystemPassword(String.valueOf(oracleSystemPasswordField.getPassword()));

        // The URL source follows the same priority as updateDbLayout: in-memory first, then custom
        // mode, then the prefix fields. Custom-mode values are taken untrimmed.
        if (type == DbType.HSQL_INMEMORY) {
            properties.setUrl(inMemUrl.getText());
        } else if (selected) {
            properties.setUrl(customUrlField.getText());
            properties.setHost(customHostField.getText());
            properties.setDatabaseName(customNameField.getText());
        } else {
            properties.setUrl(trimToEmptyText(hostField), trimToEmptyText(nameField), trimToEmptyText(connectionParamsField));
        }
        if (properties instanceof MssqlDbProperties) {
            boolean integrated = integratedSecurityField.isSelected();
            ((MssqlDbProperties) properties).setIntegratedSecurity(integrated);
            // With integrated security the user and password are nulled even if the hidden fields
            // still hold text.
            if (integrated) {
                properties.setUser(null);
                properties.setPassword(null);
            }
        }
        return properties;
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Checks run in order and the first failure is returned with the field to highlight; null
     * means every check passed. The host check reads the prefix host field whichever card is
     * showing.
     */
    public ValidationInfo validate() {
        String host = trimToEmptyText(hostField);
        if (StringUtils.isBlank(host)) {
            return new ValidationInfo(message("ProjectPropertiesPage.validation.empty"), hostField);
        }
        DbType selectedItemTyped = getSelectedItemTyped(typeCombo);
        // For plain HSQL the trimmed host must match HSQL_DB_HOST; for example a blank host never
        // reaches this line because the check above already returned.
        if (selectedItemTyped == DbType.HSQL && !HSQL_DB_HOST.matcher(host.trim()).matches()) {
            return new ValidationInfo(PmResourceBundle.message("ProjectPropertiesPage.incorrectDbHost", host), hostField);
        }
        if (StringUtils.isBlank(nameField.getText())) {
            return new ValidationInfo(message("ProjectPropertiesPage.validation.empty"), nameField);
        }
        // A blank user is allowed only for MSSQL_2012 with integrated security, the same case in
        // which updateUserLayout hides the user row.
        if (StringUtils.isBlank(userField.getText())
                && !(selectedItemTyped == DbType.MSSQL_2012 && integratedSecurityField.isSelected())) {
            return new ValidationInfo(message("ProjectPropertiesPage.validation.empty"), userField);
        }
        if (selectedItemTyped == DbType.ORACLE) {
            if (!ORACLE_USER.matcher(trimToEmptyText(userField)).matches()) {
                return new ValidationInfo(message("ProjectPropertiesPage.incorrectUserValue"), userField);
            }
        }
        return null;
    }

    /**
     * Returns true when no stored DbProperties matches the form on every monitored property. For
     * an additional store, a match with any relational store counts as unchanged, and with no
     * relational stores the result is always true.
     */
    public boolean areDatabaseSettingsChanged() {
        StreamEx<DbProperties> dbPropertiesStream;
        if (additionalDataStore) {
            dbPropertiesStream = StreamEx.of(studioProject.getDataStores())
                    .select(RdbmsStore.class)
                    .map(RdbmsStore::getDbProperties);
        } else {
            dbPropertiesStream = StreamEx.of(studioProject.getMainDbProperties());
        }
        // Each pair holds a getter and the form value it must equal under Objects.equals, so a
        // stored null never equals an empty trimmed field.
        List<Pair<Function<DbProperties, ?>, Object>> monitoredProps = new ArrayList<>(Arrays.asList(
                new Pair<>(DbProperties::getUser, trimToEmptyText(userField)),
                new Pair<>(DbProperties::getPassword, String.valueOf(passwField.getPassword())),
                new Pair<>(DbProperties::getType, typeCombo.getSelectedItem()),
                new Pair<>(DbProperties::getSystemUser, trimToEmptyText(oracleSystemUserField)),
                new Pair<>(DbProperties::getSystemPassword, trimToEmptyText(oracleSystemPasswordField)),
                // non-MSSQL properties have no integrated security flag, so they always match the checkbox
                new Pair<>(dbProperties -> {
                    if (dbProperties instanceof MssqlDbProperties) {
                        return ((MssqlDbProperties) dbProperties).isIntegratedSecurity();
                    } else {
                        return integratedSecurityField.isSelected();
                    }
                }, integratedSecurityField.isSelected())
        ));
        // Custom mode compares the custom URL, host and name; prefix mode compares the prefix
        // host, name and params, so the fields of the hidden editor never count.
        if (customModeField.isSelected()) {
            monitoredProps.add(new Pair<>(DbProperties::getUrl, trimToEmptyText(customUrlField)));
            monitoredProps.add(new Pair<>(DbProperties::getHost, trimToEmptyText(customHostField)));
            monitoredProps.add(new Pair<>(DbProperties::getDatabaseName, trimToEmptyText(customNameField)));
        } else {
            monitoredProps.add(new Pair<>(DbProperties::getHost, trimToEmptyText(hostField)));
            monitoredProps.add(new Pair<>(DbProperties::getDatabaseName, trimToEmptyText(nameField)));
            monitoredProps.add(new Pair<>(DbProperties::getConnectionParams, trimToEmptyText(connectionParamsField)));
        }
        return dbPropertiesStream
                .noneMatch(dbProperties ->
                        StreamEx.of(monitoredProps)
                                .allMatch(pair -> Objects.equals(pair.first.apply(dbProperties), pair.second)));
    }

    /**
     * Returns the trimmed prefix database name; an empty field gives "" rather than null.
     */
    public String getDbName() {
        return trimToEmptyText(nameField);
    }

    /**
     * Sets the prefix name and rebuilds the in-memory URL, for example "demo" gives
     * "jdbc:hsqldb:mem:demo"; customNameField is left unchanged.
     */
    public void setDbName(String dbName) {
        nameField.setText(dbName);
        inMemUrl.setText("jdbc:hsqldb:mem:" + dbName);
    }

    /**
     * Trims the text and turns a null from getText into "", so callers never see null.
     */
    private String trimToEmptyText(JTextComponent component) {
        return StringUtils.trimToEmpty(component.getText());
    }
}
