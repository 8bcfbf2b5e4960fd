/*
 * Shows the studio's per-user and per-project options as check boxes, text fields and an option
 * group, and writes them back into the project's settings. The constructor builds the widgets in
 * createUI, then initUI loads a StudioSettings snapshot through initStudioSettings and copies it
 * into them. apply validates, stores each widget's value under a settings key with a USER or
 * PROJECT scope, pushes hot-deploy, functionality, keyword and plugin changes, saves the project
 * and reloads the snapshot. confirmBeforeClose compares the widgets with that snapshot to decide
 * whether closing needs a dialog. The RemoverContent tables buffer removals until the page is
 * applied.
 */
package com.telsaria.studio.ui.settings;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.HotDeployer;
import com.telsaria.studio.backend.git.GitWorker;
import com.telsaria.studio.backend.plugin.dynamic.DynamicPluginsRepository;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.backend.settings.StudioSettings;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;
import com.telsaria.studio.common.model.AccessModifier;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.app.StudioFunctionalityWindow;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.namelist.CloseDialogListener;
import com.telsaria.studio.ui.sd.HotDeploySettingsEditor;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page registered under NAME; studioSettings is the baseline for change detection, so it is
 * reloaded after every successful save.
 */
public class StudioSettingsPage extends AbstractPage implements PageHistory {
    public static final String NAME = "studio_settings";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;

    private CheckBox askBeforeClosingCheck;
    private CheckBox showPortInUseCheck;
    private CheckBox separatelyDropScriptsCheck;
    private CheckBox useNvarcharCheck;
    private CheckBox askExecuteRemoveScriptsCheck;
    private CheckBox rememberLocalChanges;
    private CheckBox displayAttributesOnSeparateLineCheck;
    private CheckBox showOutdatedField;
    private CheckBox askToSetInstanceName;
    private CheckBox makePluralField;
    private CheckBox scriptNameFormatField;
    private CheckBox repeatEntityPackageForScreenField;
    private CheckBox separateEntityPackageWithUnderscoreField;
    /**
     * Holds the maximum XML line length as text; createUI attaches an Integer converter and range
     * validator, and initUI clears and disables it while attributes go on separate lines.
     */
    TextField maxLengthOfStringField;
    private TextField doNotDeleteColumnsField;
    private TextField enumLengthField;
    private TextField defaultPackageForScreenField;

    private OptionGroup accessModifierOptGroup;

    /**
     * Snapshot of the settings as last read from the project; confirmBeforeClose compares every
     * widget against it, and _apply reloads it after saving.
     */
    private StudioSettings studioSettings;

    private CheckBox instantHotDeployField;
    private Button hotDeploySettingsBtn;
    private HotDeploySettingsEditor hotDeploySettingsEditor;

    private HotDeployer hotDeployer;
    private DynamicPluginsRepository dynamicPluginsRepository;
    private final ToolsPanel toolsPanel;
    private final RegisteredProjectsLoader projectsLoader;
    private final StatManager statManager;

    /**
     * Tables whose removed rows are kept in memory until apply: reserved keywords leave the
     * project's freeDbmsKeywords list, plugins leave the dynamic plugin repository.
     */
    private RemoverContent freeReservedKeywordsLayout;
    private RemoverContent pluginsLayout;

    private GitWorker gitWorker;

    private StudioFunctionalityWindow functionalityWindow;

    public StudioSettingsPage(App app, PageContainer pageContainer, Messages msg, StatManager statManager,
                              Project project, HotDeployer hotDeployer, DynamicPluginsRepository dynamicPluginsRepository,
                              ToolsPanel toolsPanel, RegisteredProjectsLoader projectsLoader, GitWorker gitWorker) {
        super(app, pageContainer, msg, statManager);

        this.statManager = statManager;
        this.project = project;
        this.hotDeployer = hotDeployer;
        this.dynamicPluginsRepository = dynamicPluginsRepository;
        this.toolsPanel = toolsPanel;
        this.projectsLoader = projectsLoader;
        this.gitWorker = gitWorker;

        addButtonToCaption(createOkButton());

        // createUI must run before initUI, because initUI sets values on widgets that only exist
        // once createUI has created them.
        createUI();
        initUI();
    }

    @Override
    public void opened() {
	// Publishes a help context change each time the page opens, keyed "settings_page".
	eventEngine.post(new HelpContextChangeEvent(this, "settings_page", null, null));
    }

