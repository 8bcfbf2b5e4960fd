/*
 * Edits studio settings that are stored as string settings on a Project, each in either global or
 * project scope. The constructor builds the form and then loads values: readSettings copies stored
 * settings into a StudioSettingsBean snapshot, and the fields are filled from that snapshot.
 * canClose compares the fields with the snapshot to detect edits. saveSettings validates the form,
 * writes every field back, applies hot-deploy, plugin and keyword changes, saves the project and
 * re-reads the snapshot so it matches what was saved. Two list editors track newly entered items
 * until a save processes and clears them.
 */
package com.telsaria.studio.ui.settings;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.HotDeployService;
import com.telsaria.studio.backend.plugin.registry.PluginRegistry;
import com.telsaria.studio.backend.project.ProjectRepository2;
import com.telsaria.studio.backend.settings.AppPreferences;
import com.telsaria.studio.backend.settings.KeywordMode;
import com.telsaria.studio.backend.settings.KeywordSetting;
import com.telsaria.studio.backend.settings.StudioSettingsBean;
import com.telsaria.studio.backend.context.PageContext;
import com.telsaria.studio.backend.history.LocalHistoryRepository;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.ProjectRefreshEvent;
import com.telsaria.studio.common.event.NotificationEvent;
import com.telsaria.studio.common.model.CompletionRequest;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.screendesign.HotDeployHelper;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioSettingsPage extends AbstractPage implements AccordionItem {

    public static final String settingsId = "studio_settings";

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The project whose settings are read and written; all setting keys below go through it.
     */
    private Project settings;

    private CheckBox askBeforeClosingBox;
    private CheckBox rememberLocalChangesBox;
    private CheckBox displayXmlAttributesBox;
    private CheckBox showInfoOutdatedSchemeBox;
    private CheckBox askToSetInstanceNameBox;
    private CheckBox makePluralFormBox;
    private CheckBox scriptNameFormatBox;
    private CheckBox repeatEntityPackageBox;
    private CheckBox separateEntityPackageBox;

    TextField maxXmlLineLengthField;

    private TextField doNotDeleteColumnsField;
    private TextField columnLengthOfEnumsField;
    private TextField defaultPackageForScreenField;

    private OptionGroup accessModifierGroup;

    /**
     * Snapshot of the last loaded or saved values; canClose treats it as the unmodified state.
     */
    private StudioSettingsBean settingsBean;

    private CheckBox instantHotDeployBox;
    private Button hotDeployButton;
    /**
     * Hot-deploy options window; it is refreshed before each opening and applied on every save.
     */
    private HotDeployHelper hotDeployHelper;

    private HotDeployService hotDeployService;
    private PluginRegistry pluginRegistry;

    /**
     * Tools panel, used to update revision visibility and to supply this page's search descriptor.
     */
    private final ToolsPanel historyManager;
    /**
     * Repository used by saveKeywords. The final save in saveSettings fetches ProjectRepository2
     * from the app instead.
     */
    private final ProjectRepository2 settingsStorage;

    /**
     * Same PageContext passed to the superclass; here it records a change entry when the
     * local-history option flips.
     */
    private final PageContext changeLog;

    private StringListEditor freeDbmsKeywordsEditor;
    private StringListEditor pluginsEditor;

    private LocalHistoryRepository localHistoryRepository;

    public StudioSettingsPage(App app, PageNavigator pageNavigator, Messages messages, PageContext pageContext, Project settings,
                              HotDeployService hotDeployService, PluginRegistry pluginRegistry,
                              ToolsPanel toolsPanel, ProjectRepository2 projectRepository, LocalHistoryRepository localHistoryRepository) {
        super(app, pageNavigator, messages, pageContext);
        this.changeLog = pageContext;
        this.settings = settings;
        this.hotDeployService = hotDeployService;
        this.pluginRegistry = pluginRegistry;
        this.historyManager = toolsPanel;
        this.settingsStorage = projectRepository;
        this.localHistoryRepository = localHistoryRepository;

        // createUI must run before loadFieldValues, because loading writes into the fields that
        // createUI creates.
        addButtonBeforeClose(createOkButton());
        createUI();
        loadFieldValues();
    }

    @Override
    public void onShow() {
        // Announces this page as active on the event bus each time it is shown.
        eventBus.post(new ActivePageEvent(this, "settings_page", null, null));
    }

    private void loadFieldValues() {
        // A fresh snapshot is built on every load, so no earlier values carry over.
        settingsBean = new StudioSettingsBean();
        readSettings();

        askBeforeClosingBox.setValue(settingsBean.isAskBeforeClosing());
        rememberLocalChangesBox.setValue(settingsBean.isRememberLocalChanges());
        showInfoOutdatedSchemeBox.setValue(settingsBean.isShowInfoOutdatedScheme());
        askToSetInstanceNameBox.setValue(settingsBean.isAskToSetInstanceName());
        makePluralFormBox.setValue(settingsBean.isMakePluralForm());
        scriptNameFormatBox.setValue(settingsBean.isScriptNameMinuteFormat());
        repeatEntityPackageBox.setValue(settingsBean.isRepeatEntityPackageForScreen());
        separateEntityPackageBox.setValue(settingsBean.isSeparateEntityPackageWithUnderscore());

        defaultPackageForScreenField.setValue(settingsBean.getDefaultPackageForScreen());
        doNotDeleteColumnsField.setValue(settingsBean.getDoNotDeleteColumns());
        columnLengthOfEnumsField.setValue(settingsBean.getColumnLengthOfEnums());
        accessModifierGroup.setValue(settingsBean.getDefaultAccessModifier());
        displayXmlAttributesBox.setValue(settingsBean.isDisplayXmlAttributes());
        // Instant hot deploy comes from the service, not from the project settings.
        instantHotDeployBox.setValue(hotDeployService.isInstantHotDeploy());

        // With XML attributes on separate lines, the line-length field is cleared, made optional
        // and disabled, which also keeps isFormValid from checking it. Otherwise it is required
        // and shows the stored length, or 120 when none is stored.
        if (settingsBean.isDisplayXmlAttributes()) {
            maxXmlLineLengthField.setValue(null);
            maxXmlLineLengthField.setRequired(false);
            maxXmlLineLengthField.setEnabled(false);
        }
        else {
            maxXmlLineLengthField.setEnabled(true);
            maxXmlLineLengthField.setRequired(true);
            // Example: with no stored length, 120 is used and the field shows "120".
            Integer integer = settingsBean.getMaxXmlLineLength() == null ? 120 : settingsBean.getMaxXmlLineLength();
            maxXmlLineLengthField.setValue(ObjectUtils.toString(integer, null));
        }

        // The listener is attached after the initial values are set, so loading the checkbox value
        // does not trigger it.
        displayXmlAttributesBox.addValueChangeListener(new SettingsChangeListener(this));
        rememberLocalChangesBox.focus();
    }

    private void readSettings() {
        settingsBean.setAskBeforeClosing(AppPreferences.isAskBeforeClosing(settings));
        settingsBean.setRememberLocalChanges(AppPreferences.isRememberLocalChanges(settings));
        // A missing value counts as true. A stored value is true only for "true" in any letter
        // case, so any other text reads as false.
        String showInfoValue = settings.getSetting("showInfoOutdatedScheme");
        settingsBean.setShowInfoOutdatedScheme(showInfoValue == null || Boolean.valueOf(showInfoValue));
        settingsBean.setAskToSetInstanceName(AppPreferences.isAskToSetInstanceName(settings));
        // Missing keys fall back to the given default before Boolean.valueOf. Only makePluralForm
        // defaults to "true"; the other three default to "false".
        String makePluralValue = settings.getSetting("makePluralForm", "true");
        settingsBean.setMakePluralForm(Boolean.valueOf(makePluralValue));
        String scriptNameValue = settings.getSetting("scriptNameMinuteFormat", "false");
        settingsBean.setScriptNameMinuteFormat(Boolean.valueOf(scriptNameValue));
        String repeatValue = settings.getSetting("repeatEntityPackageForScreen", "false");
        settingsBean.setRepeatEntityPackageForScreen(Boolean.valueOf(repeatValue));
        String separateValue = settings.getSetting("separateEntityPackageWithUnderscore", "false");
        settingsBean.setSeparateEntityPackageWithUnderscore(Boolean.valueOf(separateValue));
        settingsBean.setDefaultPackageForScreen(settings.getSetting("settingsDefaultPackageForScreen"));
        settingsBean.setDisplayXmlAttributes(AppPreferences.isDisplayXmlAttributes(settings));
        // The line length is read only when attributes are not on separate lines, falling back to
        // 120. Otherwise the snapshot holds null, matching the cleared field.
        if (!settingsBean.isDisplayXmlAttributes()) {
            settingsBean.setMaxXmlLineLength(AppPreferences.getMaxXmlLineLength(settings, 120));
        } else {
            settingsBean.setMaxXmlLineLength(null);
        }
        settingsBean.setDoNotDeleteColumns(settings.getSetting("doNotDeleteColumnsStartedWith"));
        settingsBean.setColumnLengthOfEnums(AppPreferences.getColumnLengthOfEnums(settings));
        // The stored string is mapped back to the CompletionRequest item offered by the option
        // group.
        settingsBean.setDefaultAccessModifier(CompletionRequest.fromValue(settings.getSetting("defaultAccessModifier")));
    }

    @Nullable
    private String getMaxXmlLineLength() {
        // Returns null only when the field value is null, as after loadFieldValues clears it.
        // Otherwise it returns the field text as is, untrimmed.
        return ObjectUtils.toString(maxXmlLineLengthField.getValue(), null);
    }

    @Nullable
    public String trimmedValue(TextField field) {
        // Blank input becomes null and other input is trimmed: "  " gives null, " abc " gives
        // "abc". Saved values and canClose comparisons therefore treat blank and absent alike.
        return StringUtils.trimToNull((String) field.getValue());
    }

    private void createUI() {
        FormGridLayout formLayout = new FormGridLayout();
        formLayout.setSpacing(true);
        formLayout.setMargin(true);
        formLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // The form scrolls inside a full-size panel whose content is fixed at 580 pixels wide.
        Panel scrollPanel = new Panel();
        scrollPanel.setSizeFull();
        VerticalLayout panelContent = new VerticalLayout();
        panelContent.setWidth(580, Sizeable.Unit.PIXELS);
        scrollPanel.setContent(panelContent);
        panelContent.setSpacing(true);
        panelContent.addComponent(formLayout);

        contentLayout.addComponent(scrollPanel);
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        rememberLocalChangesBox = new CheckBox(messages.getMessage("SettingsPage.rememberLocalChanges"));
        rememberLocalChangesBox.setImmediate(true);
        formLayout.addField(rememberLocalChangesBox);

        askBeforeClosingBox = new CheckBox(messages.getMessage("SettingsPage.askBeforeClosing"));
        askBeforeClosingBox.setImmediate(true);
        formLayout.addField(askBeforeClosingBox);

        showInfoOutdatedSchemeBox = new CheckBox(messages.getMessage("SettingsPage.showInfoOutdatedScheme"));
        showInfoOutdatedSchemeBox.setImmediate(true);
        formLayout.addField(showInfoOutdatedSchemeBox);

        askToSetInstanceNameBox = new CheckBox(messages.getMessage("SettingsPage.askToSetInstanceName"));
        askToSetInstanceNameBox.setImmediate(true);
        formLayout.addField(askToSetInstanceNameBox);

        makePluralFormBox = new CheckBox(messages.getMessage("SettingsPage.makePluralForm"));
        makePluralFormBox.setImmediate(true);
        formLayout.addField(makePluralFormBox);

        scriptNameFormatBox = new CheckBox(messages.getMessage("SettingsPage.scriptNameFormat"));
        scriptNameFormatBox.setImmediate(true);
        formLayout.addField(scriptNameFormatBox);

        repeatEntityPackageBox = new CheckBox(messages.getMessage("SettingsPage.repeatEntityPackageForScreen"));
        repeatEntityPackageBox.setImmediate(true);
        formLayout.addField(repeatEntityPackageBox);

        separateEntityPackageBox = new CheckBox(messages.getMessage("SettingsPage.separateEntityPackageWithUnderscore"));
        separateEntityPackageBox.setImmediate(true);
        formLayout.addField(separateEntityPackageBox);

        displayXmlAttributesBox = new CheckBox(messages.getMessage("SettingsPage.displayXmlAttributesOnSeparateLines"));
        displayXmlAttributesBox.setImmediate(true);
        formLayout.addField(displayXmlAttributesBox);

        maxXmlLineLengthField = new TextField(messages.getMessage("SettingsPage.maxXmlLineLength"));
        maxXmlLineLengthField.setImmediate(true);
        // The empty-string null representation lets setValue(null) show an empty box.
        maxXmlLineLengthField.setNullRepresentation("");
        maxXmlLineLengthField.setRequired(true);
        maxXmlLineLengthField.setRequiredError("Field '" + messages.getMessage("SettingsPage.maxXmlLineLength") + "' is required");
        // The lower bound is null, so this validator sets no minimum. With the integer converter,
        // non-numeric text fails validation. isFormValid separately enforces the minimum of 30.
        maxXmlLineLengthField.addValidator(new IntegerRangeValidator(messages.getMessage("SettingsPage.maxXmlLineLengthNotInteger"), null, Integer.MAX_VALUE));
        maxXmlLineLengthField.setConverter(new StringToIntegerConverter());
        maxXmlLineLengthField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        formLayout.addField(maxXmlLineLengthField);

        doNotDeleteColumnsField = new TextField(messages.getMessage("SettingsPage.doNotDeleteColumnsStartedWith"));
        doNotDeleteColumnsField.setImmediate(true);
        doNotDeleteColumnsField.setNullRepresentation("");
        doNotDeleteColumnsField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        formLayout.addField(doNotDeleteColumnsField);

        columnLengthOfEnumsField = new TextField(messages.getMessage("SettingsPage.columnLengthOfEnums"));
        columnLengthOfEnumsField.setImmediate(true);
        columnLengthOfEnumsField.setNullRepresentation("");
        columnLengthOfEnumsField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        formLayout.addField(columnLengthOfEnumsField);

        defaultPackageForScreenField = new TextField(messages.getMessage("SettingsPage.defaultPackageForScreen"));
        defaultPackageForScreenField.setImmediate(true);
        defaultPackageForScreenField.setNullRepresentation("");
        defaultPackageForScreenField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        formLayout.addField(defaultPackageForScreenField);

        accessModifierGroup = new OptionGroup(messages.getMessage("SettingsPage.accessModifier"));
        accessModifierGroup.setImmediate(true);
        accessModifierGroup.setStyleName("horizontal");
        accessModifierGroup.addItem(CompletionRequest.PUBLIC);
        accessModifierGroup.addItem(CompletionRequest.PRIVATE);
        formLayout.addField(accessModifierGroup);

        hotDeployHelper = new HotDeployHelper(app, hotDeployService, settings);
        hotDeployButton = new StudioButton(messages.getMessage("SettingsPage.hotDeploySettings"));
        // Enabled only outside dev mode and when the project's Tomcat path is not the literal
        // "<unknown>". onProjectRefresh re-applies the same rule.
        hotDeployButton.setEnabled(!app.isDevMode() && !"<unknown>".equals(settings.getTomcatPath()));
        // The intersection cast makes the lambda Serializable, as Vaadin listeners held by the
        // component should be.
        hotDeployButton.addClickListener((Button.ClickListener & Serializable) event -> {
            hotDeployHelper.refresh();
            app.showWindow(hotDeployHelper);
        });
        // Refreshed once while the form is built and again before each opening of the window.
        hotDeployHelper.refresh();

        instantHotDeployBox = new CheckBox(messages.getMessage("SettingsPage.instantHotDeploy"));
        instantHotDeployBox.setImmediate(true);
        // Ticking instant hot deploy shows the settings button and unticking hides it. The initial
        // visibility is set from the service a few lines below.
        instantHotDeployBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean value = (boolean) event.getProperty().getValue();
            formLayout.setVisibleField(hotDeployButton, value);
        });
        formLayout.addField(instantHotDeployBox);
        formLayout.addField(hotDeployButton);
        formLayout.setVisibleField(hotDeployButton, hotDeployService.isInstantHotDeploy());

        // Both list editors sit below the form in the scrolling content: installed plugins first,
        // then accepted reserved words.
        pluginsEditor = createPluginsEditor();
        panelContent.addComponent(pluginsEditor);

        freeDbmsKeywordsEditor = createAcceptedWordsEditor();
        panelContent.addComponent(freeDbmsKeywordsEditor);
    }

    private StringListEditor createAcceptedWordsEditor() {
        StringListEditor wordsEditor = new StringListEditor(this, messages.getMessage("SettingsPage.acceptedReservedWords"));
        // Starts with the stored freeDbmsKeywords values; the editor tracks items added afterwards
        // as new items.
        wordsEditor.setItems(settings.getSettingValues("freeDbmsKeywords"));
        return wordsEditor;
    }

    private StringListEditor createPluginsEditor() {
        StringListEditor pluginsList = new StringListEditor(this, messages.getMessage("SettingsPage.installedPlugins"));
        pluginsList.setItems(pluginRegistry.getInstalledPlugins());
        return pluginsList;
    }

    private boolean isFormValid() {
        // A disabled line-length field is always valid. When enabled, a null value passes and a
        // number passes only if it is at least 30. Examples: "25" fails with a notification, "120"
        // passes, and "abc" fails validate() and shows the validation message.
        if (maxXmlLineLengthField.isEnabled()) {
            try {
                maxXmlLineLengthField.validate();
                String value = getMaxXmlLineLength();
                if (value == null) {
                    return true;
                }
                if (Integer.valueOf(Integer.parseInt(value)) >= 30) {
                    return true;
                } else {
                    app.showTrayNotification(messages.getMessage("SettingsPage.maxXmlLineLengthMinLength", 30));
                    return false;
                }
            }
            catch (Validator.InvalidValueException e) {
                app.showTrayNotificationWithDescription("Validation error", e.getMessage());
                return false;
            }
        }
        return true;
    }

    private void saveSettings(boolean close) {
        if (isFormValid()) {
            // Each setting stores only a non-default value. Options that default to true store
            // null when ticked and "false" when not. Options that default to false store "true"
            // when ticked and null when not. KeywordMode sets whether the value is global or per
            // project.
            settings.setSetting("askBeforeClosing", askBeforeClosingBox.getValue() ? null : "false", KeywordMode.GLOBAL);
            settings.setSetting("rememberLocalChanges", rememberLocalChangesBox.getValue() ? "true" : null, KeywordMode.GLOBAL);
            settings.setSetting("showInfoOutdatedScheme", showInfoOutdatedSchemeBox.getValue() ? null : "false", KeywordMode.PROJECT);
            settings.setSetting("askToSetInstanceName", askToSetInstanceNameBox.getValue() ? null : "false", KeywordMode.GLOBAL);
            settings.setSetting("makePluralForm", makePluralFormBox.getValue() ? null : "false", KeywordMode.PROJECT);
            settings.setSetting("scriptNameMinuteFormat", scriptNameFormatBox.getValue() ? "true" : null, KeywordMode.PROJECT);
            settings.setSetting("repeatEntityPackageForScreen", repeatEntityPackageBox.getValue() ? "true" : null, KeywordMode.PROJECT);
            settings.setSetting("separateEntityPackageWithUnderscore", separateEntityPackageBox.getValue() ? "true" : null, KeywordMode.PROJECT);
            settings.setSetting("settingsDefaultPackageForScreen", trimmedValue(defaultPackageForScreenField), KeywordMode.PROJECT);

            settings.setSetting("displayXmlAttributesOnSeparateLines", displayXmlAttributesBox.getValue() ? null : "false", KeywordMode.PROJECT);

            // Null when the field is disabled, which happens when attributes go on separate lines.
            settings.setSetting("maxXmlLineLength", getMaxXmlLineLength(), KeywordMode.PROJECT);

            settings.setSetting("doNotDeleteColumnsStartedWith", trimmedValue(doNotDeleteColumnsField), KeywordMode.PROJECT);
            String columnLength = trimmedValue(columnLengthOfEnumsField);
            // the default length is not stored
            settings.setSetting("columnLengthOfEnums", "50".equals(columnLength) ? null : columnLength, KeywordMode.PROJECT);
            // The option group's selected item is cast to CompletionRequest, and its value is what
            // gets stored.
            settings.setSetting("defaultAccessModifier", ((CompletionRequest) accessModifierGroup.getValue()).getValue(), KeywordMode.PROJECT);

            // The service is updated only when the checkbox differs from its current state, while
            // the helper's options are applied on every save.
            if (!Objects.equals(hotDeployService.isInstantHotDeploy(), instantHotDeployBox.getValue())) {
                hotDeployService.setInstantHotDeploy((boolean) instantHotDeployBox.getValue());
            }
            hotDeployHelper.apply();

            saveKeywords();

            savePlugins();

            // The freshly written flag is compared with the snapshot taken before this save. On a
            // change it logs the toggle and updates revision visibility. On enabling, it also
            // initialises local history under the project path with ".studio" and posts a
            // notification.
            boolean rememberLocal = AppPreferences.isRememberLocalChanges(settings);
            if (!Objects.equals(rememberLocal, settingsBean.isRememberLocalChanges())) {
                changeLog.logChange(settings, "'Keep local history of changes' has been " + (rememberLocal ? "selected" : "unselected"));
                historyManager.updateRevisionVisibility();
                if (rememberLocal) {
                    localHistoryRepository.init(settings.getPath(), ".studio");
                    eventBus.post(new NotificationEvent("Init. 'Keep local history of changes' has been selected."));
                }
            }

            // Persists the project and then re-reads the snapshot, so the next canClose compares
            // against the saved values. The fields themselves are not reloaded.
            app.getBean(ProjectRepository2.class).save(settings);
            readSettings();

            if (close) {
                pageNavigator.closePage(true);
            }
        }
    }

    private void savePlugins() {
        // Installs each plugin entered since the last save, then clears the editor's new-item list
        // so a later save does not install them again.
        for (String plugin : pluginsEditor.getNewItems()) {
            pluginRegistry.install(plugin);
        }
        pluginsEditor.clearNewItems();
    }

    private void saveKeywords() {
        // For each keyword entered since the last save, a project-scoped KeywordSetting with that
        // text is removed from the freeDbmsKeywords collection, and the project is saved after
        // each one. The new-item list is cleared afterwards.
        for (String keyword : freeDbmsKeywordsEditor.getNewItems()) {
            settings.getSettings().get("freeDbmsKeywords").remove(new KeywordSetting(keyword, KeywordMode.PROJECT));
            settingsStorage.save(settings);
        }
        freeDbmsKeywordsEditor.clearNewItems();
    }

    @Override
    protected void save(boolean close) {
        saveSettings(close);
    }

    @Override
    public boolean canClose() {
        // In dev mode the page closes without any check.
        if (app.isDevMode()) {
            return true;
        }
        boolean modified = false;
        try {
            if (isFormValid()) {
                // Closing is allowed only if every field equals the snapshot and neither list
                // editor has new items. The line length is compared as text, so a stored 120
                // matches the field text "120". The access modifier is compared with
                // ObjectUtils.equals.
                if (Objects.equals(askBeforeClosingBox.getValue(), settingsBean.isAskBeforeClosing()) &&
                    Objects.equals(rememberLocalChangesBox.getValue(), settingsBean.isRememberLocalChanges()) &&
                    Objects.equals(showInfoOutdatedSchemeBox.getValue(), settingsBean.isShowInfoOutdatedScheme()) &&
                    Objects.equals(askToSetInstanceNameBox.getValue(), settingsBean.isAskToSetInstanceName()) &&
                    Objects.equals(makePluralFormBox.getValue(), settingsBean.isMakePluralForm()) &&
                    Objects.equals(scriptNameFormatBox.getValue(), settingsBean.isScriptNameMinuteFormat()) &&
                    Objects.equals(repeatEntityPackageBox.getValue(), settingsBean.isRepeatEntityPackageForScreen()) &&
                    Objects.equals(separateEntityPackageBox.getValue(), settingsBean.isSeparateEntityPackageWithUnderscore()) &&
                    Objects.equals(instantHotDeployBox.getValue(), hotDeployService.isInstantHotDeploy()) &&
                    Objects.equals(displayXmlAttributesBox.getValue(), settingsBean.isDisplayXmlAttributes()) &&
                    Objects.equals(getMaxXmlLineLength(), settingsBean.getMaxXmlLineLength() == null ? null : String.valueOf(settingsBean.getMaxXmlLineLength())) &&
                    Objects.equals(trimmedValue(doNotDeleteColumnsField), settingsBean.getDoNotDeleteColumns()) &&
                    Objects.equals(trimmedValue(defaultPackageForScreenField), settingsBean.getDefaultPackageForScreen()) &&
                    Objects.equals(trimmedValue(columnLengthOfEnumsField), settingsBean.getColumnLengthOfEnums()) &&
                    ObjectUtils.equals(accessModifierGroup.getValue(), settingsBean.getDefaultAccessModifier()) &&
                    freeDbmsKeywordsEditor.getNewItems().isEmpty() &&
                    pluginsEditor.getNewItems().isEmpty()) {
                    return true;
                } else {
                    modified = true;
                }
            }
        } catch (Exception e) {
            // Any exception during the comparison is logged and the page is allowed to close.
            logger.error("Error closing page", e);
            return true;
        }
        // Edited values bring up a Save, Discard or Cancel choice. An invalid form leaves modified
        // false and brings up a Discard or Cancel choice with the commit-error message. Both paths
        // return false, and the chosen action takes over from there.
        if (modified) {
            app.showOptionsDialog(
                    messages.getMessage("SettingsPage.closeTitle"),
                    messages.getMessage("SettingsPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    new CloseWithSaveAction(this));
        }
        else {
            app.showOptionsDialog(
                    messages.getMessage("SettingsPage.closeTitle"),
                    messages.getMessage("SettingsPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("SettingsPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    new CloseDiscardAction(this));
        }
        return false;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("SettingsPage.closeTitle");
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        // This page has no tab sheet.
        return null;
    }

    @Override
    public String getPageId() {
        return settingsId;
    }

    @Subscribe
    public void onProjectRefresh(ProjectRefreshEvent event) {
        // The event can arrive outside a UI request, so the button update runs under the session
        // lock through accessSynchronously.
        app.accessSynchronously(() ->
                hotDeployButton.setEnabled(!app.isDevMode() && !"<unknown>".equals(settings.getTomcatPath())));
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        // The change message names the object "studio settings" and the file studio-settings.xml.
        return messages.getMessage("LocalHistory.applyObject", "studio settings", "studio-settings.xml");
    }

    @Override
    public SearchResult createDescriptor() {
        // Builds the search descriptor from the tools panel's studio settings item.
        return new SearchResult(historyManager.getStudioSettingsItem());
    }
}
