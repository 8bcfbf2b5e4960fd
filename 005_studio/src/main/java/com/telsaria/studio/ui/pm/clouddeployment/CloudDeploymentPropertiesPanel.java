/*
 * Lets the user configure deploying a project to a cloud hosting provider and turn that
 * configuration into the project's Jelastic and WarBuild model objects. The constructor only
 * guarantees that the project holds default settings. The first activate() call builds the Vaadin
 * form with createComponents() and then fills it from the project with initComponents(). Field
 * listeners keep the host, provider, environment and context fields consistent with each other and
 * query jelasticIntegration for contexts and connection checks. The caller then uses validate(),
 * isModified() and commit(), which all read the form back through generateJelastic(). commit()
 * writes the result into the project and saves it.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.common.JelasticIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.backend.exceptions.JelasticException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuild;
import com.telsaria.studio.common.model.jelastic.Jelastic;
import com.telsaria.studio.common.model.jelastic.JelasticHoster;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PopupTextField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.ClassResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

public class CloudDeploymentPropertiesPanel extends StudioPanel implements DeploymentDesignPanel {

    private static final String REQUIRED_ERROR_KEY = "CloudDeploymentPropertiesPage.requiredError";

    public static final String SINGLE_WAR_WEB_XML_NAME = "single-war-web.xml";

    public static final String SINGLE_WAR_WEB_XML_PATH = "modules/web/web/WEB-INF/" + SINGLE_WAR_WEB_XML_NAME;

    public static final String WIDTH = "100%";


    public App app;
    Messages msg;
    private Project project;
    EventEngine eventEngine;
    private final JelasticIntegration jelasticIntegration;
    private final RegisteredProjectsLoader projectsLoader;

    private ComboBox providerCombo;
    private TextField emailField;
    private PasswordField passwordField;
    private PickerField customHostField;
    PickerField environmentField;
    private PopupTextField contextField;

    /**
     * Localized caption of the provider entry meaning "enter a host yourself"; it is added to
     * providerCombo as a plain String item and recognised by equals() in the combo listener.
     */
    private String customValue;

    /**
     * Cache filled on the first getHosters() call, so the provider list and findHostByUrl() share
     * one fetched list.
     */
    private List<JelasticHoster> hosters = null;

    private TextField appHomeField;
    private AppPropertiesLayout propertiesLayout;

    private CheckBox includeJdbcDriverCheck;
    private CheckBox includeContextXmlCheck;

    /**
     * Snapshot taken by generateJelastic() after loading and after each commit; isModified()
     * compares the current form against it, and null means no saved cloud configuration.
     */
    private Jelastic initialJelastic;
    private WebContextLayout webContextLayout;
    private FormLayout formLayout;
    private CheckBox cloudDeployField;
    /**
     * True only while initComponents() fills fields, so value listeners skip the context lookup
     * and the database-type dialog for values that come from the saved project.
     */
    private boolean activating;
    private CoreContextLayout coreContextLayout;
    private AstGenerator astGenerator;

    /**
     * Makes activate() build and fill the form just once, however often the panel is shown.
     */
    private boolean firstActivating = true;

    public CloudDeploymentPropertiesPanel(App app, Messages msg, Project project,
                               EventEngine eventEngine, JelasticIntegration jelasticIntegration,
                               RegisteredProjectsLoader projectsLoader, AstGenerator astGenerator) {
        this.app = app;
        this.msg = msg;
        this.project = project;
        this.eventEngine = eventEngine;
        this.jelasticIntegration = jelasticIntegration;
        this.projectsLoader = projectsLoader;
        this.customValue = msg.get("CloudDeploymentPropertiesPage.customValue");
        this.astGenerator = astGenerator;
        // Runs before any component exists, so that createComponents() can read the project's
        // Jelastic login without a null check.
        setupDefaults();
        setSizeFull();
    }

    /**
     * Loads the hoster list lazily on the first call and returns the cached list afterwards.
     */
    public List<JelasticHoster> getHosters() {
        if (hosters == null)
            hosters = jelasticIntegration.getHosters();
        return hosters;
    }

    /**
     * Only fills in defaults when the project has no cloud configuration at all; an existing
     * configuration is left untouched. A new WarBuild gets app home "..", a properties literal and
     * all three include flags set to true.
     */
    private void setupDefaults() {
        Jelastic jelastic = project.getJelastic();
        if (jelastic == null) {
            jelastic = new Jelastic();
            project.setJelastic(jelastic);
            WarBuild warBuild = jelastic.getWarBuild();
            if (warBuild == null) {
                warBuild = new WarBuild();
                warBuild.setAppHome("..");
                warBuild.setAppProperties("['cuba.automaticDatabaseUpdate' : true,\n"
                                        + "'cuba.logDir' : '${catalina.base}/logs']");
            }

            warBuild.setIncludeJdbcDriver(true);
            warBuild.setIncludeContextXml(true);
            warBuild.setHsqlInProcess(true);

            jelastic.setWarBuild(warBuild);
        }
    }

    /**
     * Builds every widget and wires the listeners between them; it must run before
     * initComponents(), which sets values on these fields.
     */
    private void createComponents() {
        VerticalLayout panelContent = new VerticalLayout();
        panelContent.setWidth(580, Sizeable.Unit.PIXELS);

        panelContent.setMargin(new MarginInfo(true, false, false, true));
        setContent(panelContent);

        cloudDeployField = new CheckBox(msg.get("CloudDeploymentPropertiesPage.configureCloudDeployment"));
        cloudDeployField.addValueChangeListener(event -> {
            boolean include = (Boolean) event.getProperty().getValue();
            DbType dbType = project.getMainDbProperties().getType();
            // Turning the option on is refused for database types other than HSQL and POSTGRES: an
            // info dialog is shown and the box is reset. The check is skipped while activating, so
            // loading a saved setting never shows the dialog.
            if (!activating && include
                    && !DbType.HSQL.equals(dbType)
                    && !DbType.POSTGRES.equals(dbType)) {
                app.showOptionsDialog(
                        msg.get("ProjectNavigatorContent.cloudInfoDialog.title"),
                        String.format(
                                msg.get("ProjectNavigatorContent.cloudInfoDialog.msg"),
                                dbType),
                        new String[]{
                                msg.get(Messages.Common.OK)
                        }, null);


                // This re-fires the listener with false, which reaches enabledForm(false) and
                // disables the form again.
                cloudDeployField.setValue(false);
                return;
            }

            enabledForm(include);


        });
        panelContent.addComponent(cloudDeployField);

        // The registration frame is only offered when no login is stored yet.
        Jelastic jelastic = project.getJelastic();
        if (StringUtils.isBlank(jelastic.getLogin())) {
            createJelasticRegistrationFrame(panelContent);
        }

        formLayout = new FormLayout();
        formLayout.setWidth(550, Sizeable.Unit.PIXELS);
        formLayout.setSpacing(true);


        Label accountLab = new Label();
        accountLab.setCaption(msg.get("CloudDeploymentPropertiesPage.account"));
        formLayout.addComponent(accountLab);

        emailField = createAbstractTextField(TextField.class, "CloudDeploymentPropertiesPage.email", true);
        emailField.addValueChangeListener(event -> updateContextPopup(true));
        formLayout.addComponent(emailField);

        passwordField = createAbstractTextField(PasswordField.class, "CloudDeploymentPropertiesPage.password", true);
        passwordField.addValueChangeListener(event -> updateContextPopup(true));
        formLayout.addComponent(passwordField);

        initProvidersComboBox();
        formLayout.addComponent(providerCombo);

        // Host field in which the provider's widget key or a custom host is shown; its text is
        // editable only when the custom provider entry is chosen.
        customHostField = new PickerField();

        customHostField.setCaption(msg.get("CloudDeploymentPropertiesPage.customHost"));
        customHostField.setImmediate(true);
        customHostField.setRequired(true);
        setRequiredError(customHostField, msg.get("CloudDeploymentPropertiesPage.customHost"), true);
        customHostField.setWidth(WIDTH);
        customHostField.setNullRepresentation("");
        customHostField.addValueChangeListener(event -> updateContextPopup(true));

        AbstractPickerField.Action goToJelasticAdminAction = new AbstractPickerField.Action("goToJelasticAdmin") {

            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                String currentValue = pickerField.getValue();
                if (StringUtils.isBlank(currentValue)) {
                    return;
                }

                Page page = app.getPage();
                if (page == null) {
                    return;
                }

                currentValue = StringUtils.startsWith(currentValue, "http") ? currentValue : "http://" + currentValue;
                page.open(currentValue, "_blank");
            }
        };
        goToJelasticAdminAction.setIcon(FontAwesome.ARROW_RIGHT);
        goToJelasticAdminAction.setDescription(msg.get("CloudDeploymentPropertiesPage.goToJelasticAdmin"));
        customHostField.addAction(goToJelasticAdminAction);

        formLayout.addComponent(customHostField);

        Button testConnectionButton = createTestConnectionButton();
        formLayout.addComponent(testConnectionButton);

        // Starts read-only with no required error; the provider combo listener switches both when
        // the custom entry is picked.
        customHostField.setEnabledTextField(false);
        customHostField.setRequiredError(null);
        customHostField.addValueChangeListener(event -> {
            String value = customHostField.getValue();
            if (StringUtils.isNotBlank(value)) {
                String host = getHost(value);
                if (value.equals(host)) {
                    testConnectionButton.setEnabled(true);
                } else {
                    customHostField.setValue(host);
                }
            } else {
                testConnectionButton.setEnabled(false);
            }
        });

        // Choosing the custom entry unlocks the host text and makes it required. Choosing a hoster
        // writes its widget key into the host field, which also triggers the host normalisation
        // and the context lookup, and locks the field again.
        providerCombo.addValueChangeListener(event -> {
            Object value = event.getProperty().getValue();
            if ((value instanceof String) && customValue.equals(value)) {
                customHostField.setEnabledTextField(true);
                customHostField.setRequiredError(
                        msg.format("fieldRequiredMsg",
                                customHostField.getCaption()));
            } else if (value instanceof JelasticHoster) {
                JelasticHoster hoster = (JelasticHoster) value;
                customHostField.setValue(hoster.getWidgetKey());
                customHostField.setEnabledTextField(false);
                customHostField.setRequiredError(null);
            }
        });

        formLayout.addComponent(createEnvironmentLayout());

        contextField = new PopupTextField();
        contextField.setCaption(msg.get("CloudDeploymentPropertiesPage.context"));
        contextField.setWidth(WIDTH);
        contextField.setNullRepresentation("");
        formLayout.addComponent(contextField);

        Label warBuildingLab = new Label();
        warBuildingLab.setCaption(msg.get("CloudDeploymentPropertiesPage.warBuilding"));
        formLayout.addComponent(warBuildingLab);

        appHomeField = createAbstractTextField(TextField.class, "CloudDeploymentPropertiesPage.appHome", true);
        formLayout.addComponent(appHomeField);

        webContextLayout = new WebContextLayout(msg, app, project);
        formLayout.addComponent(webContextLayout);

        propertiesLayout = new AppPropertiesLayout(msg, astGenerator);
        propertiesLayout.addStyleName("app-properties-field");
        formLayout.addComponent(propertiesLayout);

        // The JDBC driver and context.xml options exist only for non-HSQL databases. For HSQL,
        // generateJelastic() forces these settings instead, so later code must check isHsql()
        // before touching these fields.
        if (!isHsql()) {
            includeJdbcDriverCheck = createCheckBox("CloudDeploymentPropertiesPage.includeJdbcDriver", false);
            formLayout.addComponent(includeJdbcDriverCheck);

            includeContextXmlCheck = createCheckBox("CloudDeploymentPropertiesPage.includeContextXml", false);
            formLayout.addComponent(includeContextXmlCheck);

            coreContextLayout = new CoreContextLayout(msg, app, project, CoreContextLayout.Type.JELASTIC);
            formLayout.addComponent(coreContextLayout);

            // The core context editor follows the include-context.xml box.
            includeContextXmlCheck.addValueChangeListener(event -> {
                Boolean currValue = includeContextXmlCheck.getValue();
                coreContextLayout.setEnabled(currValue);
            });
        }
        panelContent.addComponent(formLayout);
        panelContent.setExpandRatio(formLayout, 1);
    }

    /**
     * Enables or disables the whole form and applies required errors when enabling. The core
     * context layout additionally needs the include-context.xml box ticked, and it is null for
     * HSQL projects.
     */
    private void enabledForm(boolean include) {
        formLayout.setEnabled(include);
        if (coreContextLayout != null)
            coreContextLayout.setEnabled(include && BooleanUtils.isTrue(includeContextXmlCheck.getValue()));
        webContextLayout.setEnabled(include);
        propertiesLayout.setEnabled(include);
        setRequiredError(providerCombo, msg.get("CloudDeploymentPropertiesPage.provider"), include);
        setRequiredError(environmentField, msg.get("CloudDeploymentPropertiesPage.environment"), include);
        webContextLayout.setRequired(include);
        webContextLayout
                .setRequiredError(
                        msg.format("fieldRequiredMsg", msg.get("CloudDeploymentPropertiesPage.webXml"))
                );
        setRequiredError(appHomeField, msg.get("CloudDeploymentPropertiesPage.appHome"), include);
    }

    /**
     * Shows a registration page bundled as a classpath HTML resource in a fixed 220-pixel-high
     * frame above the form.
     */
    private void createJelasticRegistrationFrame(VerticalLayout panelContent) {
        ClassResource source = new ClassResource("/com/telsaria/studio/ui/pm/clouddeployment/jelastic-registration-frame.html");
        BrowserFrame jelasticRegistrationFrame = new BrowserFrame(null, source);
        jelasticRegistrationFrame.setStyleName("jelastic-registration-frame");
        jelasticRegistrationFrame.setWidth(WIDTH);
        jelasticRegistrationFrame.setHeight("220px");

        panelContent.addComponent(jelasticRegistrationFrame);
    }

    /**
     * Extracts the host part of a URL-like string without parsing it as a URI. Scanning starts
     * after the first "//", or at index 0 when there is none, and stops at the next "/" or at a
     * ":" that comes before it. For example "h:8080" gives "h", and blank input gives "".
     */
    private String getHost(String url) {
        if (StringUtils.isBlank(url))
            return "";
        int doubleslash = url.indexOf("//");
        if (doubleslash == -1)
            doubleslash = 0;
        else
            doubleslash += 2;
        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();
        int port = url.indexOf(':', doubleslash);
        // The port > 0 test ignores a colon at index 0, so a value starting with ":" is cut only
        // at a slash.
        end = (port > 0 && port < end) ? port : end;
        return url.substring(doubleslash, end);
    }

    /**
     * The combo does not allow a null selection, and its items mix two types: one String for the
     * custom entry followed by JelasticHoster objects. Listeners and generateJelastic() tell the
     * two apart with instanceof.
     */
    private void initProvidersComboBox() {
        providerCombo = new ComboBox();
        providerCombo.setImmediate(true);
        String caption = msg.get("CloudDeploymentPropertiesPage.provider");
        providerCombo.setCaption(caption);
        providerCombo.setRequired(true);
        providerCombo.setRequiredError(
                msg.format("fieldRequiredMsg", caption)
        );
        providerCombo.setWidth(WIDTH);
        providerCombo.setImmediate(true);
        providerCombo.setNullSelectionAllowed(false);
        providerCombo.setFilteringMode(FilteringMode.STARTSWITH);

        // The custom entry is added first, so it is listed before every fetched hoster.
        providerCombo.addItem(customValue);

        for (JelasticHoster hoster : getHosters()) {
            providerCombo.addItem(hoster);
        }
    }


    /**
     * Starts disabled; the host field listener enables it once a bare host is present. A click
     * tests the current email, password and host, and a JelasticException becomes a failure
     * notification that carries its message.
     */
    private Button createTestConnectionButton() {
        Button testButton = new StudioButton(msg.get("CloudDeploymentPropertiesPage.testConnection"));
        testButton.setEnabled(false);
        testButton.addClickListener((Button.ClickListener) event -> {
            try {
                jelasticIntegration.testConnection(emailField.getValue(),
                        passwordField.getValue(),
                        customHostField.getValue());
                app.showWrapNotification(msg.get("CloudDeploymentPropertiesPage.connectionSuccessful"));
            } catch (JelasticException e) {
                app.showWrapNotification(msg.get("CloudDeploymentPropertiesPage.connectionFailed"), e.getMessage());
            }
        });
        return testButton;
    }


    /**
     * Builds the environment picker together with its Check button. The picker's action is given
     * this panel so it can work with the panel's fields.
     */
    private Layout createEnvironmentLayout() {
        final HorizontalLayout environmentLayout = new HorizontalLayout();
        environmentLayout.setWidth(WIDTH);
        String caption = msg.get("CloudDeploymentPropertiesPage.environment");
        environmentLayout.setCaption(caption);
        environmentLayout.setSpacing(true);

        environmentField = new PickerField();

        final Button checkButton = new StudioButton(msg.get("CloudDeploymentPropertiesPage.check"));

        AbstractPickerField.Action showEnvironmentsAction = new EnvironmentsAction(this, "showEnvironments");
        showEnvironmentsAction.setIcon(FontAwesome.ELLIPSIS_H);
        environmentField.addAction(showEnvironmentsAction);

        environmentField.setImmediate(true);
        environmentField.setNullRepresentation("");
        environmentField.setRequired(true);
        environmentField.setRequiredError(
                msg.format("fieldRequiredMsg", caption)
        );
        environmentField.setWidth(WIDTH);
        // Any environment change refreshes the context popup, and the Check button is enabled only
        // for a non-null, non-empty value.
        environmentField.addValueChangeListener(event -> {
            updateContextPopup(true);

            checkButton.setEnabled(
                    event.getProperty().getValue() != null
                            && !event.getProperty().getValue().equals(""));
        });

        environmentLayout.addComponent(environmentField);
        environmentLayout.setExpandRatio(environmentField, 1);

        // Sets the initial enabled state because the listener above only reacts to later changes.
        checkButton.setEnabled(!StringUtils.isEmpty(environmentField.getValue()));
        checkButton.addClickListener((Button.ClickListener) event -> {
            try {
                // Account fields must pass validation before the environment check runs. A failure
                // arrives as InvalidValueException and is shown with its message or a generic
                // validation text.
                validateAccountFields();
                jelasticIntegration.checkEnvironment(
                        emailField.getValue(),
                        passwordField.getValue(),
                        environmentField.getValue(),
                        customHostField.getValue(),
                        project.getMainDbProperties().getType());
                app.showWrapNotification(msg.get("CloudDeploymentPropertiesPage.compatibleEnvironment"));
            } catch (JelasticException e) {
                app.showWrapNotification(e.getMessage());
            } catch (Validator.InvalidValueException e) {
                String message = StringUtils.isNotEmpty(e.getMessage())
                        ? e.getMessage() : msg.get("CloudDeploymentPropertiesPage.validation.error");
                app.showWrapNotification(message);
            }
        });

        environmentLayout.addComponent(checkButton);

        return environmentLayout;
    }


    /**
     * Throws Validator.InvalidValueException for the first account field that fails. Callers catch
     * it and turn it into a notification.
     */
    void validateAccountFields() {
        emailField.validate();
        passwordField.validate();
        providerCombo.validate();
        customHostField.validate();
    }

    /**
     * Reads the current form into a new Jelastic without touching the project. Blank text values
     * become null, so an empty form and a model with missing values compare as equal in
     * isModified().
     */
    Jelastic generateJelastic() {
        Jelastic jelastic = new Jelastic();
        jelastic.setLogin(StringUtils.defaultIfBlank(emailField.getValue(), null));
        jelastic.setPassword(StringUtils.defaultIfBlank(passwordField.getValue(), null));
        Object hoster = providerCombo.getValue();
        // Only a real hoster is stored; when the custom entry is selected the hoster stays null
        // and only the API host identifies the provider.
        jelastic.setHoster(hoster instanceof JelasticHoster ? (JelasticHoster) hoster : null);
        jelastic.setApi(StringUtils.defaultIfBlank(customHostField.getValue(), null));
        jelastic.setEnvironment(StringUtils.defaultIfBlank(environmentField.getValue(), null));
        jelastic.setContext(StringUtils.defaultIfBlank(contextField.getValue(), null));

        WarBuild warBuild = new WarBuild();
        warBuild.setAppHome(StringUtils.defaultIfBlank(appHomeField.getValue(), null));
        warBuild.setWebXml(StringUtils.defaultIfBlank(webContextLayout.getValue(), null));

        // For HSQL the database runs in process, so the driver and context.xml are always included
        // and no core context is kept; the check boxes do not exist in this case.
        if (isHsql()) {
            warBuild.setHsqlInProcess(true);
            warBuild.setIncludeJdbcDriver(true);
            warBuild.setIncludeContextXml(true);
            warBuild.setCoreContextXml(null);
        } else {
            warBuild.setIncludeJdbcDriver(includeJdbcDriverCheck.getValue());
            warBuild.setIncludeContextXml(includeContextXmlCheck.getValue());
            warBuild.setCoreContextXml(StringUtils.defaultIfBlank(coreContextLayout.getValue(), null));
        }
        warBuild.setAppProperties(propertiesLayout.getValue());
        jelastic.setWarBuild(warBuild);
        return jelastic;
    }

    private boolean isHsql() {
        return DbType.HSQL.equals(project.getMainDbProperties().getType());
    }

    /**
     * Safe to call repeatedly: only the first call creates and fills the components.
     */
    public void activate() {
        if (firstActivating) {
            this.createComponents();
            this.initComponents();
            firstActivating = false;
        }
    }

    /**
     * Fills the form from the project inside the activating guard. The finally block clears the
     * flag even if a setter throws, so later edits are handled by the listeners again.
     */
    private void initComponents() {
        activating = true;
        try {
            Jelastic jelastic = project.getJelastic();
            // Without a stored login the configuration counts as off; only app home and properties
            // are restored, so the defaults from setupDefaults() show up when the user enables it
            // later.
            if (jelastic == null || StringUtils.isBlank(jelastic.getLogin())) {
                if (jelastic != null && jelastic.getWarBuild() != null) {
                    appHomeField.setValue(jelastic.getWarBuild().getAppHome());
                    propertiesLayout.setValue(jelastic.getWarBuild().getAppProperties());
                }


                cloudDeployField.setValue(false);
                enabledForm(false);
                return;
            }

            cloudDeployField.setValue(true);

            emailField.setValue(jelastic.getLogin());
            passwordField.setValue(jelastic.getPassword());
            // Setting the hoster fires the combo listener, which fills the host field with the
            // hoster's widget key.
            providerCombo.setValue(jelastic.getHoster());
            JelasticHoster hoster = jelastic.getHoster();
            String hostUrl = jelastic.getApi();

            // A configuration saved with a custom host has no hoster. If its API value matches a
            // known hoster's widget key, that hoster is selected; otherwise the custom entry is
            // chosen and the stored host is written into the field.
            if (hoster == null && StringUtils.isNotEmpty(hostUrl)) {
                hoster = findHostByUrl(hostUrl);
                if (hoster != null) {
                    providerCombo.setValue(hoster);
                } else {
                    providerCombo.setValue(customValue);
                    customHostField.setValue(hostUrl);
                }
            }

            environmentField.setValue(jelastic.getEnvironment());
            contextField.setValue(jelastic.getContext());
            // Listener calls were skipped while the fields were being filled, so the context popup
            // is refreshed once here with the guard bypassed.
            updateContextPopup(false);
            WarBuild warBuild = jelastic.getWarBuild();
            appHomeField.setValue(warBuild.getAppHome());
            webContextLayout.setValue(warBuild.getWebXml());

            if (!isHsql()) {
                includeJdbcDriverCheck.setValue(BooleanUtils.toBooleanDefaultIfNull(
                        warBuild.isIncludeJdbcDriver(), WarBuild.DEFAULT_INCLUDE_JDBC_DRIVER));
                includeContextXmlCheck.setValue(BooleanUtils.toBooleanDefaultIfNull(
                        warBuild.isIncludeContextXml(), WarBuild.DEFAULT_INCLUDE_CONTEXT_XML));
                coreContextLayout.setValue(warBuild.getCoreContextXml());
            }

            propertiesLayout.setValue(warBuild.getAppProperties());

            // Taken after every field is set, so a freshly loaded panel reports isModified() as
            // false as long as Jelastic.equals matches the loaded model.
            initialJelastic = generateJelastic();
        } finally {
            activating = false;
        }

    }

    /**
     * Refreshes the context drop-down from the provider. The checkActivating flag lets
     * initComponents() call it while activating is still set, whereas listeners pass true and are
     * skipped during loading.
     */
    private void updateContextPopup(boolean checkActivating) {
        if (checkActivating && activating)
            return;

        String envName = environmentField.getValue();
        String login = emailField.getValue();
        String password = passwordField.getValue();
        String baseUrl = customHostField.getValue();
        PopupButton popupButton = contextField.getPopupButton();

        // All four of environment, login, password and host must be non-empty before contexts are
        // requested; otherwise the popup is disabled with an explanatory tooltip.
        if (StringUtils.isNotEmpty(envName) && StringUtils.isNotEmpty(login)
                && StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(baseUrl)) {
            List<String> contexts;

            try {
                contexts = jelasticIntegration.getEnvironmentContexts(envName, login, password, baseUrl);
            } catch (JelasticException e) {
                disableContextPopupButton(e.getMessage());
                app.showWrapNotification(e.getMessage());
                return;
            }

            if (CollectionUtils.isNotEmpty(contexts)) {
                popupButton.setDescription("");
                initListSelect(popupButton, contexts);
            } else {
                disableContextPopupButton(msg.get("CloudDeploymentPropertiesPage.contextsNotFound"));
            }
        } else {
            disableContextPopupButton(msg.get("CloudDeploymentPropertiesPage.notEnoughDataToSearch"));
        }
    }

    /**
     * Puts the contexts into a list inside the popup; picking one copies it into the context field
     * and closes the popup.
     */
    private void initListSelect(PopupButton popupButton, List<String> contexts) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);
        contexts.forEach(((AbstractSelect) listSelect)::addItem);
        // One spare row, so for example three contexts get a four-row list.
        listSelect.setRows(contexts.size() + 1);
        listSelect.addValueChangeListener(event -> {
            Object value = event.getProperty().getValue();
            if (value == null)
                return;

            contextField.setValue(ObjectUtils.toString(value, ""));
            popupButton.setPopupVisible(false);
            // Resetting the selection lets the same context be picked again later; the resulting
            // null event returns early.
            listSelect.setValue(null);
        });
        popupButton.setContent(listSelect);
        popupButton.setEnabled(true);
    }

    /**
     * The parameter hides the msg field and is used as the tooltip text.
     */
    private void disableContextPopupButton(String msg) {
        contextField.getPopupButton().setEnabled(false);
        contextField.getPopupButton().setDescription(msg);
    }

    /**
     * Returns the first cached hoster whose widget key equals the URL exactly, or null when none
     * matches.
     */
    @Nullable
    private JelasticHoster findHostByUrl(String url) {
        for (JelasticHoster hoster : getHosters()) {
            if (hoster.getWidgetKey().equals(url)) {
                return hoster;
            }
        }
        return null;
    }

    /**
     * With required false no required error is set, as setRequiredError only acts on required
     * fields.
     */
    private CheckBox createCheckBox(@Nullable String msgKey, boolean required) {
        CheckBox checkBox = new CheckBox();
        String caption = null;
        if (StringUtils.isNotEmpty(msgKey)) {
            caption = msg.get(msgKey);
            checkBox.setCaption(caption);
        }
        checkBox.setRequired(required);
        setRequiredError(checkBox, caption, required);
        return checkBox;
    }

    /**
     * Creates the field by reflection, so T needs an accessible no-argument constructor; a failure
     * is wrapped in a RuntimeException. The field gets the caption from msgKey, immediate mode,
     * full width and an empty null representation.
     */
    private <T extends AbstractTextField> T createAbstractTextField(Class<T> type, @Nullable String msgKey, boolean required) {
        AbstractTextField textField;
        try {
            textField = type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Error creating the '" + type + "' component instance", e);
        }

        String caption = null;
        if (StringUtils.isNotEmpty(msgKey)) {
            caption = msg.get(msgKey);
            textField.setCaption(caption);
        }

        textField.setImmediate(true);
        textField.setRequired(required);
        setRequiredError(textField, caption, required);
        textField.setWidth(WIDTH);
        textField.setNullRepresentation("");
        return type.cast(textField);
    }

    /**
     * Does nothing when required is false. Otherwise it uses the generic REQUIRED_ERROR_KEY text
     * when there is no caption, or the "fieldRequiredMsg" format filled with the caption.
     */
    private void setRequiredError(Field field, String caption, boolean required) {
        if (required) {
            String requiredError;
            if (caption == null)
                requiredError = msg.get(REQUIRED_ERROR_KEY);
            else
                requiredError = msg.format("fieldRequiredMsg", caption);
            field.setRequiredError(requiredError);
        }
    }

    /**
     * Writes a new Jelastic built from the form into the project when the option is ticked. An
     * unticked box, or a panel never activated, clears the project's configuration and the
     * snapshot.
     */
    @Override
    public void commit() {
        if (cloudDeployField != null && BooleanUtils.isTrue(cloudDeployField.getValue())) {
            Jelastic jelastic = new Jelastic();
            WarBuild warBuild = new WarBuild();
            jelastic.setWarBuild(warBuild);
            commitComponents(jelastic);
            project.setJelastic(jelastic);
        } else {
            project.setJelastic(null);
            initialJelastic = null;
        }
    }

    /**
     * Copies the generated values into the given Jelastic, whose WarBuild must already be set. It
     * then stores the login and password as user settings and saves the project and settings
     * through projectsLoader.
     */
    private void commitComponents(Jelastic jelastic) {
        Jelastic newJelastic = generateJelastic();

        jelastic.setLogin(newJelastic.getLogin());
        jelastic.setPassword(newJelastic.getPassword());
        jelastic.setHoster(newJelastic.getHoster());
        jelastic.setApi(newJelastic.getApi());
        jelastic.setEnvironment(newJelastic.getEnvironment());
        jelastic.setContext(newJelastic.getContext());

        WarBuild warBuild = jelastic.getWarBuild();
        WarBuild newWarBuild = newJelastic.getWarBuild();
        warBuild.setAppHome(newWarBuild.getAppHome());

        // The web.xml and core context values are copied only when non-blank, so a blank field
        // leaves whatever the WarBuild already holds.
        if (StringUtils.isNotBlank(newWarBuild.getWebXml()))
            warBuild.setWebXml(newWarBuild.getWebXml());

        warBuild.setIncludeJdbcDriver(newWarBuild.isIncludeJdbcDriver());
        warBuild.setIncludeContextXml(newWarBuild.isIncludeContextXml());

        if (StringUtils.isNotBlank(newWarBuild.getCoreContextXml()))
            warBuild.setCoreContextXml(newWarBuild.getCoreContextXml());

        // The in-process flag is copied only for HSQL projects, where generateJelastic() sets it
        // to true.
        if (isHsql()) {
            warBuild.setHsqlInProcess(newWarBuild.isHsqlInProcess());
        }

        warBuild.setAppProperties(newWarBuild.getAppProperties());

        project.setSettingsValue("jelasticEmail", newJelastic.getLogin(), SettingsType.USER);
        project.setSettingsValue("jelasticPassword", newJelastic.getPassword(), SettingsType.USER);
        projectsLoader.saveProjectAndSettings(project);


        // Refreshing the snapshot makes isModified() report false right after a commit.
        initialJelastic = newJelastic;
    }

    /**
     * Returns true without checking anything when the panel was never built or the option is off.
     * Otherwise it validates the fields in form order and turns the first InvalidValueException
     * into a notification and false.
     */
    @Override
    public boolean validate() {
        if (cloudDeployField == null || BooleanUtils.isFalse(cloudDeployField.getValue()))
            return true;

        try {
            emailField.validate();
            passwordField.validate();
            providerCombo.validate();
            customHostField.validate();
            environmentField.validate();
            contextField.validate();
            appHomeField.validate();
            webContextLayout.validate();
            if (!isHsql()) {
                includeJdbcDriverCheck.validate();
                includeContextXmlCheck.validate();
                coreContextLayout.validate();
            }
            propertiesLayout.validate();

            return true;
        } catch (Validator.InvalidValueException e) {
            String message = StringUtils.isNotEmpty(e.getMessage())
                    ? e.getMessage() : msg.get("CloudDeploymentPropertiesPage.validation.error");
            app.showWrapNotification(message);
            return false;
        }
    }

    /**
     * A panel never activated is never modified.
     */
    @Override
    public boolean isModified() {
        if (cloudDeployField == null)
            return false;

        // Counts as modified when the option was switched on without a saved configuration, when
        // it was switched off while one exists, or when the form no longer equals the snapshot
        // under Jelastic.equals.
        return (initialJelastic == null && BooleanUtils.isTrue(cloudDeployField.getValue()))
                || (initialJelastic != null && BooleanUtils.isFalse(cloudDeployField.getValue()))
                || (initialJelastic != null && !initialJelastic.equals(generateJelastic()));
    }

}