    private void initUI() {
        // A fresh snapshot is built on each call, so values from an earlier load never leak into
        // the widgets.
        studioSettings = new StudioSettings();
        initStudioSettings();

        askBeforeClosingCheck.setValue(studioSettings.isAskBeforeClosing());
        showPortInUseCheck.setValue(studioSettings.isShowPortInUse());
        separatelyDropScriptsCheck.setValue(studioSettings.isGenerateSeparatelyDropScripts());
        useNvarcharCheck.setValue(studioSettings.isUseNvarcharForMssql());
        askExecuteRemoveScriptsCheck.setValue(studioSettings.isAskExecuteRemoveScripts());

        rememberLocalChanges.setValue(studioSettings.isRememberLocalChanges());
        showOutdatedField.setValue(studioSettings.isShowInfoOutdatedScheme());
        askToSetInstanceName.setValue(studioSettings.isAskToSetInstanceName());
        makePluralField.setValue(studioSettings.isMakePluralForm());
        scriptNameFormatField.setValue(studioSettings.isScriptNameMinuteFormat());
        repeatEntityPackageForScreenField.setValue(studioSettings.isRepeatEntityPackageForScreen());
        separateEntityPackageWithUnderscoreField.setValue(studioSettings.isSeparateEntityPackageWithUnderscore());
        defaultPackageForScreenField.setValue(studioSettings.getDefaultPackageForScreen());

        doNotDeleteColumnsField.setValue(studioSettings.getDoNotDeleteColumnsStartedWith());
        enumLengthField.setValue(studioSettings.getColumnLengthOfEnums());
        accessModifierOptGroup.setValue(studioSettings.getAccessModifier());

        displayAttributesOnSeparateLineCheck.setValue(studioSettings.isDisplayAttributesOnSeparateLine());

        // Hot deploy state is read from the deployer itself, not the snapshot; confirmBeforeClose
        // also compares against hotDeployer.isEnabled().
        instantHotDeployField.setValue(hotDeployer.isEnabled());

        // In separate-line mode the length field is emptied, made optional and disabled, so
        // validate() skips it; otherwise it is required and shows the stored length, or 120 when
        // the snapshot has none, e.g. null gives the text "120".
        if (studioSettings.isDisplayAttributesOnSeparateLine()) {
            maxLengthOfStringField.setValue(null);
            maxLengthOfStringField.setRequired(false);
            maxLengthOfStringField.setEnabled(false);
        } else {
            maxLengthOfStringField.setEnabled(true);
            maxLengthOfStringField.setRequired(true);

            Integer maxLengthOfStringValue = studioSettings.getMaxLengthOfString() == null
                                             ? 120
                                             : studioSettings.getMaxLengthOfString();
            maxLengthOfStringField.setValue(ObjectUtils.toString(maxLengthOfStringValue, null));
        }

        // The listener is added after all initial values are set, so the setValue calls above do
        // not trigger it.
        displayAttributesOnSeparateLineCheck.addValueChangeListener(new XmlLineLengthToggleListener(this));

        rememberLocalChanges.focus();
    }

