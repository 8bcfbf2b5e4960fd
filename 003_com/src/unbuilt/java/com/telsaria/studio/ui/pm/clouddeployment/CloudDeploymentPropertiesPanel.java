/*
 * Builds and drives a Vaadin settings panel for a project's cloud deployment: account, provider
 * and host, environment, context, and WAR build options, all stored in the project's Credentials.
 * The constructor only fills in default WAR settings. initOnce must be called before anything
 * else, because it builds every field and then loads the stored values into them. While loading,
 * the updating flag stops field listeners from starting context searches or showing the database
 * dialog. Listeners on the account, host and environment fields ask CloudService for deployment
 * contexts. apply, isValid and isModified all work from a fresh snapshot built by
 * collectCredentials.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ast.GroovyAstParser;
import com.telsaria.studio.backend.config.ConfigSource;
import com.telsaria.studio.backend.pm.ProjectStore;
import com.telsaria.studio.common.CloudService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.ConnectionException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuildSettings;
import com.telsaria.studio.common.model.jelastic.Credentials;
import com.telsaria.studio.common.model.jelastic.JelasticHoster;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PopupButtonField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.ClassResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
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

/**
 * Implements SavablePanel through apply, isValid and isModified. The JDBC and context.xml
 * checkboxes and coreContextLayout are created only when the main database is not HSQL, so every
 * use of them is guarded by isDefaultDb.
 */
public class CloudDeploymentPropertiesPanel extends StudioPanel implements SavablePanel {

    public static final String SINGLE_WAR_WEB_XML = "single-war-web.xml";
    /**
     * Path relative to the project root, built from SINGLE_WAR_WEB_XML so the file name and the
     * path stay in step.
     */
    public static final String SINGLE_WAR_WEB_PATH = "modules/web/web/WEB-INF/" + SINGLE_WAR_WEB_XML;
    /**
     * Generic message key that markRequired falls back to when a field has no caption.
     */
    private static final String REQUIRED_ERROR_KEY = "CloudDeploymentPropertiesPage.requiredError";

    public static final String FULL_WIDTH = "100%";

    App app;
    Messages messages;
    private Project project;
    EventBus eventBus;
    private final CloudService cloudService;
    private final ProjectStore projectStore;
    private ComboBox providerComboBox;
    private TextField emailField;
    private PasswordField passwordField;
    private PickerField hostField;
    PickerField environmentField;
    private PopupButtonField contextField;
    /**
     * Localized caption of the extra provider entry that lets the user type a host.
     * onProviderChanged and loadFromProject detect the custom choice by comparing against this
     * same string.
     */
    private String customValue;

    /**
     * Filled lazily by getHosters and then reused, so once non-null the hoster list is not fetched
     * again for this panel.
     */
    private List<JelasticHoster> hosters = null;

    private TextField appHomeField;
    private AppPropertiesEditor appPropertiesField;
    private CheckBox includeJdbcCheckBox;
    private CheckBox includeContextXmlCheckBox;

    /**
     * Snapshot from the last load or save, used by isModified as the baseline. It stays null while
     * no account has been loaded or saved.
     */
    private Credentials savedCredentials;

    private WebXmlPropertiesPanel webXmlPanel;
    private FormLayout formLayout;

    private CheckBox configureCheckBox;
    /**
     * True while loadFromProject writes stored values into fields. Listeners fired by those writes
     * check it to skip automatic context searches and the database-type dialog.
     */
    private boolean updating;
    private CoreContextLayout coreContextLayout;

    private GroovyAstParser ast;

    /**
     * True until the first initOnce call builds and loads the panel; after that it is false and
     * initOnce does nothing.
     */
    private boolean initialized = true;

    public CloudDeploymentPropertiesPanel(App app, Messages messages, Project project, EventBus eventBus, CloudService cloudService,
                                          ProjectStore projectStore, GroovyAstParser ast) {
        this.app = app;
        this.messages = messages;
        this.project = project;
        this.eventBus = eventBus;
        this.cloudService = cloudService;
        this.projectStore = projectStore;

        customValue = messages.getMessage("CloudDeploymentPropertiesPage.customValue");
        this.ast = ast;

        // Must run before buildLayout, which reads project.getJelastic().getLogin() without a null
        // check.
        initDefaults();

        setSizeFull();
    }

