/*
 * Edits studio and project settings on one scrollable form. The constructor builds the widgets
 * first and then fills them. loadSettings copies the stored settings into a SettingsHolder
 * snapshot, and loadValues copies that snapshot into the widgets. Saving goes through afterSave to
 * saveSettings, which validates, writes each widget back at user or project scope and applies hot
 * deploy, functionality, keyword and plugin changes. It then persists the project and refreshes
 * the snapshot. isPageEnabled compares the widgets with the snapshot and either allows closing at
 * once or opens a save or discard dialog.
 */
package com.telsaria.studio.ui.namelist;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.HotDeployService;
import com.telsaria.studio.backend.history.EditorSettings;
import com.telsaria.studio.backend.m.SettingScope;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.backend.settings.SettingsHolder;
import com.telsaria.studio.backend.settings.StudioSettings;
import com.telsaria.studio.backend.plugin.dynamic.DynamicHook;
import com.telsaria.studio.backend.pm.ProjectStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ConfigChangedEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.AccessModifier;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.app.StudioFunctionalityWindow;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.screendesigner.HotDeploySettingsEditor;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioSettingsPage extends AbstractPage implements SearchItemProvider {
    public static final String PAGE_ID = "studio_settings";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Project that is read on load, written on save and also handed to the hot deploy editor.
     */
    private Project settings;

    private CheckBox askBeforeClosing;

    private CheckBox showPortInUse;

    private CheckBox separatelyDropScripts;

    private CheckBox useNvarcharForMssql;

    private CheckBox askExecuteRemoveScripts;

    private CheckBox rememberLocalChanges;

    private CheckBox displayXmlAttributesOnSeparateLines;

    private CheckBox showInfoOutdatedScheme;

    private CheckBox askToSetInstanceName;

    private CheckBox makePluralForm;

    private CheckBox scriptNameFormat;

    private CheckBox repeatEntityPackageForScreen;

    private CheckBox separateEntityPackageWithUnderscore;

    /**
     * Package-private so that MaxLineLengthToggle can enable, require and clear it.
     */
    TextField maxXmlLineLength;

    private TextField doNotDeleteColumnsStartedWith;

    private TextField columnLengthOfEnums;

    private TextField defaultPackageForScreen;

    private OptionGroup accessModifier;

    /**
     * Snapshot of the stored values as they were last loaded. isPageEnabled compares the widgets
     * against it to detect unsaved edits. saveSettings compares against it before refreshing it.
     */
    private SettingsHolder values;


    private CheckBox instantHotDeploy;

    private Button hotDeployButton;

    private HotDeploySettingsEditor hotDeployController;

    private HotDeployService hotDeploySettings;

    private DynamicHook pluginRegistry;

    private final ToolsPanel projectPresenter;

    private final ProjectStore projectRepository;

    private EditorSettings historyService;

    /**
     * Each name that getNames returns at save time is removed from the stored freeDbmsKeywords
     * list. A non-empty getNames counts as an unsaved change.
     */
    private NameListEditor keywordsPanel;

    /**
     * Each name that getNames returns at save time is uninstalled through pluginRegistry. A
     * non-empty getNames counts as an unsaved change.
     */
    private NameListEditor pluginsPanel;

    private com.telsaria.studio.backend.vcs.EventService versionControl;

    private StudioFunctionalityWindow functionalityWindow;

    public StudioSettingsPage(App app, PageNavigator pageNavigator, Messages messages,
                              EditorSettings historyService, Project settings,
                              HotDeployService hotDeploySettings, DynamicHook pluginRegistry, ToolsPanel projectPresenter,
                              ProjectStore projectRepository, com.telsaria.studio.backend.vcs.EventService versionControl) {
        super(app, pageNavigator, messages, historyService);

        this.historyService = historyService;
        this.settings = settings;
        this.hotDeploySettings = hotDeploySettings;
        this.pluginRegistry = pluginRegistry;
        this.projectPresenter = projectPresenter;
        this.projectRepository = projectRepository;
        this.versionControl = versionControl;

        // The order matters. buildLayout creates every widget, and loadValues dereferences them,
        // so loadValues must run after it.
        Button okBtn = createOkButton();
        addButtonBeforeClose(okBtn);

        buildLayout();

        loadValues();
    }

    @Override
    public void onShow() {
        // Points the help context at the settings topic each time the page is shown.
        HotDeploySettingsEditor.post(new HelpContextChangeEvent(this, "settings_page", null, null));
    }

    /**
     * Starts from a fresh SettingsHolder so the snapshot reflects only what is stored now. Instant
     * hot deploy is the one exception: it is read live from hotDeploySettings and not from the
     * snapshot.
     */
    private void loadValues() {
        values = new SettingsHolder();
        loadSettings();

        askBeforeClosing.setValue(values.isAskBeforeClosing());
        showPortInUse.setValue(values.isShowPortInUse());
        separatelyDropScripts.setValue(values.isSeparatelyDropScripts());
        useNvarcharForMssql.setValue(values.isUseNvarcharForMssql());
        askExecuteRemoveScripts.setValue(values.isAskExecuteRemoveScripts());
        rememberLocalChanges.setValue(values.isRememberLocalChanges());
        showInfoOutdatedScheme.setValue(values.isShowInfoOutdatedScheme());
        askToSetInstanceName.setValue(values.isAskToSetInstanceName());
        makePluralForm.setValue(values.isMakePluralForm());
        scriptNameFormat.setValue(values.isScriptNameMinuteFormat());
        repeatEntityPackageForScreen.setValue(values.isRepeatEntityPackageForScreen());
        separateEntityPackageWithUnderscore.setValue(values.isSeparateEntityPackageWithUnderscore());
        defaultPackageForScreen.setValue(values.getDefaultPackageForScreen());
        doNotDeleteColumnsStartedWith.setValue(values.getDoNotDeleteColumnsStartedWith());
        columnLengthOfEnums.setValue(values.getColumnLengthOfEnums());
        accessModifier.setValue(values.getAccessModifier());

        displayXmlAttributesOnSeparateLines.setValue(values.isDisplayXmlAttributesOnSeparateLines());
        // Setting this to true fires the listener from buildLayout, which shows the hot deploy
        // button.
        instantHotDeploy.setValue(hotDeploySettings.isInstantHotDeploy());

        // Mirrors MaxLineLengthToggle for the stored state. When attributes go on separate lines,
        // there is no line length, so the field is blank and cannot be edited.
        if (values.isDisplayXmlAttributesOnSeparateLines()) {
            maxXmlLineLength.setValue(null);
            maxXmlLineLength.setRequired(false);
            maxXmlLineLength.setEnabled(false);
        } else {
            maxXmlLineLength.setEnabled(true);
            maxXmlLineLength.setRequired(true);

            // 120 is used when no line length is stored
            Integer maxLineLengthDef = values.getMaxXmlLineLength() == null ? 120 : values.getMaxXmlLineLength();
            // The value is non-null here, so this yields text such as "120". The null fallback
            // only matters for a null input.
            maxXmlLineLength.setValue(ObjectUtils.toString(maxLineLengthDef, null));
        }
        // Attached only after the initial values are in place, so loading never runs the toggle or
        // replaces a stored length with 120.
        displayXmlAttributesOnSeparateLines.addValueChangeListener(new MaxLineLengthToggle(this));
        // Gives focus to the first checkbox on the form.
        rememberLocalChanges.focus();
    }

    /**
     * Only refreshes the snapshot and never touches the widgets. That lets saveSettings call it
     * afterwards without disturbing what the user sees.
     */
    private void loadSettings() {
        values.setAskBeforeClosing(StudioSettings.isAskBeforeClosing(settings));
        values.setShowPortInUse(StudioSettings.isShowPortInUse(settings));
        values.setSeparatelyDropScripts(StudioSettings.isSeparatelyDropScripts(settings));
        values.setUseNvarcharForMssql(StudioSettings.isUseNvarcharForMssql(settings));
        values.setAskExecuteRemoveScripts(StudioSettings.isAskExecuteRemoveScripts(settings));
        values.setRememberLocalChanges(StudioSettings.isRememberLocalChanges(settings));
        String showInfoOutdatedSchemeSetting = settings.getSetting("showInfoOutdatedScheme");
        // A missing setting means true. Otherwise Boolean.valueOf applies, so "false" gives false,
        // "TRUE" gives true and any other text gives false. This matches saveSettings, which
        // stores null for a checked box.
        values.setShowInfoOutdatedScheme(!(showInfoOutdatedSchemeSetting != null) || Boolean.valueOf(showInfoOutdatedSchemeSetting));
        values.setAskToSetInstanceName(StudioSettings.isAskToSetInstanceName(settings));
        // The defaults follow the same storage rule. makePluralForm is stored only as "false", so
        // an absent key means true, while the other three are stored only as "true".
        values.setMakePluralForm(Boolean.valueOf(settings.getSettingOrDefault("makePluralForm", "true")));
        values.setScriptNameMinuteFormat(Boolean.valueOf(settings.getSettingOrDefault("scriptNameMinuteFormat", "false")));
        values.setRepeatEntityPackageForScreen(Boolean.valueOf(settings.getSettingOrDefault("repeatEntityPackageForScreen", "false")));
        values.setSeparateEntityPackageWithUnderscore(Boolean.valueOf(settings.getSettingOrDefault("separateEntityPackageWithUnderscore", "false")));
        values.setDefaultPackageForScreen(settings.getSetting("settingsDefaultPackageForScreen"));
        values.setDisplayXmlAttributesOnSeparateLines(StudioSettings.isDisplayXmlAttributesOnSeparateLines(settings));
        // A length is recorded only when attributes share a line. Otherwise the snapshot holds
        // null, which mirrors the cleared field.
        if (!values.isDisplayXmlAttributesOnSeparateLines()) {
            values.setMaxXmlLineLength(StudioSettings.getMaxXmlLineLength(settings, 120));
        } else {
            values.setMaxXmlLineLength(null);
        }
        values.setDoNotDeleteColumnsStartedWith(settings.getSetting("doNotDeleteColumnsStartedWith"));
        values.setColumnLengthOfEnums(StudioSettings.getColumnLengthOfEnums(settings));
        values.setAccessModifier(AccessModifier.fromId(settings.getSetting("defaultAccessModifier")));
    }

    @Nullable
    private String getMaxXmlLineLengthText() {
        // The field value is already text, so this only carries null through as null instead of
        // the string "null".
        return ObjectUtils.toString(maxXmlLineLength.getValue(), null);
    }

    @Nullable
    public String trimmedText(TextField field) {
        // Blank input counts as absent. For example, "  com.app  " gives "com.app", while "" or "
        // " gives null, both when saving and when comparing with the snapshot.
        return StringUtils.trimToNull(field.getValue());
    }

    /**
     * The form sits inside a 580-pixel-wide vertical layout held by a full-size Panel, so the
     * content scrolls when it grows taller than the page. The plugin and keyword editors are added
     * below the form. Fields appear in the order they are added.
     */
    private void buildLayout() {
        FormGridLayout form = new FormGridLayout();
        form.setSpacing(true);
        form.setMargin(true);
        form.setWidth(100, Unit.PERCENTAGE);

        Panel scrollPanel = new Panel();
        scrollPanel.setSizeFull();

        VerticalLayout scrollContent = new VerticalLayout();
        scrollContent.setWidth(580, Unit.PIXELS);

        scrollPanel.setContent(scrollContent);

        scrollContent.setSpacing(true);
        scrollContent.addComponent(form);

        contentLayout.addComponent(scrollPanel);
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        rememberLocalChanges = new CheckBox(messages.getMessage("SettingsPage.rememberLocalChanges"));
        rememberLocalChanges.setImmediate(true);
        form.addField(rememberLocalChanges);

        askBeforeClosing = new CheckBox(messages.getMessage("SettingsPage.askBeforeClosing"));
        askBeforeClosing.setImmediate(true);
        form.addField(askBeforeClosing);

        separatelyDropScripts = new CheckBox(messages.getMessage("SettingsPage.separatelyDropScripts"));
        separatelyDropScripts.setImmediate(true);
        form.addField(separatelyDropScripts);

        askExecuteRemoveScripts = new CheckBox(messages.getMessage("SettingsPage.askExecuteRemoveScripts"));
        askExecuteRemoveScripts.setImmediate(true);
        form.addField(askExecuteRemoveScripts);

        useNvarcharForMssql = new CheckBox(messages.getMessage("SettingsPage.useNvarcharForMssql"));
        useNvarcharForMssql.setImmediate(true);
        form.addField(useNvarcharForMssql);

        showPortInUse = new CheckBox(messages.getMessage("SettingsPage.showPortInUse"));
        showPortInUse.setImmediate(true);
        form.addField(showPortInUse);

        showInfoOutdatedScheme = new CheckBox(messages.getMessage("SettingsPage.showInfoOutdatedScheme"));
        showInfoOutdatedScheme.setImmediate(true);
        form.addField(showInfoOutdatedScheme);

        askToSetInstanceName = new CheckBox(messages.getMessage("SettingsPage.askToSetInstanceName"));
        askToSetInstanceName.setImmediate(true);
        form.addField(askToSetInstanceName);

        makePluralForm = new CheckBox(messages.getMessage("SettingsPage.makePluralForm"));
        makePluralForm.setImmediate(true);
        form.addField(makePluralForm);

        scriptNameFormat = new CheckBox(messages.getMessage("SettingsPage.scriptNameFormat"));
        scriptNameFormat.setImmediate(true);
        form.addField(scriptNameFormat);

        repeatEntityPackageForScreen = new CheckBox(messages.getMessage("SettingsPage.repeatEntityPackageForScreen"));
        repeatEntityPackageForScreen.setImmediate(true);
        form.addField(repeatEntityPackageForScreen);

        separateEntityPackageWithUnderscore = new CheckBox(messages.getMessage("SettingsPage.separateEntityPackageWithUnderscore"));
        separateEntityPackageWithUnderscore.setImmediate(true);
        form.addField(separateEntityPackageWithUnderscore);

        displayXmlAttributesOnSeparateLines = new CheckBox(messages.getMessage("SettingsPage.displayXmlAttributesOnSeparateLines"));
        displayXmlAttributesOnSeparateLines.setImmediate(true);
        form.addField(displayXmlAttributesOnSeparateLines);

        maxXmlLineLength = new TextField(messages.getMessage("SettingsPage.maxXmlLineLength"));
        maxXmlLineLength.setImmediate(true);
        maxXmlLineLength.setNullRepresentation("");
        maxXmlLineLength.setRequired(true);
        maxXmlLineLength.setRequiredError("Field '" + messages.getMessage("SettingsPage.maxXmlLineLength") + "' is required");
        // The minimum is null, so this validator sets no lower bound. The minimum of 30 is checked
        // separately in validateInput. The converter makes the validator see an Integer instead of
        // the raw text.
        maxXmlLineLength.addValidator(new IntegerRangeValidator(messages.getMessage("SettingsPage.maxXmlLineLengthNotInteger"), null, Integer.MAX_VALUE));
        maxXmlLineLength.setConverter(new StringToIntegerConverter());
        maxXmlLineLength.setWidth(100, Unit.PERCENTAGE);
        form.addField(maxXmlLineLength);

        doNotDeleteColumnsStartedWith = new TextField(messages.getMessage("SettingsPage.doNotDeleteColumnsStartedWith"));
        doNotDeleteColumnsStartedWith.setImmediate(true);
        doNotDeleteColumnsStartedWith.setNullRepresentation("");
        doNotDeleteColumnsStartedWith.setWidth(100, Unit.PERCENTAGE);
        form.addField(doNotDeleteColumnsStartedWith);

        columnLengthOfEnums = new TextField(messages.getMessage("SettingsPage.columnLengthOfEnums"));
        columnLengthOfEnums.setImmediate(true);
        columnLengthOfEnums.setNullRepresentation("");
        columnLengthOfEnums.setWidth(100, Unit.PERCENTAGE);
        form.addField(columnLengthOfEnums);

        defaultPackageForScreen = new TextField(messages.getMessage("SettingsPage.defaultPackageForScreen"));
        defaultPackageForScreen.setImmediate(true);
        defaultPackageForScreen.setNullRepresentation("");
        defaultPackageForScreen.setWidth(100, Unit.PERCENTAGE);
        form.addField(defaultPackageForScreen);

        accessModifier = new OptionGroup(messages.getMessage("SettingsPage.accessModifier"));
        accessModifier.setImmediate(true);
        accessModifier.setStyleName("horizontal");
        accessModifier.addItem(AccessModifier.PROTECTED);
        accessModifier.addItem(AccessModifier.PRIVATE);
        form.addField(accessModifier);

        hotDeployController = new HotDeploySettingsEditor(app, hotDeploySettings, settings);
        hotDeployButton = new StudioButton(messages.getMessage("SettingsPage.hotDeploySettings"));
        // Enabled only when the app is writable and a Tomcat path is known. onConfigChanged
        // recomputes the same condition.
        hotDeployButton.setEnabled(!app.isReadOnly() && !"<unknown>".equals(settings.getTomcatPath()));

        hotDeployButton.addClickListener(event -> {
            // Reloads on every click so the window shows the current mappings and not edits left
            // from an earlier opening.
            hotDeployController.reload();
            app.openWindow(hotDeployController);
        });
        hotDeployController.reload();
        instantHotDeploy = new CheckBox(messages.getMessage("SettingsPage.instantHotDeploy"));
        instantHotDeploy.setImmediate(true);
        // the hot deploy settings button is shown only while instant hot deploy is on
        instantHotDeploy.addValueChangeListener(event -> {
            boolean visible = (boolean) event.getProperty().getValue();
            form.setVisibleField(hotDeployButton, visible);
        });

        form.addField(instantHotDeploy);
        form.addField(hotDeployButton);
        // Starting visibility comes from the stored flag. Later changes go through the listener
        // above.
        form.setVisibleField(hotDeployButton, hotDeploySettings.isInstantHotDeploy());

        // Created once and reused. Each opening records its current states first, and saveSettings
        // persists it.
        functionalityWindow = new StudioFunctionalityWindow(app, false);

        Button togglePanelsBtn = new StudioButton(messages.getMessage("SettingsPage.functionalitySettingsBtn"));
        togglePanelsBtn.setEnabled(!app.isReadOnly());
        togglePanelsBtn.addClickListener(event -> {
            functionalityWindow.storeStates();
            app.openWindow(functionalityWindow);
        });
        form.addField(togglePanelsBtn);

        pluginsPanel = createPluginsPanel();
        scrollContent.addComponent(pluginsPanel);

        keywordsPanel = createKeywordsPanel();
        scrollContent.addComponent(keywordsPanel);
    }

    private NameListEditor createKeywordsPanel() {
        NameListEditor keywordsPanel = new NameListEditor(this,messages.getMessage("SettingsPage.acceptedReservedWords"));
        // The editor starts with the stored freeDbmsKeywords values.
        keywordsPanel.addNames(settings.getSettingValues("freeDbmsKeywords"));
        return keywordsPanel;
    }

    private NameListEditor createPluginsPanel() {
        NameListEditor pluginsPanel = new NameListEditor(this, messages.getMessage("SettingsPage.installedPlugins"));
        pluginsPanel.addNames(pluginRegistry.getInstalledPlugins());
        return pluginsPanel;
    }

    /**
     * Validates only while the field is enabled, because a disabled field is blank on purpose.
     * isPageEnabled calls this too, so closing the page can show the same warning or error dialogs
     * as saving.
     */
    private boolean validateInput() {
        if (maxXmlLineLength.isEnabled()) {
            try {
                // Throws InvalidValueException when the required field is empty, or when the text
                // fails conversion or range validation.
                maxXmlLineLength.validate();

                String text = getMaxXmlLineLengthText();
                if (text == null) {
                    return true;
                }

                // Valid text is compared with the minimum. For example, "25" gives 25, which is
                // below 30, so a warning is shown and the method returns false. "120" passes.
                Integer value = Integer.valueOf(Integer.parseInt(text));
                if (value < 30) {
                    app.showWarning(messages.format("SettingsPage.maxXmlLineLengthMinLength", new Object[]{30}));
                    return false;
                }
                return true;
            } catch (InvalidValueException e) {
                app.showError("Validation error", e.getMessage());
                return false;
            }
        }
        return true;
    }

    private void saveSettings(boolean close) {
        // A validation failure stops the save before any setting is written.
        if (!validateInput())
            return;

        // Only non-default values are stored. For options that are on by default, checked stores
        // null (key absent) and unchecked stores "false". Options that are off by default work the
        // other way round: checked stores "true". Each value goes to user or project scope as
        // given.
        settings.setSetting("askBeforeClosing", askBeforeClosing.getValue() ? null : "false", SettingScope.USER);
        settings.setSetting("showPortInUse", showPortInUse.getValue() ? null : "false", SettingScope.USER);
        settings.setSetting("separatelyDropScript", separatelyDropScripts.getValue() ? null : "false", SettingScope.PROJECT);
        settings.setSetting("useNvarcharForMssql", useNvarcharForMssql.getValue() ? "true" : null, SettingScope.PROJECT);
        settings.setSetting("rememberLocalChanges", rememberLocalChanges.getValue() ? "true" : null, SettingScope.USER);
        settings.setSetting("showInfoOutdatedScheme", showInfoOutdatedScheme.getValue() ? null : "false", SettingScope.PROJECT);
        settings.setSetting("askToSetInstanceName", askToSetInstanceName.getValue() ? null : "false", SettingScope.USER);
        settings.setSetting("askExecuteRemoveScripts", askExecuteRemoveScripts.getValue() ? null : "false", SettingScope.USER);
        settings.setSetting("makePluralForm", makePluralForm.getValue() ? null : "false", SettingScope.PROJECT);
        settings.setSetting("scriptNameMinuteFormat", scriptNameFormat.getValue() ? "true" : null, SettingScope.PROJECT);
        settings.setSetting("repeatEntityPackageForScreen", repeatEntityPackageForScreen.getValue() ? "true" : null, SettingScope.PROJECT);
        settings.setSetting("separateEntityPackageWithUnderscore", separateEntityPackageWithUnderscore.getValue() ? "true" : null, SettingScope.PROJECT);
        settings.setSetting("settingsDefaultPackageForScreen", trimmedText(defaultPackageForScreen), SettingScope.PROJECT);

        settings.setSetting("displayXmlAttributesOnSeparateLines", displayXmlAttributesOnSeparateLines.getValue() ? null : "false", SettingScope.PROJECT);
        // Null when attributes are on separate lines, because the field was cleared. Otherwise it
        // is the validated text.
        settings.setSetting("maxXmlLineLength", getMaxXmlLineLengthText(), SettingScope.PROJECT);

        settings.setSetting("doNotDeleteColumnsStartedWith", trimmedText(doNotDeleteColumnsStartedWith), SettingScope.PROJECT);
        String columnLengthOfEnumsText = trimmedText(columnLengthOfEnums);
        // 50 is the default enum column length and is not stored
        settings.setSetting("columnLengthOfEnums", "50".equals(columnLengthOfEnumsText) ? null : columnLengthOfEnumsText, SettingScope.PROJECT);
        settings.setSetting("defaultAccessModifier", ((AccessModifier) accessModifier.getValue()).toSaveValue(), SettingScope.PROJECT);

        // Instant hot deploy is written only when it differs from the current service value.
        if (!Objects.equals(hotDeploySettings.isInstantHotDeploy(), instantHotDeploy.getValue())) {
            hotDeploySettings.setInstantHotDeploy(instantHotDeploy.getValue());
        }
        // These steps run on every save, whether or not anything in them changed.
        hotDeployController.saveMappings();
        functionalityWindow.save();
        applyKeywordChanges();
        applyPluginChanges();

        // This reads back the value written above and compares it with the snapshot taken before
        // the save. It must come before loadSettings refreshes the snapshot, or a change would
        // never be detected.
        Boolean revisionEnabled = StudioSettings.isRememberLocalChanges(settings);
        if (!Objects.equals(revisionEnabled, values.isRememberLocalChanges())) {
            historyService.commitChanges(settings, "'Keep local history of changes' has been " + (revisionEnabled ? "selected" : "unselected"));
            projectPresenter.updateRevisionButton();

            // Turning history on creates a repository under the project path and announces the
            // first commit.
            if (revisionEnabled) {
                versionControl.initRepository(settings.getPath(), ".studio");
                HotDeploySettingsEditor.post(new NewCommitEvent("Init. 'Keep local history of changes' has been selected."));
            }
        }
        // The project is persisted through the ProjectStore bean that the app returns.
        app.getBean(ProjectStore.class).saveProject(settings);

        // Refreshing the snapshot makes isPageEnabled treat the values just saved as unchanged.
        loadSettings();
        if (close)
            pageManager.closePage(true);
    }

    /**
     * Emptying the list afterwards stops a later save from uninstalling the same plugins again,
     * and clears the pending-change signal.
     */
    private void applyPluginChanges() {
        for (String name : pluginsPanel.getNames()) {
            pluginRegistry.uninstallPlugin(name);
        }
        pluginsPanel.clearNames();
    }

    /**
     * Each name is removed from the stored list by matching a SettingValue with project scope. The
     * project is saved after every single removal. The list is emptied afterwards for the same
     * reason as the plugin list.
     */
    private void applyKeywordChanges() {
        for (String name : keywordsPanel.getNames()) {
            settings.getSettings().get("freeDbmsKeywords").remove(new SettingValue(name, SettingScope.PROJECT));
            projectRepository.saveProject(settings);
        }
        keywordsPanel.clearNames();
    }

    @Override
    protected void afterSave(boolean close) {
        saveSettings(close);
    }

    @Override
    public boolean isPageEnabled() {
        // A read-only app returns true at once, without validating or comparing anything.
        if (app.isReadOnly())
            return true;
        boolean somethingUpdated = false;
        try {
            if (validateInput()) {
                // Each widget is checked against the snapshot, except instant hot deploy, which is
                // checked against the live service value. The line length is compared as text. For
                // example, a stored 120 becomes "120", so typing "0120" counts as a change.
                boolean same = Objects.equals(askBeforeClosing.getValue(), values.isAskBeforeClosing())
                        && Objects.equals(showPortInUse.getValue(), values.isShowPortInUse())
                        && Objects.equals(separatelyDropScripts.getValue(), values.isSeparatelyDropScripts())
                        && Objects.equals(useNvarcharForMssql.getValue(), values.isUseNvarcharForMssql())
                        && Objects.equals(askExecuteRemoveScripts.getValue(), values.isAskExecuteRemoveScripts())
                        && Objects.equals(rememberLocalChanges.getValue(), values.isRememberLocalChanges())
                        && Objects.equals(showInfoOutdatedScheme.getValue(), values.isShowInfoOutdatedScheme())
                        && Objects.equals(askToSetInstanceName.getValue(), values.isAskToSetInstanceName())
                        && Objects.equals(makePluralForm.getValue(), values.isMakePluralForm())
                        && Objects.equals(scriptNameFormat.getValue(), values.isScriptNameMinuteFormat())
                        && Objects.equals(repeatEntityPackageForScreen.getValue(), values.isRepeatEntityPackageForScreen())
                        && Objects.equals(separateEntityPackageWithUnderscore.getValue(), values.isSeparateEntityPackageWithUnderscore())
                        && Objects.equals(instantHotDeploy.getValue(), hotDeploySettings.isInstantHotDeploy())
                        && Objects.equals(displayXmlAttributesOnSeparateLines.getValue(), values.isDisplayXmlAttributesOnSeparateLines())
                        && Objects.equals(getMaxXmlLineLengthText(), values.getMaxXmlLineLength() == null ? null : String.valueOf(values.getMaxXmlLineLength()))
                        && Objects.equals(trimmedText(doNotDeleteColumnsStartedWith), values.getDoNotDeleteColumnsStartedWith())
                        && Objects.equals(trimmedText(defaultPackageForScreen), values.getDefaultPackageForScreen())
                        && Objects.equals(trimmedText(columnLengthOfEnums), values.getColumnLengthOfEnums())
                        && ObjectUtils.equals(accessModifier.getValue(), values.getAccessModifier())
                        && keywordsPanel.getNames().isEmpty()
                        && pluginsPanel.getNames().isEmpty();

                if (same)
                    return true;

                // This is reached only when the input is valid and something differs. Invalid
                // input leaves it false, which leads to the discard dialog below.
                somethingUpdated = true;
            }
        } catch (Exception e) {
            // Any failure during the comparison is logged and treated as permission to close.
            log.error("Error closing page", e);
            return true;
        }
        if (somethingUpdated) {
            // The button order is Don't save, Save, Cancel. CloseDialogListener relies on this
            // order through the indices 0 and 1.
            app.showOptionDialog(messages.getMessage("SettingsPage.closeTitle"),
                    messages.getMessage("SettingsPage.modified"),
                    new String[]{messages.get(Messages.Common.DONT_SAVE), messages.get(Messages.Common.SAVE), messages.get(Messages.Common.CANCEL)},
                    new CloseDialogListener(this));
        } else {
            // This is reached when validateInput failed. The user can only discard or cancel.
            app.showOptionDialog(messages.getMessage("SettingsPage.closeTitle"),
                    messages.getMessage("SettingsPage.errorOnCommit"),
                    new String[]{messages.getMessage("SettingsPage.closeDiscard"), messages.get(Messages.Common.CANCEL)},
                    new CloseConfirmListener(this));
        }

        // False is returned after either dialog is opened. The dialog's listener decides what
        // happens next.
        return false;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("SettingsPage.closeTitle");
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Subscribe
    public void onConfigChanged(ConfigChangedEvent event) {
        // Runs the change while holding the UI session lock, because the event can arrive outside
        // a request for this UI.
        this.app.accessSynchronously(() ->
            hotDeployButton.setEnabled(!app.isReadOnly() && !"<unknown>".equals(settings.getTomcatPath()))
        );
    }

    @Nullable
    @Override
    protected String getEventPayload() {
        // The payload names the object and file that a local-history entry for this page refers
        // to.
        return messages.format("LocalHistory.applyObject", new Object[]{"studio settings", "studio-settings.xml"});
    }

    @Override
    public SearchItem getSearchItem() {
        // Makes the page findable through the settings item provided by the tools panel.
        return new SearchItem(projectPresenter.getSettingsItem());
    }
}