    private void initStudioSettings() {
        studioSettings.setAskBeforeClosing(SettingsHelper.isAskBeforeClosing(project));
        studioSettings.setShowPortInUse(SettingsHelper.isShowPortInUseNotification(project));
        studioSettings.setGenerateSeparatelyDropScripts(SettingsHelper.isGenerateSeparatelyDropScript(project));
        studioSettings.setUseNvarcharForMssql(SettingsHelper.isUseNvarcharForMssql(project));
        studioSettings.setAskExecuteRemoveScripts(SettingsHelper.isAskExecuteRemoveScripts(project));
        studioSettings.setRememberLocalChanges(SettingsHelper.isRememberLocalChanges(project));

        // A missing value counts as true, so only stored text other than "true" (compared
        // case-insensitively by Boolean.valueOf) turns the option off; e.g. null gives true,
        // "false" gives false.
        String showOutdated = project.getSettingsValue("showInfoOutdatedScheme");
        studioSettings.setShowInfoOutdatedScheme(showOutdated == null || Boolean.valueOf(showOutdated));

        studioSettings.setAskToSetInstanceName(SettingsHelper.isAskToSetInstanceName(project));

        // The second argument is the default used when the key is absent; here an absent key means
        // plural forms are on.
        String makePluralForm = project.getSettingsValue("makePluralForm", "true");
        studioSettings.setMakePluralForm(Boolean.valueOf(makePluralForm));

        String scriptNameMinuteFormat = project.getSettingsValue("scriptNameMinuteFormat", "false");
        studioSettings.setScriptNameMinuteFormat(Boolean.valueOf(scriptNameMinuteFormat));

        String repeatEntityPackageForScreen = project.getSettingsValue("repeatEntityPackageForScreen",
                "false");
        studioSettings.setRepeatEntityPackageForScreen(Boolean.valueOf(repeatEntityPackageForScreen));

        String separateEntityPackageWithUnderscore = project.getSettingsValue(
                "separateEntityPackageWithUnderscore", "false");
        studioSettings.setSeparateEntityPackageWithUnderscore(Boolean.valueOf(separateEntityPackageWithUnderscore));

        // Stored as raw text, possibly null; confirmBeforeClose compares it with the trimmed field
        // value.
        studioSettings.setDefaultPackageForScreen(project.getSettingsValue(
                "settingsDefaultPackageForScreen"));

        studioSettings.setDisplayAttributesOnSeparateLine(SettingsHelper.isDisplayAttributesOnSeparateLine(
                project));
        
        // The snapshot's line length is set only when attributes stay on one line, using 120 when
        // none is stored. Otherwise it is null, matching the cleared field.
        if (!studioSettings.isDisplayAttributesOnSeparateLine())
            studioSettings.setMaxLengthOfString(SettingsHelper.getMaxLengthOfString(project, 120));
        else
            studioSettings.setMaxLengthOfString(null);

        studioSettings.setDoNotDeleteColumnsStartedWith(project.getSettingsValue("doNotDeleteColumnsStartedWith"));
        studioSettings.setColumnLengthOfEnums(SettingsHelper.getDefaultColumnLengthOfEnums(project));

        // The raw stored id is converted here; _apply writes the selection back through
        // toSaveValue().
        studioSettings.setAccessModifier(AccessModifier.fromId(project.getSettingsValue("defaultAccessModifier")));
    }

    @Nullable
    private String getMaxLengthOfStringValue() {
        // Returns the field's text, or null when the field holds null, as after initUI clears it
        // in separate-line mode.
        return ObjectUtils.toString(maxLengthOfStringField.getValue(), null);
    }

    @Nullable
    public String getTrimToNullValue(TextField textField) {
        // Trims surrounding whitespace and turns blank text into null, e.g. "  com.app  " gives
        // "com.app" and "   " gives null, so an empty field removes its key in _apply and matches
        // an absent stored value in confirmBeforeClose.
        return StringUtils.trimToNull(textField.getValue());
    }

