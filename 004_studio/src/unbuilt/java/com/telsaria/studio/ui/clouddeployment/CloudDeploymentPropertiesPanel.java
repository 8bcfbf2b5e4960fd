/*
 * Builds and runs a Vaadin settings panel that edits a project's Jelastic cloud deployment: an
 * enable checkbox, account credentials, a hoster or custom host, the target environment and
 * context, and WAR build options. The constructor fills in default settings, builds every field,
 * and then copies the stored settings into the fields. collectSettings reads the fields into a
 * fresh JelasticSettings. save merges that into the project and writes it through ProjectStore,
 * and isModified compares it with the savedSettings snapshot. Changing the email, password, custom
 * host or environment calls refreshContexts, which asks JelasticService for the contexts and fills
 * the context popup. The loadingSettings flag stops the cloud-info dialog from opening while
 * stored values are being loaded.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.ui.pm.clouddeployment.ContextXmlSettingsDialog;

import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.config.ConfigKeys;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.ProjectStore;
import com.telsaria.studio.common.JelasticService;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.backend.exceptions.JelasticException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuildSettings;
import com.telsaria.studio.common.model.jelastic.JelasticHoster;
import com.telsaria.studio.common.model.jelastic.JelasticSettings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ContextSelectField;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.ClassResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Meets the ValidatedPart contract through save, isValid and isModified, all of which first check
 * the enable checkbox.
 */
public class CloudDeploymentPropertiesPanel extends StudioPanel implements ValidatedPart {

    /**
     * The generic required-field message, used when a field has no caption. formatRequiredErrorKey
     * takes the caption as its format argument.
     */
    private static final String requiredErrorKey = "CloudDeploymentPropertiesPage.requiredError";
    public static final String formatRequiredErrorKey = "CloudDeploymentPropertiesPage.formatRequiredError";

    public static final String singleWarWebXmlFile = "single-war-web.xml";
    public static final String singleWarWebXmlPath = "modules/web/web/WEB-INF/" + singleWarWebXmlFile;

    /**
     * The context file generated for the core module. jelasticContextXmlPath is resolved against
     * the project path both when the file is written and when checking whether it exists, and the
     * same relative path is placed in coreContextXmlField after it is generated.
     */
    private static final String jelasticContextXmlFile = "jelastic-context.xml";
    private static final String jelasticContextXmlPath = "modules/core/web/META-INF/" + jelasticContextXmlFile;

    public static final String fullWidth = "100%";

    App app;
    Messages messages;
    private Project project;
    private final JelasticService jelasticService;
    private final TemplateEngine templateProcessor;
    private final ProjectFileWriter fileWriter;
    private final ProjectStore projectStore;

    private ComboBox hosterComboBox;
    private TextField emailField;
    private PasswordField passwordField;
    private PickerField customHostField;
    PickerField environmentField;
    private ContextSelectField contextField;

    /**
     * The localized caption of the "custom" entry in the hoster combo box. Handlers tell this
     * entry apart from real hosters because it is a String item and the others are JelasticHoster
     * objects.
     */
    private String customValue;

    private List<JelasticHoster> hosters;
    private TextField appHomeField;
    private WebContextLayout webXmlEditor;
    private AppPropertiesLayout appPropertiesEditor;

    private TextField coreContextXmlField;
    private CheckBox includeJdbcDriverBox;
    private CheckBox includeContextXmlBox;
    private StudioButton generateButton;
    /**
     * A snapshot from the last load or save, used as the baseline for isModified. It is null when
     * nothing enabled has been loaded or saved, and save resets it to null when cloud deployment
     * is turned off.
     */
    private JelasticSettings savedSettings;

    private FormLayout formLayout;
    private CheckBox enableCheckBox;
    /**
     * Set to true only while loadSettings runs, so that checking the enable box from stored data
     * does not open the cloud-info dialog in onConfigureCloudToggled.
     */
    private boolean loadingSettings;

    /**
     * The hoster list is fetched once here, and both the combo box items and the widget-key lookup
     * use it. The order of the calls matters. buildLayout reads project.getJelastic().getLogin(),
     * so ensureJelasticSettings must run first. loadSettings writes into fields, so buildLayout
     * must run before it.
     */
    public CloudDeploymentPropertiesPanel(App app, Messages messages, Project project,
                                          JelasticService jelasticService,
                                          TemplateEngine templateProcessor,
                                          ProjectFileWriter fileWriter,
                                          ProjectStore projectStore) {
        this.app = app;
        this.messages = messages;
        this.project = project;
        this.jelasticService = jelasticService;
        this.templateProcessor = templateProcessor;
        this.fileWriter = fileWriter;
        this.projectStore = projectStore;

        this.customValue = messages.getMessage("CloudDeploymentPropertiesPage.customValue");
        this.hosters = jelasticService.getHosters();

        ensureJelasticSettings();

        setSizeFull();
        
        buildLayout();
        loadSettings();
    }