    /**
     * The first call asks the service; later calls return the cached list. If the service returns
     * null, the field stays null and the next call asks again.
     */
    public List<JelasticHoster> getHosters() {
        if (hosters == null) {
            hosters = cloudService.loadHosters();
        }
        return hosters;
    }

    private void initDefaults() {
        // Defaults are applied only when the project has no credentials at all; existing
        // credentials are left untouched.
        Credentials credentials = project.getJelastic();
        if (credentials == null) {
            credentials = new Credentials();
            project.setJelastic(credentials);
            WarBuildSettings warBuild = credentials.getWarBuild();
            if (warBuild == null) {
                warBuild = new WarBuildSettings();
                warBuild.setAppHome("..");
                warBuild.setAppProperties("['cuba.automaticDatabaseUpdate' : true,\n'cuba.logDir' : '${catalina.base}/logs']");
            }
            // These three flags are set to true whatever WAR settings were found just above.
            warBuild.setIncludeJdbcDriver(true);
            warBuild.setIncludeContextXml(true);
            warBuild.setHsqlInProcess(true);
            credentials.setWarBuild(warBuild);
        }
    }

    private void buildLayout() {
        VerticalLayout v = new VerticalLayout();
        v.setWidth(580, Unit.PIXELS);
        v.setMargin(new MarginInfo(true, false, false, true));
        setContent(v);

        configureCheckBox = new CheckBox(messages.getMessage("CloudDeploymentPropertiesPage.configureCloudDeployment"));
        // The intersection cast makes the method reference a Serializable listener. Every listener
        // in this class is registered the same way.
        configureCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onConfigureChanged);
        v.addComponent(configureCheckBox);

        // Decided once at build time. The registration frame appears only when the stored login is
        // blank, and typing an email later does not remove it.
        if (StringUtils.isBlank(project.getJelastic().getLogin())) {
            addRegistrationFrame(v);
        }

        formLayout = new FormLayout();
        formLayout.setWidth(550, Unit.PIXELS);
        formLayout.setSpacing(true);

        Label accountLabel = new Label();
        accountLabel.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.account"));
        formLayout.addComponent(accountLabel);