    private void createUI() {
        // All fields go into one grid form inside a 580-pixel-wide column within a full-size
        // panel; the two RemoverContent tables are appended below the form.
        FormGridLayout form = new FormGridLayout();
        form.setSpacing(true);
        form.setMargin(true);
        form.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Panel mainPanel = new Panel();
        mainPanel.setSizeFull();

        VerticalLayout panelContent = new VerticalLayout();
        panelContent.setWidth(580, Sizeable.Unit.PIXELS);
        mainPanel.setContent(panelContent);
        panelContent.setSpacing(true);
        panelContent.addComponent(form);

        content.addComponent(mainPanel);
        content.setMargin(true);
        content.setSpacing(true);

        rememberLocalChanges = new CheckBox(msg.get("SettingsPage.rememberLocalChanges"));
        // Each field is immediate so its value reaches the server as soon as it changes, which the
        // close check and the hot-deploy listener rely on.
        rememberLocalChanges.setImmediate(true);
        form.addField(rememberLocalChanges);

        askBeforeClosingCheck = new CheckBox(msg.get("SettingsPage.askBeforeClosing"));
        askBeforeClosingCheck.setImmediate(true);
        form.addField(askBeforeClosingCheck);

        separatelyDropScriptsCheck = new CheckBox(msg.get("SettingsPage.separatelyDropScripts"));
        separatelyDropScriptsCheck.setImmediate(true);
        form.addField(separatelyDropScriptsCheck);

        askExecuteRemoveScriptsCheck = new CheckBox(msg.get("SettingsPage.askExecuteRemoveScripts"));
        askExecuteRemoveScriptsCheck.setImmediate(true);
        form.addField(askExecuteRemoveScriptsCheck);

        useNvarcharCheck = new CheckBox(msg.get("SettingsPage.useNvarcharForMssql"));
        useNvarcharCheck.setImmediate(true);
        form.addField(useNvarcharCheck);

        showPortInUseCheck = new CheckBox(msg.get("SettingsPage.showPortInUse"));
        showPortInUseCheck.setImmediate(true);
        form.addField(showPortInUseCheck);

        showOutdatedField = new CheckBox(msg.get("SettingsPage.showInfoOutdatedScheme"));
        showOutdatedField.setImmediate(true);
        form.addField(showOutdatedField);

        askToSetInstanceName = new CheckBox(msg.get("SettingsPage.askToSetInstanceName"));
        askToSetInstanceName.setImmediate(true);
        form.addField(askToSetInstanceName);

        makePluralField = new CheckBox(msg.get("SettingsPage.makePluralForm"));
        makePluralField.setImmediate(true);
        form.addField(makePluralField);

        scriptNameFormatField = new CheckBox(msg.get("SettingsPage.scriptNameFormat"));
        scriptNameFormatField.setImmediate(true);
        form.addField(scriptNameFormatField);

        repeatEntityPackageForScreenField = new CheckBox(msg.get("SettingsPage.repeatEntityPackageForScreen"));
        repeatEntityPackageForScreenField.setImmediate(true);
        form.addField(repeatEntityPackageForScreenField);

        separateEntityPackageWithUnderscoreField = new CheckBox(msg.get("SettingsPage.separateEntityPackageWithUnderscore"));
        separateEntityPackageWithUnderscoreField.setImmediate(true);
        form.addField(separateEntityPackageWithUnderscoreField);

        displayAttributesOnSeparateLineCheck = new CheckBox(msg.get("SettingsPage.displayXmlAttributesOnSeparateLines"));
        displayAttributesOnSeparateLineCheck.setImmediate(true);
        form.addField(displayAttributesOnSeparateLineCheck);

        maxLengthOfStringField = new TextField(msg.get("SettingsPage.maxXmlLineLength"));
        maxLengthOfStringField.setImmediate(true);
        // The empty string stands for null, so clearing the value in initUI shows an empty box.
        maxLengthOfStringField.setNullRepresentation("");
        maxLengthOfStringField.setRequired(true);
        maxLengthOfStringField.setRequiredError("Field '" + msg.get("SettingsPage.maxXmlLineLength") + "' is required");
        // The range validator sets no lower bound; the minimum of 30 is checked separately in
        // validate().
        maxLengthOfStringField.addValidator(new IntegerRangeValidator(
                msg.get("SettingsPage.maxXmlLineLengthNotInteger"), null, Integer.MAX_VALUE));
        maxLengthOfStringField.setConverter(new StringToIntegerConverter());
        maxLengthOfStringField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        form.addField(maxLengthOfStringField);

        doNotDeleteColumnsField = new TextField(msg.get("SettingsPage.doNotDeleteColumnsStartedWith"));
        doNotDeleteColumnsField.setImmediate(true);
        doNotDeleteColumnsField.setNullRepresentation("");
        doNotDeleteColumnsField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        form.addField(doNotDeleteColumnsField);

        enumLengthField = new TextField(msg.get("SettingsPage.columnLengthOfEnums"));
        enumLengthField.setImmediate(true);
        enumLengthField.setNullRepresentation("");
        enumLengthField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        form.addField(enumLengthField);

        defaultPackageForScreenField = new TextField(msg.get("SettingsPage.defaultPackageForScreen"));
        defaultPackageForScreenField.setImmediate(true);
        defaultPackageForScreenField.setNullRepresentation("");
        defaultPackageForScreenField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        form.addField(defaultPackageForScreenField);

        accessModifierOptGroup = new OptionGroup(msg.get("SettingsPage.accessModifier"));
        accessModifierOptGroup.setImmediate(true);
        accessModifierOptGroup.setStyleName("horizontal");
        // Only PROTECTED and PRIVATE are offered as choices.
        accessModifierOptGroup.addItem(AccessModifier.PROTECTED);
        accessModifierOptGroup.addItem(AccessModifier.PRIVATE);
        form.addField(accessModifierOptGroup);

        hotDeploySettingsEditor = new HotDeploySettingsEditor(app, hotDeployer, project);
        hotDeploySettingsBtn = new StudioButton(msg.get("SettingsPage.hotDeploySettings"));
        // The button is disabled in read-only mode or while the project's Tomcat path is the
        // "<unknown>" marker; onTomcatPathChange recomputes the same rule.
        hotDeploySettingsBtn.setEnabled(!app.isReadOnlyMode() && !"<unknown>".equals(
            project.getTomcatPath()));
        hotDeploySettingsBtn.addClickListener((Button.ClickListener) event -> {
            // The table is refilled on each click so the window shows the current directories
            // rather than those from an earlier opening.
            hotDeploySettingsEditor.refillTable();
            app.showWindow(hotDeploySettingsEditor);
        });
        // Filled once at build time too, so the editor has its table content before it is first
        // shown or saved.
        hotDeploySettingsEditor.refillTable();

        instantHotDeployField = new CheckBox(msg.get("SettingsPage.instantHotDeploy"));
        instantHotDeployField.setImmediate(true);
        // Toggling the box only shows or hides the settings button; the deployer itself changes
        // only in _apply.
        instantHotDeployField.addValueChangeListener((Property.ValueChangeListener) event -> {
            boolean value = (Boolean) event.getProperty().getValue();

            form.setVisibleField(hotDeploySettingsBtn, value);
        });
        form.addField(instantHotDeployField);
        form.addField(hotDeploySettingsBtn);
        // Initial visibility follows the deployer; because the listener is already attached, the
        // value set in initUI keeps the button's visibility in step.
        form.setVisibleField(hotDeploySettingsBtn, hotDeployer.isEnabled());

        functionalityWindow = new StudioFunctionalityWindow(app, false);
        Button functionalitySettingsBtn = new StudioButton(msg.get("SettingsPage.functionalitySettingsBtn"));
        functionalitySettingsBtn.setEnabled(!app.isReadOnlyMode());
        functionalitySettingsBtn.addClickListener((Button.ClickListener) event -> {
            // The window records its current states before opening, so they can be compared with
            // later edits.
            functionalityWindow.saveInitialStates();
            app.showWindow(functionalityWindow);
        });
        form.addField(functionalitySettingsBtn);

        pluginsLayout = createPluginsLayout();
        panelContent.addComponent(pluginsLayout);

        freeReservedKeywordsLayout = createFreeReservedKeywordsLayout();
        panelContent.addComponent(freeReservedKeywordsLayout);
    }