    /**
     * Acts only when the project has no Jelastic settings. In that case it attaches new settings
     * with a WAR build that includes the JDBC driver and context.xml and runs HSQL in process. The
     * app home ".." and the automatic database update flag are set only when the new
     * JelasticSettings comes with no WAR build. Such a project still has a blank login, so
     * loadSettings keeps the form disabled and loads only the app home and the app properties.
     */
    private void ensureJelasticSettings() {
        if (project.getJelastic() == null) {
            JelasticSettings jelasticSettings = new JelasticSettings();
            project.setJelastic(jelasticSettings);

            WarBuildSettings warBuild = jelasticSettings.getWarBuild();
            if (warBuild == null) {
                warBuild = new WarBuildSettings();
                warBuild.setAppHome("..");
                warBuild.setFlag("cuba.automaticDatabaseUpdate", true);
            }
            warBuild.setIncludeJdbcDriver(true);
            warBuild.setIncludeContextXml(true);
            warBuild.setHsqlInProcess(true);
            jelasticSettings.setWarBuild(warBuild);
        }
    }

    /**
     * The registration frame appears only when the stored login is blank. The JDBC driver box, the
     * context.xml box and the core context field are created only for non-HSQL databases. For an
     * HSQL project they stay null, so later code reaches them only behind usesHsqlDb checks or
     * null checks.
     */
    private void buildLayout() {
        VerticalLayout vertical = new VerticalLayout();
        vertical.setWidth(580, Sizeable.Unit.PIXELS);
        vertical.setMargin(new MarginInfo(true, false, false, true));
        setContent(vertical);

        enableCheckBox = new CheckBox(messages.getMessage("CloudDeploymentPropertiesPage.configureCloudDeployment"));
        enableCheckBox.addValueChangeListener(this::onConfigureCloudToggled);

        vertical.addComponent(enableCheckBox);
        if (StringUtils.isBlank(project.getJelastic().getLogin())) {
            addRegistrationFrame(vertical);
        }

        formLayout = new FormLayout();
        formLayout.setWidth(550, Sizeable.Unit.PIXELS);
        formLayout.setSpacing(true);

        Label accountLabel = new Label();
        accountLabel.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.account"));
        formLayout.addComponent(accountLabel);

        emailField = createTextField(TextField.class, "CloudDeploymentPropertiesPage.email", true);
        emailField.addValueChangeListener(this::onEmailChanged);
        formLayout.addComponent(emailField);

        passwordField = createTextField(PasswordField.class, "CloudDeploymentPropertiesPage.password", true);
        passwordField.addValueChangeListener(this::onPasswordChanged);
        formLayout.addComponent(passwordField);

        createProviderSelect();
        formLayout.addComponent(hosterComboBox);

        customHostField = new PickerField();
        customHostField.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.customHost"));
        customHostField.setImmediate(true);
        customHostField.setRequired(true);
        // The required error set here is cleared again just below. The custom host message is then
        // set only by onProviderChanged, when the custom entry is chosen.
        applyRequiredError((Field) customHostField, messages.getMessage("CloudDeploymentPropertiesPage.customHost"), true);
        customHostField.setWidth("100%");
        customHostField.setNullRepresentation("");
        customHostField.addValueChangeListener(this::onCustomHostValueChanged);

        PickerField.Action clickAction = new OpenUrlAction(this, "goToJelasticAdmin");
        clickAction.setIcon(FontAwesome.ARROW_RIGHT);
        clickAction.setDescription(messages.getMessage("CloudDeploymentPropertiesPage.goToJelasticAdmin"));
        customHostField.addAction(clickAction);

        formLayout.addComponent(customHostField);

        Button testConnectionButton = createTestConnectionButton();
        formLayout.addComponent(testConnectionButton);

        customHostField.setEnabledTextField(false);
        customHostField.setRequiredError(null);
        // This is a second value listener on the same field, added after the refreshContexts
        // listener. It captures the local test button, which has no field of its own.
        customHostField.addValueChangeListener(event -> onCustomHostEdited(testConnectionButton, event));

        // Added only after customHostField exists, because onProviderChanged writes to that field.
        hosterComboBox.addValueChangeListener(this::onProviderChanged);

        formLayout.addComponent(createEnvironmentLayout());

        contextField = new ContextSelectField();
        contextField.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.context"));
        contextField.setWidth(fullWidth);
        contextField.setInitialValue("");
        formLayout.addComponent(contextField);

        Label warLabel = new Label();
        warLabel.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.warBuilding"));
        formLayout.addComponent(warLabel);

        appHomeField = createTextField(TextField.class, "CloudDeploymentPropertiesPage.appHome", true);
        formLayout.addComponent(appHomeField);

        webXmlEditor = new WebContextLayout(messages, app, project);
        formLayout.addComponent(webXmlEditor);

        appPropertiesEditor = new AppPropertiesLayout(messages);
        formLayout.addComponent(appPropertiesEditor);

        if (!usesHsqlDb()) {
            includeJdbcDriverBox = createCheckBox("CloudDeploymentPropertiesPage.includeJdbcDriver", false);
            formLayout.addComponent(includeJdbcDriverBox);

            includeContextXmlBox = createCheckBox("CloudDeploymentPropertiesPage.includeContextXml", false);
            formLayout.addComponent(includeContextXmlBox);

            formLayout.addComponent(createCoreContextXmlLayout());
            includeContextXmlBox.addValueChangeListener(this::onIncludeContextXmlChanged);
        }

        vertical.addComponent(formLayout);
        vertical.setExpandRatio(formLayout, 1);
    }