        // Changes to email, password and host each rerun the automatic context search; see
        // refreshContexts.
        emailField = createTextField(TextField.class, "CloudDeploymentPropertiesPage.email", true);
        emailField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onEmailChanged);
        formLayout.addComponent(emailField);

        passwordField = createTextField(PasswordField.class, "CloudDeploymentPropertiesPage.password", true);
        passwordField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onPasswordChanged);
        formLayout.addComponent(passwordField);

        // The hoster list is first fetched here, through getHosters.
        createProviderCombo();

        formLayout.addComponent(providerComboBox);

        hostField = new PickerField();
        hostField.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.customHost"));
        hostField.setImmediate(true);
        hostField.setRequired(true);
        // markRequired sets a message here, but setRequiredError(null) further down clears it
        // again. onProviderChanged restores it only when the custom provider is chosen.
        markRequired(hostField, messages.getMessage("CloudDeploymentPropertiesPage.customHost"), true);
        hostField.setWidth(FULL_WIDTH);
        hostField.setNullRepresentation("");
        // First of two host listeners. This one reruns the context search; the second, added
        // below, reduces the value to a bare host and controls the test button.
        hostField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onHostFieldChanged);

        // Action to go to the Jelastic admin of the selected host
        AbstractPickerField.Action action = new OpenUrlAction(this, "goToJelasticAdmin");
        action.setIcon(FontAwesome.ARROW_RIGHT);
        action.setDescription(messages.getMessage("CloudDeploymentPropertiesPage.goToJelasticAdmin"));
        hostField.addAction(action);

        formLayout.addComponent(hostField);

        Button testConnectionButton = createTestConnectionButton();
        formLayout.addComponent(testConnectionButton);

        // Host text stays locked until the custom provider is picked. For a known hoster,
        // onProviderChanged fills in its widget key instead.
        hostField.setEnabledTextField(false);
        hostField.setRequiredError(null);
        hostField.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) event -> onHostUrlChanged(testConnectionButton, event));

        // Registered only after hostField exists because onProviderChanged writes into it.
        // Choosing a hoster therefore also fires both host listeners.
        providerComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onProviderChanged);

        // createEnvironmentLayout assigns environmentField, which refreshContexts and
        // collectCredentials read.
        formLayout.addComponent(createEnvironmentLayout());

        contextField = new PopupButtonField();
        contextField.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.context"));
        contextField.setWidth(FULL_WIDTH);
        contextField.setNullRepresentationText("");
        formLayout.addComponent(contextField);

        Label warLabel = new Label();
        warLabel.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.warBuilding"));
        formLayout.addComponent(warLabel);

        appHomeField = createTextField(TextField.class, "CloudDeploymentPropertiesPage.appHome", true);
        formLayout.addComponent(appHomeField);

        webXmlPanel = new WebXmlPropertiesPanel(messages, app, project);
        formLayout.addComponent(webXmlPanel);

        appPropertiesField = new AppPropertiesEditor(messages, ast);
        appPropertiesField.addStyleName("app-properties-field");
        formLayout.addComponent(appPropertiesField);

        // For HSQL these controls are never created. collectCredentials then forces both include
        // flags to true instead of reading checkboxes.
        if (!isDefaultDb()) {
            includeJdbcCheckBox = createCheckBox("CloudDeploymentPropertiesPage.includeJdbcDriver", false);
            formLayout.addComponent(includeJdbcCheckBox);

            includeContextXmlCheckBox = createCheckBox("CloudDeploymentPropertiesPage.includeContextXml", false);
            formLayout.addComponent(includeContextXmlCheckBox);

            coreContextLayout = new CoreContextLayout(messages, app, project, CoreContextLayout.Type.JELASTIC);
            formLayout.addComponent(coreContextLayout);

            // Added after coreContextLayout is built, since this listener toggles that layout.
            includeContextXmlCheckBox.addValueChangeListener(
                    (Property.ValueChangeListener & Serializable) this::onIncludeContextXmlChanged);
        }

        v.addComponent(formLayout);
        v.setExpandRatio(formLayout, 1);
    }

    /**
     * coreContextLayout is enabled only when the panel is enabled and the include-context.xml box
     * is checked. markRequired only sets messages when enabled is true, so disabling leaves
     * earlier messages in place. The web.xml required message is set either way.
     */
    private void setPanelEnabled(boolean enabled) {
        formLayout.setEnabled(enabled);
        if (coreContextLayout != null) {
            coreContextLayout.setEnabled(enabled && BooleanUtils.isTrue(includeContextXmlCheckBox.getValue()));
        }
        webXmlPanel.setEnabled(enabled);
        appPropertiesField.setEnabled(enabled);
        markRequired(providerComboBox, messages.getMessage("CloudDeploymentPropertiesPage.provider"), enabled);
        markRequired(environmentField, messages.getMessage("CloudDeploymentPropertiesPage.environment"), enabled);
        webXmlPanel.setWebXmlRequired(enabled);
        webXmlPanel.setWebXmlRequiredError(messages.formatMessage("fieldRequiredMsg",
                new Object[]{messages.getMessage("CloudDeploymentPropertiesPage.webXml")}));
        markRequired(appHomeField, messages.getMessage("CloudDeploymentPropertiesPage.appHome"), enabled);
    }

    private void addRegistrationFrame(VerticalLayout v) {
        ClassResource registrationResource = new ClassResource(
                "/com/telsaria/studio/ui/pm/clouddeployment/jelastic-registration-frame.html");
        BrowserFrame registrationFrame = new BrowserFrame(null, registrationResource);
        registrationFrame.setStyleName("jelastic-registration-frame");
        registrationFrame.setWidth("100%");
        registrationFrame.setHeight("220px");
        v.addComponent(registrationFrame);
    }

    private String extractHost(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        int start = url.indexOf("//");
        if (start == -1) {
            start = 0;
        } else {
            start += 2; //jump over //
        }
        int end = url.indexOf('/', start);
        if (end < 0) {
            end = url.length();
        }
        // find possible port after hostname
        int portDelimiter = url.indexOf(':', start);
        // Only a colon before the first '/' after the host counts as a port separator; a colon
        // later in the path is ignored.
        if (portDelimiter > 0 && portDelimiter < end) {
            end = portDelimiter;
        }
        return url.substring(start, end);
    }

    /**
     * The combo holds one String, the custom entry, followed by one JelasticHoster per loaded
     * hoster. Callers therefore tell the choices apart with instanceof. A null selection is not
     * allowed.
     */
    private void createProviderCombo() {
        providerComboBox = new ComboBox();
        providerComboBox.setImmediate(true);
        String caption = messages.getMessage("CloudDeploymentPropertiesPage.provider");
        providerComboBox.setCaption(caption);
        providerComboBox.setRequired(true);
        providerComboBox.setRequiredError(
                messages.formatMessage("fieldRequiredMsg", new Object[]{caption})
        );
        providerComboBox.setWidth(FULL_WIDTH);
        providerComboBox.setImmediate(true);
        providerComboBox.setNullSelectionAllowed(false);
        providerComboBox.setFilteringMode(FilteringMode.STARTSWITH);
        providerComboBox.addItem(customValue);
        for (JelasticHoster hoster : getHosters()) {
            providerComboBox.addItem(hoster);
        }
    }

    private Button createTestConnectionButton() {
        Button button = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.testConnection"));
        // Starts disabled; onHostUrlChanged enables it once the host field holds a bare host name.
        button.setEnabled(false);
        button.addClickListener((ClickListener & Serializable) this::onTestConnection);
        return button;
    }

    @SuppressWarnings("unchecked")
    private Layout createEnvironmentLayout() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setWidth(FULL_WIDTH);
        String caption = messages.getMessage("CloudDeploymentPropertiesPage.environment");
        horizontalLayout.setCaption(caption);
        horizontalLayout.setSpacing(true);

        environmentField = new PickerField();

        // Final because the environment listener lambda below captures it.
        final Button checkEnvButton = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.check"));

        AbstractPickerField.Action action = new EnvironmentsAction(this, "showEnvironments");
        action.setIcon(FontAwesome.ELLIPSIS_H);
        environmentField.addAction(action);
        environmentField.setImmediate(true);
        environmentField.setNullRepresentation("");
        environmentField.setRequired(true);
        environmentField.setRequiredError(
                messages.formatMessage("fieldRequiredMsg", new Object[]{caption})
        );
        environmentField.setWidth(FULL_WIDTH);
        environmentField.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) event -> onEnvironmentChanged(checkEnvButton, event));
        horizontalLayout.addComponent(environmentField);
        horizontalLayout.setExpandRatio(environmentField, 1f);

        // Evaluated at build time, while the field is still empty, so the button starts disabled;
        // onEnvironmentChanged updates it later.
        checkEnvButton.setEnabled(
                !StringUtils.isEmpty(environmentField.getValue()));
        checkEnvButton.addClickListener((ClickListener & Serializable) this::onCheckEnvironment);
        horizontalLayout.addComponent(checkEnvButton);
        return horizontalLayout;
    }

    /**
     * Throws InvalidValueException from the first invalid field among these four. Environment and
     * context are not checked here.
     */
    final void validateConnectionFields() {
        emailField.validate();
        passwordField.validate();
        providerComboBox.validate();
        hostField.validate();
    }

    /**
     * Builds a new Credentials from the current field values without touching the project. Blank
     * strings become null, so an empty field and a missing value compare equal. Only a
     * JelasticHoster is kept as hoster; the custom choice gives a null hoster, and the typed host
     * goes into api.
     */
    final Credentials collectCredentials() {
        Credentials credentials = new Credentials();
        credentials.setLogin(StringUtils.defaultIfBlank(emailField.getValue(), null));
        credentials.setPassword(StringUtils.defaultIfBlank(passwordField.getValue(), null));
        Object provider = providerComboBox.getValue();
        credentials.setHoster(provider instanceof JelasticHoster ? (JelasticHoster) provider : null);
        credentials.setApi(StringUtils.defaultIfBlank(hostField.getValue(), null));
        credentials.setEnvironment(StringUtils.defaultIfBlank(environmentField.getValue(), null));
        credentials.setContext(StringUtils.defaultIfBlank(contextField.getValue(), null));

        WarBuildSettings warBuild = new WarBuildSettings();
        warBuild.setAppHome(StringUtils.defaultIfBlank(appHomeField.getValue(), null));
        warBuild.setWebXml(StringUtils.defaultIfBlank(webXmlPanel.getWebXml(), null));
        // With HSQL there are no checkboxes, so in-process HSQL, the JDBC driver and context.xml
        // are forced on and any core context XML is dropped.
        if (isDefaultDb()) {
            warBuild.setHsqlInProcess(true);
            warBuild.setIncludeJdbcDriver(true);
            warBuild.setIncludeContextXml(true);
            warBuild.setCoreContextXml(null);
        } else {
            warBuild.setIncludeJdbcDriver(includeJdbcCheckBox.getValue());
            warBuild.setIncludeContextXml(includeContextXmlCheckBox.getValue());
            warBuild.setCoreContextXml(StringUtils.defaultIfBlank(coreContextLayout.getCoreContextXml(), null));

        }
        // App properties are copied exactly as the editor returns them; blank is not turned into
        // null here.
        warBuild.setAppProperties((String) appPropertiesField.getValue());
        credentials.setWarBuild(warBuild);

        return credentials;
    }

    /**
     * HSQL as the main database type is what this panel treats as the default database.
     */
    private boolean isDefaultDb() {
        return DbType.HSQL.equals(project.getMainDbProperties().getType());
    }

    /**
     * buildLayout must come before loadFromProject, because loading writes into the fields that
     * building creates.
     */
    public void initOnce() {
        if (initialized) {
            buildLayout();
            loadFromProject();

            initialized = false;
        }
    }

    private void loadFromProject() {
        updating = true;
        try {
            Credentials credentials = project.getJelastic();
            // No usable account (no credentials or a blank login): only app home and app
            // properties are shown, usually the defaults from initDefaults. The form is disabled
            // with the configure box unchecked.
            if (credentials == null || StringUtils.isBlank(credentials.getLogin())) {
                if (credentials != null && credentials.getWarBuild() != null) {
                    appHomeField.setValue(credentials.getWarBuild().getAppHome());
                    appPropertiesField.setValue(credentials.getWarBuild().getAppProperties());
                }
                configureCheckBox.setValue(false);
                setPanelEnabled(false);
            } else {
                configureCheckBox.setValue(true);
                emailField.setValue(credentials.getLogin());
                passwordField.setValue(credentials.getPassword());
                // Setting a hoster fires onProviderChanged, which copies that hoster's widget key
                // into hostField.
                providerComboBox.setValue(credentials.getHoster());
                JelasticHoster hoster = credentials.getHoster();
                String hosterKey = credentials.getApi();
                // When no hoster object is stored but an api value is, the value is looked up by
                // widget key. An unmatched value is treated as a custom host and placed in
                // hostField.
                if (hoster == null && StringUtils.isNotEmpty(hosterKey)) {
                    JelasticHoster existingHoster = findHosterByKey(hosterKey);
                    if (existingHoster != null) {
                        providerComboBox.setValue(existingHoster);
                    } else {
                        providerComboBox.setValue(customValue);
                        hostField.setValue(hosterKey);
                    }
                }

                environmentField.setValue(credentials.getEnvironment());
                contextField.setValue(credentials.getContext());

                // One explicit search after all fields are filled. autoSearch is false, so the
                // updating flag does not skip it.
                refreshContexts(false);

                WarBuildSettings warBuild = credentials.getWarBuild();
                appHomeField.setValue(warBuild.getAppHome());
                webXmlPanel.setWebXml(warBuild.getWebXml());
                if (!isDefaultDb()) {
                    // Stored null flags fall back to the WarBuildSettings defaults.
                    includeJdbcCheckBox.setValue(BooleanUtils.toBooleanDefaultIfNull(
                            warBuild.isIncludeJdbcDriver(), WarBuildSettings.DEFAULT_INCLUDE_JDBC_DRIVER));
                    includeContextXmlCheckBox.setValue(BooleanUtils.toBooleanDefaultIfNull(
                            warBuild.isIncludeContextXml(), WarBuildSettings.DEFAULT_INCLUDE_CONTEXT_XML));
                    coreContextLayout.setCoreContextXml(warBuild.getCoreContextXml());
                }
                appPropertiesField.setValue(warBuild.getAppProperties());

                // Snapshot taken after loading, so isModified reports false until the user changes
                // something.
                savedCredentials = collectCredentials();
            }
        } finally {
            // Reset in finally so listeners resume normal behaviour even if a setter throws.
            updating = false;
        }
    }

    // autoSearch: triggered by a field change, skipped while values are being loaded
    private void refreshContexts(boolean autoSearch) {
        // A search runs only when environment, email, password and host are all non-empty, and the
        // service is asked every time. Missing data, an empty result or a ConnectionException
        // disables the context popup and puts the reason in its tooltip. A connection failure is
        // also shown as a notification.
        if (autoSearch) {
            if (updating) {
                return;
            }
        }
        // Values are read as they are now, so a search started by one field uses the other fields'
        // current contents.
        String env = environmentField.getValue();
        String email = emailField.getValue();
        String password = passwordField.getValue();
        String host = hostField.getValue();
        PopupButton popupButton = contextField.getPopupButton();

        List<String> contexts;
        if (StringUtils.isNotEmpty(env) && StringUtils.isNotEmpty(email)
                && StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(host)) {
            try {
                contexts = cloudService.getContexts(env, email, password, host);
            } catch (ConnectionException e) {
                showContextError(e.getMessage());
                app.showNotification(e.getMessage());
                return;
            }
            // A non-empty result clears the old tooltip and rebuilds the popup list.
            if (CollectionUtils.isNotEmpty(contexts)) {
                popupButton.setDescription("");
                showContextPopup(popupButton, contexts);
            } else {
                showContextError(messages.getMessage("CloudDeploymentPropertiesPage.contextsNotFound"));
            }
        } else {
            showContextError(messages.getMessage("CloudDeploymentPropertiesPage.notEnoughDataToSearch"));
        }
    }

    /**
     * Creates a new ListSelect each time, replacing the previous popup content. It shows one row
     * more than there are contexts: 3 contexts give 4 rows.
     */
    private void showContextPopup(PopupButton popupButton, List<String> contexts) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);
        contexts.forEach(listSelect::addItem);
        listSelect.setRows(contexts.size() + 1);
        listSelect.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) event -> onContextSelected(popupButton, listSelect, event));
        popupButton.setContent(listSelect);
        popupButton.setEnabled(true);
    }

    /**
     * Leaves the context text as it is; only the popup button is disabled, and its tooltip
     * explains why.
     */
    private void showContextError(String error) {
        contextField.getPopupButton().setEnabled(false);
        contextField.getPopupButton().setDescription(error);
    }

    @Nullable
    private JelasticHoster findHosterByKey(String hosterKey) {
        for (JelasticHoster jelasticHoster : getHosters()) {
            if (jelasticHoster.getWidgetKey().equals(hosterKey))
                return jelasticHoster;
        }
        return null;
    }

    /**
     * A caption is set only for a non-empty key. Both current callers pass required false, so
     * markRequired sets no message for these boxes.
     */
    private CheckBox createCheckBox(@Nullable String captionMsgKey, boolean required) {
        CheckBox checkBox = new CheckBox();
        String caption = null;
        if (StringUtils.isNotEmpty(captionMsgKey)) {
            caption = messages.getMessage(captionMsgKey);
            checkBox.setCaption(caption);
        }
        checkBox.setRequired(required);
        markRequired(checkBox, caption, required);
        return checkBox;
    }

    /**
     * Creates the field by reflection, so the type needs an accessible no-argument constructor; a
     * failure is wrapped in a RuntimeException. With a null or empty key, no caption is set and
     * markRequired uses the generic message.
     */
    private <T extends AbstractTextField> T createTextField(Class<T> fieldType, @Nullable String captionMsgKey, boolean required) {
        T field;
        try {
            field = fieldType.newInstance();
        } catch (InstantiationException | IllegalAccessException exception) {
            throw new RuntimeException("Error creating the '" + fieldType + "' component instance", exception);
        }
        String caption = null;
        if (StringUtils.isNotEmpty(captionMsgKey)) {
            caption = messages.getMessage(captionMsgKey);
            field.setCaption(caption);
        }
        field.setImmediate(true);
        field.setRequired(required);
        markRequired(field, caption, required);
        field.setWidth(FULL_WIDTH);
        field.setNullRepresentation("");
        return fieldType.cast(field);
    }

    /**
     * Only sets a message and never clears one when required is false. A caption such as "Email"
     * is formatted into fieldRequiredMsg; without a caption, REQUIRED_ERROR_KEY is used.
     */
    private void markRequired(Field field, String caption, boolean required) {
        if (required) {
            String requiredError;
            if (caption != null)
                requiredError = messages.formatMessage("fieldRequiredMsg", new Object[]{caption});
            else
                requiredError = messages.getMessage(REQUIRED_ERROR_KEY);
            field.setRequiredError(requiredError);
        }
    }

    @Override
    public void apply() {
        if (configureCheckBox != null && BooleanUtils.isTrue(configureCheckBox.getValue())) {
            Credentials credentials = new Credentials();
            credentials.setWarBuild(new WarBuildSettings());

            fillCredentials(credentials);

            project.setJelastic(credentials);
        } else {
            project.setJelastic(null);
        }
    }

    /**
     * Besides copying the collected values, stores email and password as user-level config values
     * and saves the project through projectStore. The collected copy then becomes the new baseline
     * for isModified.
     */
    private void fillCredentials(Credentials credentials) {
        Credentials collectedCredentials = collectCredentials();

        credentials.setLogin(collectedCredentials.getLogin());
        credentials.setPassword(collectedCredentials.getPassword());
        credentials.setHoster(collectedCredentials.getHoster());
        credentials.setApi(collectedCredentials.getApi());
        credentials.setEnvironment(collectedCredentials.getEnvironment());
        credentials.setContext(collectedCredentials.getContext());
        WarBuildSettings warBuild = credentials.getWarBuild();
        WarBuildSettings collectedWarBuild = collectedCredentials.getWarBuild();
        warBuild.setAppHome(collectedWarBuild.getAppHome());
        // web.xml and core context XML are copied only when non-blank; otherwise the target keeps
        // whatever its WarBuildSettings already holds.
        if (StringUtils.isNotBlank(collectedWarBuild.getWebXml())) {
            warBuild.setWebXml(collectedWarBuild.getWebXml());
        }
        warBuild.setIncludeJdbcDriver(collectedWarBuild.isIncludeJdbcDriver());
        warBuild.setIncludeContextXml(collectedWarBuild.isIncludeContextXml());
        if (StringUtils.isNotBlank(collectedWarBuild.getCoreContextXml())) {
            warBuild.setCoreContextXml(collectedWarBuild.getCoreContextXml());
        }
        // Copied only for HSQL, where collectCredentials has set it to true.
        if (isDefaultDb()) {
            warBuild.setHsqlInProcess(collectedWarBuild.isHsqlInProcess());
        }
        warBuild.setAppProperties(collectedWarBuild.getAppProperties());

        project.setConfigValue("jelasticEmail", collectedCredentials.getLogin(), ConfigSource.USER);
        project.setConfigValue("jelasticPassword", collectedCredentials.getPassword(), ConfigSource.USER);
        projectStore.saveProject(project);

        savedCredentials = collectedCredentials;
    }

    @Override
    public boolean isValid() {
        if (configureCheckBox != null && !BooleanUtils.isFalse(configureCheckBox.getValue())) {
            try {
                emailField.validate();
                passwordField.validate();
                providerComboBox.validate();
                hostField.validate();
                environmentField.validate();
                contextField.validate();
                appHomeField.validate();
                webXmlPanel.validateWebXml();
                if (!isDefaultDb()) {
                    includeJdbcCheckBox.validate();
                    includeContextXmlCheckBox.validate();
                    coreContextLayout.validateCoreContextXml();
                }
                appPropertiesField.validate();
            } catch (InvalidValueException e) {
                String message = StringUtils.isNotEmpty(e.getMessage())
                        ? e.getMessage()
                        : messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
                app.showNotification(message);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isModified() {
        if (configureCheckBox == null) {
            return false;
        }
        return (savedCredentials == null && BooleanUtils.isTrue(configureCheckBox.getValue())) ||
                (savedCredentials != null && BooleanUtils.isFalse(configureCheckBox.getValue())) ||
                (savedCredentials != null && !savedCredentials.equals(collectCredentials()));
    }

    private void onContextSelected(PopupButton popupButton, ListSelect listSelect, ValueChangeEvent event) {
        // The null check is needed because resetting the selection below fires this listener again
        // with null. The reset also lets the user pick the same context again and still get a
        // change event.
        Object itemId = event.getProperty().getValue();
        if (itemId == null) {
            return;
        }
        contextField.setValue(ObjectUtils.toString(itemId, ""));
        // explicit hide popup
        popupButton.setPopupVisible(false);
        // reset the selection
        listSelect.setValue(null);
    }

    /**
     * The four connection fields are validated before the service call. The service then checks
     * the environment against the project's main database type, and any ConnectionException
     * message is shown as a notification.
     */
    private void onCheckEnvironment(Button.ClickEvent event) {
        try {
            validateConnectionFields();

            cloudService.checkEnvironment(emailField.getValue(), passwordField.getValue(),
                    environmentField.getValue(), hostField.getValue(), project.getMainDbProperties().getType());

            app.showNotification(messages.getMessage("CloudDeploymentPropertiesPage.compatibleEnvironment"));
        } catch (ConnectionException e) {
            app.showNotification(e.getMessage());
        }
    }

    /**
     * Reruns the automatic search, then enables the check button only for a non-null, non-empty
     * environment.
     */
    private void onEnvironmentChanged(Button checkEnvButton, ValueChangeEvent event) {
        refreshContexts(true);
        checkEnvButton.setEnabled(
                event.getProperty().getValue() != null && !event.getProperty().getValue().equals(""));
    }

    /**
     * Uses email, password and host as entered, without validating them first. On failure the
     * notification pairs a generic caption with the exception message.
     */
    private void onTestConnection(Button.ClickEvent event) {
        try {
            cloudService.testConnection(emailField.getValue(), passwordField.getValue(), hostField.getValue());

            app.showNotification(messages.getMessage("CloudDeploymentPropertiesPage.connectionSuccessful"));
        } catch (ConnectionException e) {
            app.showNotification(messages.getMessage("CloudDeploymentPropertiesPage.connectionFailed"), e.getMessage());
        }
    }

    private void onIncludeContextXmlChanged(Property.ValueChangeEvent event) {
        Boolean value = includeContextXmlCheckBox.getValue();
        // Follows the checkbox directly; setPanelEnabled applies the same rule combined with the
        // panel state.
        coreContextLayout.setEnabled(value);
    }

    /**
     * The custom entry unlocks host typing and restores its required message. A hoster writes its
     * widget key into the host field and locks it. Switching to custom keeps the previous key in
     * the field until it is edited.
     */
    private void onProviderChanged(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        if (value instanceof String && customValue.equals(value)) {
            hostField.setEnabledTextField(true);
            hostField.setRequiredError(messages.formatMessage("fieldRequiredMsg", new Object[]{hostField.getCaption()}));
        } else if (value instanceof JelasticHoster) {
            JelasticHoster hoster = (JelasticHoster) value;
            hostField.setValue(hoster.getWidgetKey());
            hostField.setEnabledTextField(false);
            hostField.setRequiredError(null);
        }
    }

    private void onHostUrlChanged(Button testConnectionButton, ValueChangeEvent event) {
        String value = hostField.getValue();
        if (StringUtils.isNotBlank(value)) {
            String host = extractHost(value);
            if (value.equals(host))
                testConnectionButton.setEnabled(true);
            else
                hostField.setValue(host);
        } else {
            testConnectionButton.setEnabled(false);
        }
    }

    /**
     * This handler and the password and email handlers below only rerun the automatic search,
     * which is skipped while updating is true.
     */
    private void onHostFieldChanged(Property.ValueChangeEvent event) {
        refreshContexts(true);
    }

    private void onPasswordChanged(Property.ValueChangeEvent event) {
        refreshContexts(true);
    }

    private void onEmailChanged(Property.ValueChangeEvent event) {
        refreshContexts(true);
    }

    /**
     * Ticking the box, outside loading, for a main database type other than HSQL or POSTGRES shows
     * an info dialog naming the type and unticks the box. That setValue(false) re-enters this
     * listener, which then disables the panel. During loading the dialog is skipped and the panel
     * simply follows the value.
     */
    private void onConfigureChanged(Property.ValueChangeEvent event) {
        boolean configureValue = (Boolean) event.getProperty().getValue();
        DbType dbType = project.getMainDbProperties().getType();
        if (!updating && configureValue && !DbType.HSQL.equals(dbType) && !DbType.POSTGRES.equals(dbType)) {
            app.showOptionDialog(messages.getMessage("ProjectNavigatorContent.cloudInfoDialog.title"),
                    String.format(messages.getMessage("ProjectNavigatorContent.cloudInfoDialog.msg"), dbType),
                    new String[]{messages.getMessage(Messages.Common.OK)}, null);
            configureCheckBox.setValue(false);
            return;
        }
        setPanelEnabled(configureValue);
    }
}