    private RemoverContent createFreeReservedKeywordsLayout() {
        RemoverContent freeReservedLayout = new RemoverContent(msg.get("SettingsPage.acceptedReservedWords"));
        // One row per word in the project's freeDbmsKeywords list.
        freeReservedLayout.setValue(project.getSettingsList("freeDbmsKeywords"));
        return freeReservedLayout;
    }

    private RemoverContent createPluginsLayout() {
        RemoverContent pluginsLayout = new RemoverContent(msg.get("SettingsPage.installedPlugins"));
        pluginsLayout.setValue(dynamicPluginsRepository.getPluginsList());
        return pluginsLayout;
    }

    private boolean validate() {
        // The length field is checked only while enabled; in separate-line mode it is empty and
        // needs no value.
        if (maxLengthOfStringField.isEnabled()) {
            try {
                // Runs the field's required check, Integer conversion and range validator, any of
                // which throws InvalidValueException, e.g. "abc" fails conversion and shows a
                // "Validation error" notification.
                maxLengthOfStringField.validate(); 
                
                String lengthValue = getMaxLengthOfStringValue();
                if (lengthValue == null)
                    return true;
                
                Integer length = Integer.parseInt(lengthValue);
                // Lengths below 30 are refused with a notification, e.g. "25" returns false while
                // "30" passes.
                if (length >= 30) {
                    return true;
                } else {
                    app.showWrapNotification(msg.format("SettingsPage.maxXmlLineLengthMinLength", 30));
                    return false;
                }
            } catch (Validator.InvalidValueException e) {
                app.showWrapNotification("Validation error", e.getMessage());
                return false;
            }
        }
        return true;
    }
    