    /**
     * Required flags follow the enabled state, so a disabled form does not report its empty
     * hoster, environment, web.xml or app home fields. The core context field is enabled only when
     * the form is enabled and the include-context.xml box is ticked.
     */
    private void setFormEnabled(boolean enabled) {
        formLayout.setEnabled(enabled);

        if (coreContextXmlField != null) {
            coreContextXmlField.setEnabled(enabled && BooleanUtils.isTrue(includeContextXmlBox.getValue()));
        }
        hosterComboBox.setRequired(enabled);
        environmentField.setRequired(enabled);
        webXmlEditor.setWebXmlRequired(enabled);
        appHomeField.setRequired(enabled);
    }

    /**
     * The text field starts disabled and is switched on by onIncludeContextXmlChanged. In
     * read-only mode the generate button is disabled and gets no click listener.
     */
    private Component createCoreContextXmlLayout() {
        HorizontalLayout layout  = new HorizontalLayout();
        layout.setWidth(fullWidth);
        layout.setCaption(messages.getMessage("CloudDeploymentPropertiesPage.coreContextXml"));
        layout.setSpacing(true);

        coreContextXmlField = createTextField(TextField.class, null, false);
        coreContextXmlField.setEnabled(false);
        layout.addComponent(coreContextXmlField);
        layout.setExpandRatio(coreContextXmlField, 1);

        generateButton = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.generate"));

        if (app.isReadOnlyMode()) {
            generateButton.setEnabled(false);
        } else {
            generateButton.addClickListener(this::onGenerateContextXml);
        }

        layout.addComponent(generateButton);

        return layout;
    }

    /**
     * The dialog is seeded with the project's main DB properties. Its close listener decides
     * whether anything is generated, so cancelling the dialog writes no file.
     */
    private void showContextXmlSettings() {
        final ContextXmlSettingsDialog dialog = new ContextXmlSettingsDialog(app, project.getMainDbProperties());

        app.showWindow(dialog);
        dialog.addCloseListener(event -> onContextXmlClosed(dialog, event));
    }

    /**
     * Loads an HTML page from the classpath into a 220-pixel-high frame above the form.
     */
    private void addRegistrationFrame(VerticalLayout vertical) {
        ClassResource resource = new ClassResource("/com/telsaria/studio/ui/pm/clouddeployment/jelastic-registration-frame.html");
        BrowserFrame frame = new BrowserFrame(null, resource);
        frame.setStyleName("jelastic-registration-frame");
        frame.setWidth("100%");
        frame.setHeight("220px");

        vertical.addComponent(frame);
    }

    /**
     * Takes the text after the first "//", or from the start if there is none, and stops at the
     * first '/' or ':' after that point. The ':' search begins after the scheme, so the scheme's
     * own colon is skipped. For example, with "a//b:9/c" pos is 3, the '/' is at 6 and the ':' is
     * at 4, so the result is "b". For "b/c" the result is "b", and a blank value gives "".
     */
    private String extractHost(String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }

        int pos = value.indexOf("//");
        if (pos == -1)
            pos = 0;
        else
            pos += 2;

        int pos1 = value.indexOf('/', pos);
        if (pos1 < 0)
            pos1 = value.length();