    /**
     * Nothing is written unless validate() passes. Options that default to true store null when
     * checked and "false" when unchecked; options that default to false store "true" or null, so a
     * key is absent whenever the value equals its default.
     */
    private void _apply(boolean close) {
        if (validate()) {
            // USER-scoped keys hold personal preferences; PROJECT-scoped keys hold settings that
            // belong to the project.
            project.setSettingsValue("askBeforeClosing", askBeforeClosingCheck.getValue() ? null : "false", SettingsType.USER);
            project.setSettingsValue("showPortInUse", showPortInUseCheck.getValue() ? null : "false", SettingsType.USER);
            project.setSettingsValue("separatelyDropScript", separatelyDropScriptsCheck.getValue() ? null : "false", SettingsType.PROJECT);
            project.setSettingsValue("useNvarcharForMssql", useNvarcharCheck.getValue() ? "true" : null, SettingsType.PROJECT);
    
            project.setSettingsValue("rememberLocalChanges", rememberLocalChanges.getValue() ? "true" : null, SettingsType.USER);
            project.setSettingsValue("showInfoOutdatedScheme", showOutdatedField.getValue() ? null : "false", SettingsType.PROJECT);
    
            project.setSettingsValue("askToSetInstanceName", askToSetInstanceName.getValue() ? null : "false", SettingsType.USER);
            project.setSettingsValue("askExecuteRemoveScripts", askExecuteRemoveScriptsCheck.getValue() ? null : "false", SettingsType.USER);
    
            project.setSettingsValue("makePluralForm", makePluralField.getValue() ? null : "false", SettingsType.PROJECT);
            project.setSettingsValue("scriptNameMinuteFormat", scriptNameFormatField.getValue() ? "true" : null, SettingsType.PROJECT);
            project.setSettingsValue("repeatEntityPackageForScreen", repeatEntityPackageForScreenField.getValue() ? "true" : null, SettingsType.PROJECT);
            project.setSettingsValue("separateEntityPackageWithUnderscore", separateEntityPackageWithUnderscoreField.getValue() ? "true" : null, SettingsType.PROJECT);
            project.setSettingsValue("settingsDefaultPackageForScreen", getTrimToNullValue(defaultPackageForScreenField), SettingsType.PROJECT);
    
            project.setSettingsValue("displayXmlAttributesOnSeparateLines", displayAttributesOnSeparateLineCheck.getValue() ? null : "false", SettingsType.PROJECT);
            // Null in separate-line mode, since the field was cleared, which removes the stored
            // length.
            project.setSettingsValue("maxXmlLineLength", getMaxLengthOfStringValue(), SettingsType.PROJECT);
    
            project.setSettingsValue("doNotDeleteColumnsStartedWith", getTrimToNullValue(doNotDeleteColumnsField), SettingsType.PROJECT);
            
            String columnLengthOfEnum = getTrimToNullValue(enumLengthField);
            // An enum length of exactly "50" is stored as null, any other trimmed text is stored
            // as typed, and an empty field stores null.
            project.setSettingsValue("columnLengthOfEnums", "50".equals(columnLengthOfEnum) ? null : columnLengthOfEnum, SettingsType.PROJECT);
            
            // The selection is one of the two AccessModifier constants added in createUI.
            project.setSettingsValue("defaultAccessModifier", ((AccessModifier) accessModifierOptGroup.getValue()).toSaveValue(), SettingsType.PROJECT);
            
            // The deployer is touched only when the box differs from its current state.
            if (!Objects.equals(hotDeployer.isEnabled(), instantHotDeployField.getValue())) {
                hotDeployer.setEnabled(instantHotDeployField.getValue());
            }
    
            // Side components save their own data before the project is persisted below.
            hotDeploySettingsEditor.saveDirectories();
            functionalityWindow.saveFunctionalitySettings();
            applyReservedKeywords();
            applyDynamicPluginsRepository();
    
            // Reads back the value just written and compares it with the snapshot, which still
            // holds the pre-save value because initStudioSettings runs only after the save; moving
            // that reload earlier would hide the change.
            boolean currRemeberLocalChengesValue = SettingsHelper.isRememberLocalChanges(project);
            if (!Objects.equals(currRemeberLocalChengesValue, studioSettings.isRememberLocalChanges())) {
                statManager.onLocalHistory(project, "'Keep local history of changes' has been "
                        + (currRemeberLocalChengesValue ? "selected" : "unselected"));
                toolsPanel.updateLocalHistoryButton();
                // Turning local history on also adds ".studio" to the project's git ignore list
                // and posts a NewCommitEvent to record the start.
                if (currRemeberLocalChengesValue) {
                    gitWorker.addDirToGitIgnore(project.getPath(), ".studio");
                    eventEngine.post(new NewCommitEvent("Init. 'Keep local history of changes' has been selected."));
                }
            }
    
            // Persists the project, then reloads the snapshot so a following confirmBeforeClose
            // sees no pending changes.
            app.getBean(RegisteredProjectsLoader.class).saveProjectAndSettings(project);
            initStudioSettings();
    
            // With close set, the page is closed only after a successful save; a failed validation
            // leaves it open.
            if (close) {
                pageContainer.closePage(true);
            }
        }
    }

    private void applyDynamicPluginsRepository() {
        // Each plugin removed in the table is removed from the repository, then the list is
        // cleared so a repeated apply does not remove it again.
        List<String> removedPlugins = pluginsLayout.getRemovedItems();
        for (String pluginName : removedPlugins) {
            dynamicPluginsRepository.removePlugin(pluginName);
        }
        pluginsLayout.clearRemovedItems();
    }

    private void applyReservedKeywords() {
        // For each removed word a PROJECT-scoped SettingsValue is removed from the
        // freeDbmsKeywords list and the project is saved; with no removals nothing is saved here.
        Collection<String> removedReservedKeywords = freeReservedKeywordsLayout.getRemovedItems();
        for (String freeKeyword : removedReservedKeywords){
            project.getSettings().get("freeDbmsKeywords")
                   .remove(new SettingsValue(freeKeyword, SettingsType.PROJECT));
            projectsLoader.saveProjectAndSettings(project);
        }
        freeReservedKeywordsLayout.clearRemovedItems();
    }

    @Override
    public void apply(boolean close) {
        // Shared entry point for saving from the page and from the close dialogs.
        _apply(close);
    }

    @Override
    public boolean confirmBeforeClose() {
        // Returns true to let the page close at once, false when a dialog is shown and the close
        // waits for the user's choice; read-only mode always closes without checks.
        if (app.isReadOnlyMode())
            return true;

        boolean committed = false;
        try {
            if (validate()) {
                // Every widget and both removal lists must match the snapshot for a silent close.
                if (Objects.equals(askBeforeClosingCheck.getValue(), studioSettings.isAskBeforeClosing()) &&
                        Objects.equals(showPortInUseCheck.getValue(), studioSettings.isShowPortInUse()) &&
                        Objects.equals(separatelyDropScriptsCheck.getValue(), studioSettings.isGenerateSeparatelyDropScripts()) &&
                        Objects.equals(useNvarcharCheck.getValue(), studioSettings.isUseNvarcharForMssql()) &&
                        Objects.equals(askExecuteRemoveScriptsCheck.getValue(), studioSettings.isAskExecuteRemoveScripts()) &&
                        Objects.equals(rememberLocalChanges.getValue(), studioSettings.isRememberLocalChanges()) &&
                        Objects.equals(showOutdatedField.getValue(), studioSettings.isShowInfoOutdatedScheme()) &&
                        Objects.equals(askToSetInstanceName.getValue(), studioSettings.isAskToSetInstanceName()) &&
                        Objects.equals(makePluralField.getValue(), studioSettings.isMakePluralForm()) &&
                        Objects.equals(scriptNameFormatField.getValue(), studioSettings.isScriptNameMinuteFormat()) &&
                        Objects.equals(repeatEntityPackageForScreenField.getValue(), studioSettings.isRepeatEntityPackageForScreen()) &&
                        Objects.equals(separateEntityPackageWithUnderscoreField.getValue(), studioSettings.isSeparateEntityPackageWithUnderscore()) &&
                        Objects.equals(instantHotDeployField.getValue(), hotDeployer.isEnabled()) &&
                        Objects.equals(displayAttributesOnSeparateLineCheck.getValue(), studioSettings.isDisplayAttributesOnSeparateLine()) &&
                        Objects.equals(getMaxLengthOfStringValue(), studioSettings.getMaxLengthOfString() == null ? null : String.valueOf(studioSettings.getMaxLengthOfString())) &&
                        Objects.equals(getTrimToNullValue(doNotDeleteColumnsField), studioSettings.getDoNotDeleteColumnsStartedWith()) &&
                        Objects.equals(getTrimToNullValue(defaultPackageForScreenField), studioSettings.getDefaultPackageForScreen()) &&
                        Objects.equals(getTrimToNullValue(enumLengthField), studioSettings.getColumnLengthOfEnums()) &&
                        ObjectUtils.equals(accessModifierOptGroup.getValue(), studioSettings.getAccessModifier()) &&
                        freeReservedKeywordsLayout.getRemovedItems().isEmpty() &&
                        pluginsLayout.getRemovedItems().isEmpty()) {
                    return true;
                } else {
                    // Reached when the input is valid but differs from the snapshot, which leads
                    // to the save dialog below.
                    committed = true;
                }
            }
        } catch (Exception e) {
            // Any exception during the comparison is logged and the page is allowed to close.
            log.error("Error closing page", e);
            return true;
        }

        if (committed) {
            // Valid but modified: offers don't save, save and cancel, handled by
            // CloseDialogListener.
            app.showOptionsDialog(msg.get("SettingsPage.closeTitle"),
                msg.get("SettingsPage.modified"),
                new String[] {
                    msg.get(Messages.Common.DONT_SAVE),
                    msg.get(Messages.Common.SAVE),
                    msg.get(Messages.Common.CANCEL)
                },
                new CloseDialogListener(this));
        } else {
            // Reached when validate() failed, so saving is not offered; the user can only discard
            // or cancel.
            app.showOptionsDialog(msg.get("SettingsPage.closeTitle"),
                    msg.get("SettingsPage.errorOnCommit"),
                    new String[] {
                            msg.get("SettingsPage.closeDiscard"),
                            msg.get(Messages.Common.CANCEL)
                    },
                    new CloseDiscardListener(this));
        }

        return false;
    }