        int pos2 = value.indexOf(':', pos);
        return value.substring(pos, pos2 > 0 && pos2 < pos1 ? pos2 : pos1);
    }

    /**
     * The custom entry is added first, followed by one JelasticHoster item per hoster. Null
     * selection is turned off, and typing filters the items by prefix.
     */
    private void createProviderSelect() {
        hosterComboBox = new ComboBox();
        hosterComboBox.setImmediate(true);
        String fieldName = messages.getMessage("CloudDeploymentPropertiesPage.provider");
        hosterComboBox.setCaption(fieldName);
        hosterComboBox.setRequired(true);
        hosterComboBox.setRequiredError(messages.getMessage(formatRequiredErrorKey, fieldName));
        hosterComboBox.setWidth("100%");
        hosterComboBox.setImmediate(true);
        hosterComboBox.setNullSelectionAllowed(false);
        hosterComboBox.setFilteringMode(FilteringMode.STARTSWITH);

        hosterComboBox.addItem(customValue);
        for (JelasticHoster hoster : hosters) {
            hosterComboBox.addItem(hoster);
        }
    }

    /**
     * Starts disabled. onCustomHostEdited enables it only once the host field holds a bare host
     * name.
     */
    private Button createTestConnectionButton() {
        Button testConnectionButton = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.testConnection"));
        testConnectionButton.setEnabled(false);
        testConnectionButton.addClickListener(this::onTestConnection);
        return testConnectionButton;
    }

    /**
     * The picker's action button and the Check button sit beside the environment field, which
     * takes the spare width through the expand ratio. A change of environment calls
     * refreshContexts.
     */
    private Layout createEnvironmentLayout() {
        HorizontalLayout horizontal = new HorizontalLayout();
        horizontal.setWidth(fullWidth);
        String caption = messages.getMessage("CloudDeploymentPropertiesPage.environment");
        horizontal.setCaption(caption);
        horizontal.setSpacing(true);
        environmentField = new PickerField();

        PickerField.Action clickAction = new ShowEnvironmentsAction(this, "showEnvironments");
        clickAction.setIcon(FontAwesome.ELLIPSIS_H);
        environmentField.addAction(clickAction);

        environmentField.setImmediate(true);
        environmentField.setNullRepresentation("");
        environmentField.setRequired(true);
        environmentField.setRequiredError(messages.getMessage(formatRequiredErrorKey, caption));
        environmentField.setWidth(fullWidth);
        environmentField.addValueChangeListener(this::onEnvironmentChanged);
        horizontal.addComponent(environmentField);
        horizontal.setExpandRatio(environmentField, 1);
        Button checkButton = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.check"));
        checkButton.addClickListener(this::onCheckEnvironment);
        horizontal.addComponent(checkButton);
        return horizontal;
    }

    /**
     * Each validate call throws Validator.InvalidValueException, so the first invalid field stops
     * the check. onCheckEnvironment calls this before it contacts the service.
     */
    final void validateCredentials() {
        emailField.validate();
        passwordField.validate();
        hosterComboBox.validate();
        customHostField.validate();
    }

    /**
     * Builds a new settings object straight from the fields and turns blank text into null. The
     * hoster is kept only when a real JelasticHoster is selected, so the custom entry gives null.
     * The api field always comes from customHostField, which onProviderChanged fills with the
     * widget key of a preset hoster.
     */
    final JelasticSettings collectSettings() {
        JelasticSettings settings = new JelasticSettings();
        settings.setLogin(StringUtils.defaultIfBlank(emailField.getValue(), null));
        settings.setPassword(StringUtils.defaultIfBlank(passwordField.getValue(), null));
        Object hoster = hosterComboBox.getValue();
        settings.setHoster((hoster instanceof JelasticHoster) ? (JelasticHoster) hoster : null);
        settings.setApi(StringUtils.defaultIfBlank(customHostField.getValue(), null));

        settings.setEnvironment(StringUtils.defaultIfBlank(environmentField.getValue(), null));
        settings.setContext(StringUtils.defaultIfBlank(contextField.getValue(), null));

        WarBuildSettings warBuild = new WarBuildSettings();
        warBuild.setAppHome(StringUtils.defaultIfBlank(appHomeField.getValue(), null));
        warBuild.setWebXml(StringUtils.defaultIfBlank(webXmlEditor.getWebXml(), null));

        // For HSQL the include flags and in-process mode are always true and no core context file
        // is set. For other databases in-process mode is left unset and the checkbox values are
        // used.
        if (usesHsqlDb()) {
            warBuild.setHsqlInProcess(true);
            warBuild.setIncludeJdbcDriver(true);
            warBuild.setIncludeContextXml(true);
            warBuild.setCoreContextXml(null);
        } else {
            warBuild.setIncludeJdbcDriver(includeJdbcDriverBox.getValue());
            warBuild.setIncludeContextXml(includeContextXmlBox.getValue());
            warBuild.setCoreContextXml(StringUtils.defaultIfBlank(coreContextXmlField.getValue(), null));
        }

        warBuild.setAppProperties(appPropertiesEditor.getProperties());
        settings.setWarBuild(warBuild);
        return settings;
    }

    /**
     * Renders the jelastic-context.xml template with the platform flag and the driver, URL, user,
     * password and type id of the main database type. It writes the result under the project path
     * and reports the relative path in a tray message.
     */
    private void createDefaultContextXml(String login, String password, String dbUrl) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("platform_6_0_plus", ProjectGroups.isPlatform6Plus(project.getBaseProjectsGroup()));
        DbType dbType = project.getMainDbProperties().getType();
        params.put("project_dbProperties_type_driver", dbType.getDriver());
        params.put("project_dbProperties_url", dbUrl);
        params.put("project_dbProperties_user", login);
        params.put("project_dbProperties_password", password);
        params.put("project_dbProperties_type_id", dbType.getId());

        String contextXml = templateProcessor.process("deployment/jelastic-context.xml", params);

        fileWriter.writeFile(Paths.get(project.getPath(), jelasticContextXmlPath), contextXml);

        app.showTrayMessage(messages.getMessage("CloudDeploymentPropertiesPage.defaultContextXmlCreated", jelasticContextXmlPath));
    }

    /**
     * Reads the project's current main DB type on every call instead of caching it.
     */
    private boolean usesHsqlDb() {
        return DbType.HSQL_DB.equals(project.getMainDbProperties().getType());
    }

    /**
     * The try/finally makes sure loadingSettings is reset even if loading fails. A blank login
     * takes the disabled branch, and savedSettings then stays as it was. Each setValue on the
     * email, password, custom host or environment field fires its listener, so refreshContexts can
     * run several times during one load.
     */
    private void loadSettings() {
        loadingSettings = true;
        try {
            JelasticSettings jelastic = project.getJelastic();

            if (jelastic == null || StringUtils.isBlank(jelastic.getLogin())) {
                if (jelastic != null && jelastic.getWarBuild() != null) {
                    appHomeField.setValue(jelastic.getWarBuild().getAppHome());
                    appPropertiesEditor.setProperties(jelastic.getWarBuild().getAppProperties());
                }
                enableCheckBox.setValue(false);
                setFormEnabled(false);
                return;
            }
            enableCheckBox.setValue(true);

            emailField.setValue(jelastic.getLogin());
            passwordField.setValue(jelastic.getPassword());
            hosterComboBox.setValue(jelastic.getHoster());
            JelasticHoster hoster = jelastic.getHoster();
            String api = jelastic.getApi();
            // Handles stored settings that have an api but no hoster. If the api equals a known
            // hoster's widget key, that hoster is selected. Otherwise the custom entry is selected
            // and the api goes into the custom host field. Selecting a hoster fires
            // onProviderChanged, which copies the widget key into customHostField.
            if (hoster == null && StringUtils.isNotEmpty(api)) {
                hoster = findHosterByWidgetKey(api);
                if (hoster != null) {
                    hosterComboBox.setValue(hoster);
                } else {
                    hosterComboBox.setValue(customValue);
                    customHostField.setValue(api);
                }
            }

            environmentField.setValue(jelastic.getEnvironment());
            contextField.setValue(jelastic.getContext());
            refreshContexts();

            WarBuildSettings warBuild = jelastic.getWarBuild();
            appHomeField.setValue(warBuild.getAppHome());
            webXmlEditor.setWebXml(warBuild.getWebXml());
            if (!usesHsqlDb()) {
                includeJdbcDriverBox.setValue(BooleanUtils.toBooleanDefaultIfNull(warBuild.isIncludeJdbcDriver(), WarBuildSettings.DEFAULT_INCLUDE_JDBC_DRIVER));
                includeContextXmlBox.setValue(BooleanUtils.toBooleanDefaultIfNull(warBuild.isIncludeContextXml(), WarBuildSettings.DEFAULT_INCLUDE_CONTEXT_XML));
                coreContextXmlField.setValue(warBuild.getCoreContextXml());
            }

            Map<String, Object> appProperties = warBuild.getAppProperties();
            appPropertiesEditor.setProperties(appProperties);

            // Records the loaded state as the baseline, so isModified compares later edits against
            // what was just loaded.
            savedSettings = collectSettings();
        } finally {
            loadingSettings = false;
        }
    }

    /**
     * The service is asked for contexts only when the environment, login, password and host are
     * all non-empty. If any is missing, or the lookup fails or finds nothing, the popup is
     * disabled and its description shows the reason. A service failure is also shown as a tray
     * message.
     */
    private void refreshContexts() {
        String env = environmentField.getValue();
        String login = emailField.getValue();
        String password = passwordField.getValue();
        String host = customHostField.getValue();
        PopupButton popupButton = contextField.getPopupButton();
        if (StringUtils.isNotEmpty(env) && StringUtils.isNotEmpty(login) && StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(host)) {
            List<String> contexts;
            try {
                contexts = jelasticService.findContexts(env, login, password, host);
            } catch (JelasticException e) {
                showContextError(e.getMessage());
                app.showTrayMessage(e.getMessage());
                return;
            }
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
     * Makes the list one row taller than the number of items, so 3 contexts give 4 rows. Each call
     * replaces the popup content and enables the button.
     */
    private void showContextPopup(PopupButton popupButton, List<String> items) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);
        items.forEach(listSelect::addItem);
        listSelect.setRows(items.size() + 1);
        listSelect.addValueChangeListener(event -> onContextSelected(popupButton, listSelect, event));
        popupButton.setContent(listSelect);
        popupButton.setEnabled(true);
    }

    private void showContextError(String message) {
        contextField.getPopupButton().setEnabled(false);
        contextField.getPopupButton().setDescription(message);
    }

    /**
     * A linear search over the hosters fetched in the constructor. It returns the first hoster
     * whose widget key equals the argument, or null if none matches.
     */
    @Nullable
    private JelasticHoster findHosterByWidgetKey(String widgetKey) {
        for (JelasticHoster hoster : hosters) {
            if (hoster.getWidgetKey().equals(widgetKey)) {
                return hoster;
            }
        }
        return null;
    }

    /**
     * With an empty key the checkbox has no caption, so a required error would fall back to the
     * generic message.
     */
    private CheckBox createCheckBox(@Nullable String captionMessageKey, boolean required) {
        CheckBox checkBox = new CheckBox();

        String caption = null;
        if (StringUtils.isNotEmpty(captionMessageKey)) {
            caption = messages.getMessage(captionMessageKey);
            checkBox.setCaption(caption);
        }
        checkBox.setRequired(required);
        applyRequiredError(checkBox, caption, required);
        return checkBox;
    }

    /**
     * Creates the field by reflection, so fieldClass needs an accessible no-argument constructor.
     * Reflection failures are rethrown as a RuntimeException that names the class. An empty
     * caption key gives a field with no caption and the generic required message.
     */
    private <T extends AbstractTextField> T createTextField(Class<T> fieldClass, @Nullable String captionMessageKey, boolean required) {
        T textField;
        try {
            textField = fieldClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Error creating the '" + fieldClass + "' component instance", e);
        }
        String caption = null;
        if (StringUtils.isNotEmpty(captionMessageKey)) {
            caption = messages.getMessage(captionMessageKey);
            textField.setCaption(caption);
        }
        textField.setImmediate(true);
        textField.setRequired(required);
        applyRequiredError(textField, caption, required);
        textField.setWidth(fullWidth);
        textField.setNullRepresentation("");
        return fieldClass.cast(textField);
    }

    /**
     * Does nothing for optional fields. Required fields get the caption-formatted message, or the
     * generic one when the caption is null.
     */
    private void applyRequiredError(Field field, String caption, boolean required) {
        if (required) {
            String requiredError;
            if (caption == null) {
                requiredError = messages.getMessage(requiredErrorKey);
            } else {
                requiredError = messages.getMessage(formatRequiredErrorKey, caption);
            }
            field.setRequiredError(requiredError);
        }
    }

    /**
     * When enabled, the project gets a new JelasticSettings with an empty WarBuildSettings,
     * because mergeSettings writes into getWarBuild() and would otherwise have nothing to fill.
     * When disabled, the settings are removed and the baseline is cleared, so isModified goes back
     * to comparing the checkbox alone.
     */
    @Override
    public void save() {
        if (BooleanUtils.isTrue(enableCheckBox.getValue())) {
            JelasticSettings jelastic = new JelasticSettings();
            jelastic.setWarBuild(new WarBuildSettings());
            mergeSettings(jelastic);
            project.setJelastic(jelastic);
        } else {
            project.setJelastic(null);
            savedSettings = null;
        }
    }

    /**
     * Copies the collected values into the target. A blank web.xml or core context path is not
     * copied, so the target keeps its own value.
     */
    private void mergeSettings(JelasticSettings jelastic) {
        JelasticSettings collected = collectSettings();

        jelastic.setLogin(collected.getLogin());
        jelastic.setPassword(collected.getPassword());
        jelastic.setHoster(collected.getHoster());
        jelastic.setApi(collected.getApi());

        jelastic.setEnvironment(collected.getEnvironment());
        jelastic.setContext(collected.getContext());

        WarBuildSettings warBuild = jelastic.getWarBuild();

        WarBuildSettings collectedWarBuild = collected.getWarBuild();
        warBuild.setAppHome(collectedWarBuild.getAppHome());
        if (StringUtils.isNotBlank(collectedWarBuild.getWebXml())) {
            warBuild.setWebXml(collectedWarBuild.getWebXml());
        }
        warBuild.setIncludeJdbcDriver(collectedWarBuild.isIncludeJdbcDriver());
        warBuild.setIncludeContextXml(collectedWarBuild.isIncludeContextXml());
        if (StringUtils.isNotBlank(collectedWarBuild.getCoreContextXml())) {
            warBuild.setCoreContextXml(collectedWarBuild.getCoreContextXml());
        }

        // The in-process flag is copied only for HSQL, the only case where collectSettings sets
        // it.
        if (usesHsqlDb()) {
            warBuild.setHsqlInProcess(collectedWarBuild.isHsqlInProcess());
        }

        warBuild.setAppProperties(collectedWarBuild.getAppProperties());

        // save email and password outside of jelastic settings
        project.setConfigValue("jelasticEmail", collected.getLogin(), ConfigKeys.CREDENTIALS);
        project.setConfigValue("jelasticPassword", collected.getPassword(), ConfigKeys.CREDENTIALS);

        // Persists only after both the settings and the credential config values are in the
        // project, and then moves the baseline to the collected state.
        projectStore.save(project);
        savedSettings = collected;
    }

    /**
     * A disabled panel is always valid. Otherwise the fields are checked in form order and the
     * first failure stops the check. Its message is shown in the tray, or a generic validation
     * message if the exception has no text.
     */
    @Override
    public boolean isValid() {
        if (BooleanUtils.isFalse(enableCheckBox.getValue())) {
            return true;
        }
        try {
            emailField.validate();
            passwordField.validate();
            hosterComboBox.validate();
            customHostField.validate();
            environmentField.validate();
            contextField.validate();
            appHomeField.validate();
            webXmlEditor.validate();
            if (!usesHsqlDb()) {
                includeJdbcDriverBox.validate();
                includeContextXmlBox.validate();
                coreContextXmlField.validate();
            }
            appPropertiesEditor.validateProperties();
            return true;
        } catch (Validator.InvalidValueException e) {
            String message = StringUtils.isNotEmpty(e.getMessage()) ?
                    e.getMessage() : messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
            app.showTrayMessage(message);
        }
        return false;
    }

    /**
     * The panel counts as modified when cloud deployment is enabled with no baseline, when it is
     * disabled but a baseline exists, or when both exist and the collected settings differ from
     * the baseline. For example, ticking the box on a project with no login gives a null baseline
     * and a true value, so the panel is modified.
     */
    @Override
    public boolean isModified() {
        return savedSettings == null && BooleanUtils.isTrue(enableCheckBox.getValue())
                || savedSettings != null && BooleanUtils.isFalse(enableCheckBox.getValue())
                || savedSettings != null && !savedSettings.equals(collectSettings());
    }

    /**
     * The listener is called again with null by the listSelect.setValue(null) reset below, so it
     * returns early on null. That reset lets the same context be picked again the next time the
     * popup opens.
     */
    private void onContextSelected(PopupButton popupButton, ListSelect listSelect, Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        if (value == null) {
            return;
        }
        contextField.setValue(ObjectUtils.toString(value, ""));
        popupButton.setPopupVisible(false);
        listSelect.setValue(null);
    }

    /**
     * Credentials are validated first, so the remote check never runs with a missing field.
     * Validation failures and service failures both end in a tray message.
     */
    private void onCheckEnvironment(Button.ClickEvent event) {
        try {
            validateCredentials();
            jelasticService.checkEnvironment(emailField.getValue(), passwordField.getValue(),
                    environmentField.getValue(), customHostField.getValue(),
                    project.getMainDbProperties().getType());
            app.showTrayMessage(messages.getMessage("CloudDeploymentPropertiesPage.compatibleEnvironment"));
        } catch (JelasticException e) {
            app.showTrayMessage(e.getMessage());
        } catch (Validator.InvalidValueException e) {
            String message = StringUtils.isNotEmpty(e.getMessage()) ?
                    e.getMessage() : messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
            app.showTrayMessage(message);
        }
    }

    private void onEnvironmentChanged(Property.ValueChangeEvent event) {
        refreshContexts();
    }

    /**
     * Runs without validating the fields, because the button is enabled only after
     * onCustomHostEdited accepts the host. On failure a fixed title is shown with the service's
     * message as its description.
     */
    private void onTestConnection(Button.ClickEvent event) {
        try {
            jelasticService.testConnection(emailField.getValue(), passwordField.getValue(),
                    customHostField.getValue());
            app.showTrayMessage(messages.getMessage("CloudDeploymentPropertiesPage.connectionSuccessful"));
        } catch (JelasticException ex) {
            app.showTrayMessageWithDescription(messages.getMessage("CloudDeploymentPropertiesPage.connectionFailed"), ex.getMessage());
        }
    }

    /**
     * Only a committed dialog writes the file. The field then shows the relative path of the
     * generated file.
     */
    private void onContextXmlClosed(ContextXmlSettingsDialog dialog, Window.CloseEvent event) {
        if (dialog.isCommitted()) {
            createDefaultContextXml(dialog.getUser(), dialog.getPassword(), dialog.getUrl());
            coreContextXmlField.setValue(jelasticContextXmlPath);
        }
    }

    /**
     * If the file already exists, the user must confirm first. Choice index 0 is the first button,
     * YES, and any other choice leaves the file as it is.
     */
    private void onGenerateContextXml(Button.ClickEvent event) {
        Path contextXmlPath = Paths.get(project.getPath(), jelasticContextXmlPath);
        if (Files.exists(contextXmlPath)) {
            app.showOptionsDialog(
                    messages.getMessage("CloudDeploymentPropertiesPage.createFileTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.errorOnCreateFile",
                            contextXmlPath.toAbsolutePath()),
                    new String[] {
                            messages.getMessage(MessageKeys.YES),
                            messages.getMessage(MessageKeys.NO)
                    },
                    choice -> {
                        if (choice == 0) {
                            showContextXmlSettings();
                        }
                    }
            );
        } else {
            showContextXmlSettings();
        }
    }

    /**
     * Registered only for non-HSQL projects, where both components exist. The generate button and
     * the path field follow the checkbox together.
     */
    private void onIncludeContextXmlChanged(Property.ValueChangeEvent event) {
        Boolean booleanValue = includeContextXmlBox.getValue();
        coreContextXmlField.setEnabled(booleanValue);
        generateButton.setEnabled(booleanValue);
    }

    /**
     * The custom entry makes the host editable and required. A real hoster writes its widget key
     * into the host field, locks the field and clears the required error. That setValue fires both
     * host listeners, so the contexts are refreshed and the test button is re-evaluated.
     */
    private void onProviderChanged(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        if (value instanceof String && customValue.equals(value)) {
            customHostField.setEnabledTextField(true);
            customHostField.setRequiredError(messages.getMessage(formatRequiredErrorKey, customHostField.getCaption()));
        } else if (value instanceof JelasticHoster) {
            JelasticHoster hoster = (JelasticHoster) value;
            customHostField.setValue(hoster.getWidgetKey());
            customHostField.setEnabledTextField(false);
            customHostField.setRequiredError(null);
        }
    }


    /**
     * A value that is not yet a bare host is replaced with its extracted host. That setValue fires
     * this listener again, and the second pass enables the button. For example, "a//b:9/c" becomes
     * "b" first and enables the button on the next event. A blank value disables the button.
     */
    private void onCustomHostEdited(Button button, Property.ValueChangeEvent event) {
        String value = customHostField.getValue();
        if (StringUtils.isNotBlank(value)) {
            String host = extractHost(value);
            if (value.equals(host)) {
                button.setEnabled(true);
            } else {
                customHostField.setValue(host);
            }
        } else {
            button.setEnabled(false);
        }
    }

    private void onCustomHostValueChanged(Property.ValueChangeEvent event) {
        refreshContexts();
    }

    private void onPasswordChanged(Property.ValueChangeEvent event) {
        refreshContexts();
    }

    private void onEmailChanged(Property.ValueChangeEvent event) {
        refreshContexts();
    }

    private void onConfigureCloudToggled(Property.ValueChangeEvent event) {
        boolean value = (boolean) event.getProperty().getValue();
        DbType dbType = project.getMainDbProperties().getType();

        // the cloud info dialog is shown for database types other than HSQL and "other"
        boolean showCloudInfo = !loadingSettings &&
                value &&
                !DbType.HSQL_DB.equals(dbType) &&
                !DbType.OTHER_DB.equals(dbType);

        // When the dialog is shown, the box is reset to false. That reset fires this listener
        // again with false, which disables the form, so for these database types the form cannot
        // be enabled from this checkbox.
        if (showCloudInfo) {
            app.showOptionsDialog(
                    messages.getMessage("ProjectNavigatorContent.cloudInfoDialog.title"),
                    String.format(messages.getMessage("ProjectNavigatorContent.cloudInfoDialog.msg"), dbType),
                    new String[]{messages.getMessage(MessageKeys.OK)}, null
            );
            enableCheckBox.setValue(false);
        } else {
            setFormEnabled(value);
        }

    }

}