    @Override
    public String getPageCaption() {
        return msg.get("SettingsPage.closeTitle");
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Subscribe
    public void onTomcatPathChange(TomcatPathChangeEvent event) {
        // Applies the same enable rule as createUI, so the button follows Tomcat path changes
        // while the page is open.
        app.accessSynchronously(() -> {
            hotDeploySettingsBtn.setEnabled(!app.isReadOnlyMode()
                    && !"<unknown>".equals(
                    project.getTomcatPath()));
        });
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        // Local history commit message naming the object and its settings file.
        return msg.format("LocalHistory.applyObject", "studio settings", "studio-settings.xml");
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // History entry that points back to this page's item in the tools panel.
        return new SearchItem(toolsPanel.getStudioSettingsItem());
    }

    /**
     * Captioned one-column table with a Remove button; removed names are buffered in removedItems
     * until the owning page applies or clears them, and the table itself is changed only in
     * memory.
     */
    public class RemoverContent extends VerticalLayout {
        protected final Table table;
        protected final List<String> removedItems = new ArrayList<>();

        public RemoverContent(String caption) {
            setWidth(100, Sizeable.Unit.PERCENTAGE);
            setMargin(true);
            setStyleName("border-panel");

            addComponent(new Label(caption));

            table = new Table();
            table.setSelectable(true);
            table.setWidth("100%");
            table.setHeight("190px");

            Button removeBtn = new StudioButton(msg.get(Messages.Common.REMOVE));
            removeBtn.addClickListener((Button.ClickListener) event -> {
                // In single-select mode the value is the selected row id; with nothing selected
                // the click does nothing.
                Object itemId = table.getValue();
                if (itemId != null) {
                    String removeItem = (String) table.getItem(itemId).getItemProperty("Name").getValue();
                    // Names are appended as removed, so equal names in two rows appear twice in
                    // the list.
                    removedItems.add(removeItem);
                    table.removeItem(itemId);
                }
            });

            HorizontalLayout tableWrapper = new HorizontalLayout(table, removeBtn);
            tableWrapper.setExpandRatio(table, 1f);
            tableWrapper.setSpacing(true);
            tableWrapper.setSizeFull();
            addComponent(tableWrapper);

            // Defines the "Name" column that the Remove handler, setValue and getValues read and
            // write.
            table.addContainerProperty("Name", String.class, "");
        }

        public List<String> getRemovedItems() {
            // Returns the live list, not a copy; confirmBeforeClose checks whether it is empty.
            return removedItems;
        }

        public void clearRemovedItems() {
            removedItems.clear();
        }

        public void setValue(Collection<String> values) {
            // Appends one row per value with a generated id; existing rows are kept.
            for (String value : values) {
                Object itemId = table.addItem();
                FormHelper.setPropertyValue(table.getItem(itemId).getItemProperty("Name"), value);
            }
        }

        public Collection<String> getValues(){
            // Collects the names still in the table, in the table's item order.
            List<String> values = new ArrayList<>();
            for (Object itemId : table.getItemIds()) {
                values.add((String) table.getItem(itemId).getItemProperty("Name").getValue());
            }
            return values;
        }
    }
}
