/*
 * Edits user- and project-level studio options held in a Project object, plus the hot-deploy,
 * plugin and reserved-word settings. The constructor registers on the event bus, builds the form,
 * then loadValues copies stored settings into a SettingsModel snapshot and into the widgets.
 * Saving checks the XML line-length field, writes each widget back to the Project, persists it and
 * refreshes the snapshot. isClosable compares the widgets with that snapshot to close at once, ask
 * about unsaved changes, or offer to discard invalid input. Plugin and reserved-word removals take
 * effect as soon as their buttons are clicked.
 */
package com.telsaria.studio.ui.settings;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.HotDeploySettings;
import com.telsaria.studio.backend.StudioEventBus;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.lookup.EntityLookup;
import com.telsaria.studio.backend.plugin.manager.PluginManager;
import com.telsaria.studio.backend.project.ProjectStore;
import com.telsaria.studio.backend.settings.ConfigKeys;
import com.telsaria.studio.backend.settings.ProjectVisibility;
import com.telsaria.studio.backend.settings.Setting;
import com.telsaria.studio.backend.settings.SettingsModel;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ContextHelpEvent;
import com.telsaria.studio.common.event.DeploymentStateChangedEvent;
import com.telsaria.studio.common.event.HistoryEvent;
import com.telsaria.studio.common.model.AccessModifier;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.screennavigator.HotDeploySettingsWindow;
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
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioSettingsPage extends AbstractPage {

    /**
     * Returned by getText as the page's identifier.
     */
    public static final String PAGE_ID = "studio_settings";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The Project whose settings are read into the form and written back on save.
     */
    private Project settings;
    private StudioEventBus messageBus;

    private CheckBox askBeforeClosingCheckBox;
    private CheckBox rememberLocalChangesCheckBox;
    private CheckBox displayXmlAttributesCheckBox;
    private CheckBox showInfoOutdatedSchemeCheckBox;
    private CheckBox makePluralFormCheckBox;
    private CheckBox scriptNameFormatCheckBox;
    /**
     * Holds the line length as text; buildUI gives it a converter and an integer range validator.
     */
    TextField maxXmlLineLengthField;
    private TextField doNotDeleteColumnsField;
    private TextField columnLengthOfEnumsField;
    private OptionGroup accessModifierGroup;

    /**
     * Snapshot of the stored values, taken in loadValues and again after each save; isClosable and
     * saveSettings compare the widgets against it.
     */
    private SettingsModel settingsModel;
    private CheckBox instantHotDeployCheckBox;
    private Button hotDeployButton;
    private HotDeploySettingsWindow hotDeployer;
    private HotDeploySettings hotDeploySettings;

    private PluginManager pluginManager;
    private EntityLookup reservedWordsStore;

    /**
     * Its updateLocalHistory is called when a save changes the remember-local-changes setting.
     */
    private final ToolsPanel localHistoryService;
    /**
     * Saves the Project at once when an accepted reserved word is removed.
     */
    private final ProjectStore settingsStore;
    /**
     * Also passed to the superclass; used here to log a change of the local-history setting.
     */
    private final BackendContext changeLogger;

    /**
     * The order below matters: buildUI creates the widgets that loadValues then fills, so swapping
     * those two calls would hit null fields.
     */
    public StudioSettingsPage(App app, PageNavigator pageNavigator, Messages messages, BackendContext changeLogger,
                              Project settings, StudioEventBus messageBus, HotDeploySettings hotDeploySettings,
                              PluginManager pluginManager, EntityLookup reservedWordsStore, ToolsPanel localHistoryService,
                              ProjectStore settingsStore) {
        super(app, pageNavigator, messages, changeLogger);
        this.changeLogger = changeLogger;
        this.settings = settings;
        this.messageBus = messageBus;
        this.hotDeploySettings = hotDeploySettings;
        this.pluginManager = pluginManager;
        this.reservedWordsStore = reservedWordsStore;
        this.localHistoryService = localHistoryService;
        this.settingsStore = settingsStore;
        // Registering makes onDeploymentStateChanged receive deployment events.
        messageBus.register(this);
        insertBeforeClose(createOkButton());
        buildUI();
        loadValues();
    }

    @Override
    public void onShow() {
        // Posts the context help key "settings_page" each time the page is shown.
        messageBus.post(new ContextHelpEvent(this, "settings_page", null, null));
    }

    private void loadValues() {
        // A fresh model is made on each load, so no earlier snapshot values carry over.
        settingsModel = new SettingsModel();
        fillModelFromSettings();

        askBeforeClosingCheckBox.setValue(settingsModel.isAskBeforeClosing());
        rememberLocalChangesCheckBox.setValue(settingsModel.isRememberLocalChanges());
        showInfoOutdatedSchemeCheckBox.setValue(settingsModel.isShowInfoOutdatedScheme());
        makePluralFormCheckBox.setValue(settingsModel.isMakePluralForm());
        scriptNameFormatCheckBox.setValue(settingsModel.isScriptNameMinuteFormat());
        doNotDeleteColumnsField.setValue(settingsModel.getDoNotDeleteColumnsStartedWith());
        columnLengthOfEnumsField.setValue(settingsModel.getColumnLengthOfEnums());
        accessModifierGroup.setValue(settingsModel.getDefaultAccessModifier());
        displayXmlAttributesCheckBox.setValue(settingsModel.isDisplayXmlAttributesOnSeparateLines());

        instantHotDeployCheckBox.setValue(hotDeploySettings.isInstantHotDeploy());

        // This mirrors XmlLineLengthToggleListener, but keeps the stored length instead of always
        // resetting it to 120.
        if (settingsModel.isDisplayXmlAttributesOnSeparateLines()) {
            maxXmlLineLengthField.setValue(null);
            maxXmlLineLengthField.setRequired(false);
            maxXmlLineLengthField.setEnabled(false);
        } else {
            maxXmlLineLengthField.setEnabled(true);
            maxXmlLineLengthField.setRequired(true);
            // With no stored length the field shows 120; a stored 150 becomes the text "150".
            Integer maxXmlLineLengthValue = settingsModel.getMaxXmlLineLength() == null ? 120 : settingsModel.getMaxXmlLineLength();
            maxXmlLineLengthField.setValue(ObjectUtils.toString(maxXmlLineLengthValue, null));
        }

        // The listener is added only after the initial values are set, so filling the checkbox
        // above does not fire it and reset the length the user had stored.
        displayXmlAttributesCheckBox.addValueChangeListener(new XmlLineLengthToggleListener(this));
    }


    /**
     * Reads each stored setting into settingsModel with its default applied. It is also called
     * after a save, so the snapshot matches what was just written; the widgets are left untouched.
     */
    private void fillModelFromSettings() {
        settingsModel.setAskBeforeClosing(ProjectVisibility.isAskBeforeClosing(settings));
        settingsModel.setRememberLocalChanges(ProjectVisibility.isRememberLocalChanges(settings));

        String showInfoOutdatedScheme = settings.getSetting("showInfoOutdatedScheme");
        // A missing setting counts as true; otherwise Boolean.valueOf is true only for "true" in
        // any case, so "FALSE" or "yes" give false.
        settingsModel.setShowInfoOutdatedScheme(showInfoOutdatedScheme == null || Boolean.valueOf(showInfoOutdatedScheme));

        // Defaults to true when the setting is absent; the save side stores null for true, keeping
        // the two in step.
        String makePluralForm = settings.getSettingOrDefault("makePluralForm", "true");
        settingsModel.setMakePluralForm(Boolean.valueOf(makePluralForm));

        // Defaults to false; the save side stores "true" only when checked.
        String scriptNameMinuteFormat = settings.getSettingOrDefault("scriptNameMinuteFormat", "false");
        settingsModel.setScriptNameMinuteFormat(Boolean.valueOf(scriptNameMinuteFormat));

        settingsModel.setDisplayXmlAttributesOnSeparateLines(ProjectVisibility.isDisplayXmlAttributesOnSeparateLines(settings));
        // When attributes go on separate lines, the length is not read and the model holds null,
        // matching the cleared field.
        if (!settingsModel.isDisplayXmlAttributesOnSeparateLines()) {
            settingsModel.setMaxXmlLineLength(ProjectVisibility.getMaxXmlLineLength(settings, 120));
        } else {
            settingsModel.setMaxXmlLineLength(null);
        }
        // Kept as the raw stored string, possibly null, which isClosable compares with the trimmed
        // field text.
        settingsModel.setDoNotDeleteColumnsStartedWith(settings.getSetting("doNotDeleteColumnsStartedWith"));
        settingsModel.setColumnLengthOfEnums(ProjectVisibility.getColumnLengthOfEnums(settings));
        settingsModel.setDefaultAccessModifier(AccessModifier.fromId(settings.getSetting("defaultAccessModifier")));
    }

    /**
     * Returns the field's text as is (not trimmed, unlike trimmedValue), or null when the field
     * holds null, as it does after being cleared.
     */
    @Nullable
    private String getMaxXmlLineLength() {
        return ObjectUtils.toString(maxXmlLineLengthField.getValue(), null);
    }

    /**
     * Trims and turns blank text into null: "  abc " gives "abc", "   " and null give null, so
     * blank fields are saved as absent and compared as null.
     */
    @Nullable
    public String trimmedValue(TextField textField) {
        return StringUtils.trimToNull(textField.getValue());
    }

    /**
     * Builds the form inside a fixed 580-pixel column within a full-size panel, then appends the
     * plugin and reserved-word blocks below it.
     */
    private void buildUI() {
        final FormGridLayout formLayout = new FormGridLayout();
        formLayout.setSpacing(true);
        formLayout.setMargin(true);
        formLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Panel settingsPanel = new Panel();
        settingsPanel.setSizeFull();
        VerticalLayout vl = new VerticalLayout();
        vl.setWidth(580, Sizeable.Unit.PIXELS);
        settingsPanel.setContent(vl);
        vl.setSpacing(true);
        vl.addComponent(formLayout);

        contentLayout.addComponent(settingsPanel);
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        rememberLocalChangesCheckBox = new CheckBox(messages.getMessage("SettingsPage.rememberLocalChanges"));
        rememberLocalChangesCheckBox.setImmediate(true);
        formLayout.addField(rememberLocalChangesCheckBox);

        askBeforeClosingCheckBox = new CheckBox(messages.getMessage("SettingsPage.askBeforeClosing"));
        askBeforeClosingCheckBox.setImmediate(true);
        formLayout.addField(askBeforeClosingCheckBox);

        showInfoOutdatedSchemeCheckBox = new CheckBox(messages.getMessage("SettingsPage.showInfoOutdatedScheme"));
        showInfoOutdatedSchemeCheckBox.setImmediate(true);
        formLayout.addField(showInfoOutdatedSchemeCheckBox);

        makePluralFormCheckBox = new CheckBox(messages.getMessage("SettingsPage.makePluralForm"));
        makePluralFormCheckBox.setImmediate(true);
        formLayout.addField(makePluralFormCheckBox);

        scriptNameFormatCheckBox = new CheckBox(messages.getMessage("SettingsPage.scriptNameFormat"));
        scriptNameFormatCheckBox.setImmediate(true);
        formLayout.addField(scriptNameFormatCheckBox);

        displayXmlAttributesCheckBox = new CheckBox(messages.getMessage("SettingsPage.displayXmlAttributesOnSeparateLines"));
        // Immediate mode sends each click to the server right away, so the XML toggle listener
        // reacts without waiting for another request.
        displayXmlAttributesCheckBox.setImmediate(true);
        formLayout.addField(displayXmlAttributesCheckBox);
        maxXmlLineLengthField = new TextField(messages.getMessage("SettingsPage.maxXmlLineLength"));
        maxXmlLineLengthField.setImmediate(true);
        // Showing null as an empty box keeps a cleared field from displaying the default null
        // text.
        maxXmlLineLengthField.setNullRepresentation("");
        maxXmlLineLengthField.setRequired(true);
        maxXmlLineLengthField.setRequiredError("Field '" + messages.getMessage("SettingsPage.maxXmlLineLength") + "' is required");
        // The minimum is null, so this validator sets no lower bound; validateMaxLineLength
        // enforces the minimum of 30 on its own.
        maxXmlLineLengthField.addValidator(new IntegerRangeValidator(messages.getMessage("SettingsPage.maxXmlLineLengthNotInteger"), null, Integer.MAX_VALUE));
        // The converter turns the text into an Integer so the range validator can check it as a
        // number.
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

        accessModifierGroup = new OptionGroup(messages.getMessage("SettingsPage.accessModifier"));
        accessModifierGroup.setImmediate(true);
        accessModifierGroup.setStyleName("horizontal");
        // Only these two modifiers are offered; saveSettings casts the selected item to
        // AccessModifier.
        accessModifierGroup.addItem(AccessModifier.PROTECTED);
        accessModifierGroup.addItem(AccessModifier.PRIVATE);
        formLayout.addField(accessModifierGroup);

        hotDeployer = new HotDeploySettingsWindow(app, hotDeploySettings, settings);
        hotDeployButton = new StudioButton(messages.getMessage("SettingsPage.hotDeploySettings"));
        // Enabled only outside debug mode and when the Tomcat path is known;
        // onDeploymentStateChanged recomputes the same rule.
        hotDeployButton.setEnabled(!app.isDebugMode() && !"<unknown>".equals(settings.getTomcatPath()));
        // The window is refreshed before each showing so it reflects the current state, not the
        // state from when the page was built.
        hotDeployButton.addClickListener((Button.ClickEvent event) -> {
            hotDeployer.refresh();
            app.showWindow(hotDeployer);
        });
        hotDeployer.refresh();
        instantHotDeployCheckBox = new CheckBox(messages.getMessage("SettingsPage.instantHotDeploy"));
        instantHotDeployCheckBox.setImmediate(true);
        // Shows or hides the hot-deploy button as the checkbox changes, so the button is visible
        // only while instant hot deploy is on.
        instantHotDeployCheckBox.addValueChangeListener((Property.ValueChangeEvent event) -> {
            boolean valueChanged = (Boolean) event.getProperty().getValue();
            formLayout.setVisibleField(hotDeployButton, valueChanged);
        });
        formLayout.addField(instantHotDeployCheckBox);
        formLayout.addField(hotDeployButton);
        // Sets the starting visibility from the saved setting; when loadValues later sets the
        // checkbox, the listener above keeps the two in step.
        formLayout.setVisibleField(hotDeployButton, hotDeploySettings.isInstantHotDeploy());

        vl.addComponent(createPluginsLayout());
        vl.addComponent(createReservedWordsLayout());
    }

    /**
     * Lists the stored "freeDbmsKeywords" values. Removing one deletes it from the project
     * settings and saves the Project at once, before and apart from the page's own save.
     */
    private VerticalLayout createReservedWordsLayout() {
        TableWithButtonLayout freeKeywordsLayout = new TableWithButtonLayout(this, messages.getMessage("SettingsPage.acceptedReservedWords"));
        final Table table = freeKeywordsLayout.getTable();
        final List<String> freeKeywords = settings.getSettingValues("freeDbmsKeywords");
        for (String keyword : freeKeywords) {
            Object id = table.addItem();
            table.getItem(id).getItemProperty("Name").setValue(keyword);
        }

        freeKeywordsLayout.getButton().addClickListener((Button.ClickEvent event) -> {
            Object id = table.getValue();
            // With no row selected the click does nothing.
            if (id != null) {
                String reservedWordName = (String) table.getItem(id).getItemProperty("Name").getValue();
                // The removal matches a Setting built from the name with the PROJECT key, the same
                // form the stored entry is expected to have.
                settings.getSettings().get("freeDbmsKeywords").remove(new Setting(reservedWordName, ConfigKeys.PROJECT));
                // Persisted right away through the injected settingsStore, so closing the page
                // without saving does not undo the removal.
                settingsStore.save(settings);
                table.removeItem(id);
                app.showTrayMessage(messages.getMessage("SettingsPage.acceptedReservedWordRemoved"));
            }
        });

        return freeKeywordsLayout;
    }

    /**
     * Lists the installed plugin names from pluginManager; the button removes the selected plugin
     * through pluginManager at once and drops its row.
     */
    private VerticalLayout createPluginsLayout() {
        TableWithButtonLayout pluginsLayout = new TableWithButtonLayout(this, messages.getMessage("SettingsPage.installedPlugins"));
        final Table table = pluginsLayout.getTable();
        final List<String> plugins = pluginManager.getInstalledPlugins();
        for (String plugin : plugins) {
            Object id = table.addItem();
            table.getItem(id).getItemProperty("Name").setValue(plugin);
        }

        pluginsLayout.getButton().addClickListener((Button.ClickEvent event) -> {
            Object id = table.getValue();
            if (id != null) {
                String pluginName = (String) table.getItem(id).getItemProperty("Name").getValue();
                // The removal goes through pluginManager right away and is not part of the page's
                // save or the unsaved-changes check.
                pluginManager.removePlugin(pluginName);
                table.removeItem(id);
                app.showTrayMessage(messages.getMessage("SettingsPage.pluginRemoved"));
            }
        });

        return pluginsLayout;
    }

    /**
     * Returns true when the line-length field is disabled, empty, or at least 30. Example: "25"
     * shows a tray message that cites 30 and returns false, "30" returns true. A validator
     * failure, such as an empty required field, shows the validation message and returns false.
     */
    private boolean validateMaxLineLength() {
        // A disabled field means attributes go on separate lines, where no length applies.
        if (maxXmlLineLengthField.isEnabled()) {
            try {
                maxXmlLineLengthField.validate();
                String value = getMaxXmlLineLength();
                // Null is accepted here because a required field holding null has already failed
                // validate() above.
                if (value == null) {
                    return true;
                }
                int intValue = Integer.valueOf(Integer.parseInt(value));
                // The minimum of 30 is checked here because the range validator set up in buildUI
                // has no lower bound.
                if (intValue >= 30) {
                    return true;
                } else {
                    app.showTrayMessage(messages.getMessage("SettingsPage.maxXmlLineLengthMinLength", 30));
                    return false;
                }
            } catch (Validator.InvalidValueException e) {
                app.showTrayMessageWithDescription("Validation error", e.getMessage());
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Does nothing unless validateMaxLineLength passes, so invalid input writes no setting and
     * leaves the page open. Otherwise it writes every widget to the Project, handles hot deploy
     * and local history, persists, refreshes the snapshot, and closes only when asked.
     */
    private void saveSettings(boolean closeAfterSave) {
        if (validateMaxLineLength()) {
            // Each flag stores null for its default and a string only for the other value:
            // askBeforeClosing defaults to on, so checked gives null and unchecked "false".
            // User-level options use ConfigKeys.USER, the rest ConfigKeys.PROJECT.
            settings.setSetting("askBeforeClosing",
                    askBeforeClosingCheckBox.getValue() ? null : "false",
                    ConfigKeys.USER);
            // This flag defaults to off, so the pattern is inverted: checked gives "true",
            // unchecked null.
            settings.setSetting("rememberLocalChanges",
                    rememberLocalChangesCheckBox.getValue() ? "true" : null,
                    ConfigKeys.USER);
            settings.setSetting("showInfoOutdatedScheme",
                    showInfoOutdatedSchemeCheckBox.getValue() ? null : "false",
                    ConfigKeys.PROJECT);
            settings.setSetting("makePluralForm",
                    makePluralFormCheckBox.getValue() ? null : "false",
                    ConfigKeys.PROJECT);
            settings.setSetting("scriptNameMinuteFormat",
                    scriptNameFormatCheckBox.getValue() ? "true" : null,
                    ConfigKeys.PROJECT);
            // Checked stores null and unchecked stores "false".
            settings.setSetting("displayXmlAttributesOnSeparateLines",
                    displayXmlAttributesCheckBox.getValue() ? null : "false",
                    ConfigKeys.PROJECT);
            // Null when the field is disabled and cleared, so no length is kept while attributes
            // go on separate lines.
            settings.setSetting("maxXmlLineLength",
                    getMaxXmlLineLength(),
                    ConfigKeys.PROJECT);
            // Blank text is stored as null through trimmedValue.
            settings.setSetting("doNotDeleteColumnsStartedWith",
                    trimmedValue(doNotDeleteColumnsField),
                    ConfigKeys.PROJECT);
            settings.setSetting("columnLengthOfEnums",
                    trimmedValue(columnLengthOfEnumsField),
                    ConfigKeys.PROJECT);
            // The selected item is cast to AccessModifier and stored by its id.
            settings.setSetting("defaultAccessModifier",
                    ((AccessModifier) accessModifierGroup.getValue()).getId(),
                    ConfigKeys.PROJECT);

            // The instant hot-deploy flag is written only when the checkbox differs from its
            // current value.
            if (!Objects.equals(hotDeploySettings.isInstantHotDeploy(), instantHotDeployCheckBox.getValue()))
                hotDeploySettings.setInstantHotDeploy((boolean) instantHotDeployCheckBox.getValue());

            hotDeployer.save();

            // The new value is read back from settings and compared with the snapshot taken before
            // this save. fillModelFromSettings must stay below this block, or the comparison would
            // see the new value on both sides and never detect the change. Example: off before and
            // checked now gives true, so the change is logged as "selected", local history is
            // updated and a HistoryEvent is posted.
            boolean keepLocalHistory = ProjectVisibility.isRememberLocalChanges(settings);
            if (!Objects.equals(keepLocalHistory, settingsModel.isRememberLocalChanges())) {
                changeLogger.logChange(settings, "'Keep local history of changes' has been " + (keepLocalHistory ? "selected" : "unselected"));
                localHistoryService.updateLocalHistory();
                if (keepLocalHistory) {
                    messageBus.post(new HistoryEvent("Init. 'Keep local history of changes' has been selected."));
                }
            }

            // Persisted through the ProjectStore bean looked up from the app, not through the
            // injected settingsStore.
            app.getRequiredBean(ProjectStore.class).save(settings);

            // update model
            fillModelFromSettings();
            // Closing only after the model is refreshed means a reopened check sees no changes.
            if (closeAfterSave) {
                pageManager.closePage(true);
            }
        }
    }

    /**
     * Saves through saveSettings, with the flag deciding whether the page closes after a
     * successful save.
     */
    @Override
    protected void setSavedState(boolean close) {
        saveSettings(close);
    }

    /**
     * Returns true only in debug mode, when nothing differs from the snapshot, or when the check
     * throws. Otherwise it opens a dialog and returns false, and the dialog's listener closes the
     * page later.
     */
    @Override
    public boolean isClosable() {
        // Debug mode skips the change check and always allows closing.
        if (app.isDebugMode()) {
            return true;
        }
        boolean modified = false;

        try {
            if (validateMaxLineLength()) {
                // Compares each widget with the snapshot, except instant hot deploy, which is
                // compared with the live hotDeploySettings. The line length is compared as text: a
                // stored 120 gives "120", so a field reading "120" counts as unchanged, while
                // "0120" counts as modified.
                modified = !Objects.equals(askBeforeClosingCheckBox.getValue(), settingsModel.isAskBeforeClosing())
                        || !Objects.equals(rememberLocalChangesCheckBox.getValue(), settingsModel.isRememberLocalChanges())
                        || !Objects.equals(showInfoOutdatedSchemeCheckBox.getValue(), settingsModel.isShowInfoOutdatedScheme())
                        || !Objects.equals(makePluralFormCheckBox.getValue(), settingsModel.isMakePluralForm())
                        || !Objects.equals(scriptNameFormatCheckBox.getValue(), settingsModel.isScriptNameMinuteFormat())
                        || !Objects.equals(instantHotDeployCheckBox.getValue(), hotDeploySettings.isInstantHotDeploy())
                        || !Objects.equals(displayXmlAttributesCheckBox.getValue(), settingsModel.isDisplayXmlAttributesOnSeparateLines())
                        || !Objects.equals(getMaxXmlLineLength(), settingsModel.getMaxXmlLineLength() == null ? null : String.valueOf(settingsModel.getMaxXmlLineLength()))
                        || !Objects.equals(trimmedValue(doNotDeleteColumnsField), settingsModel.getDoNotDeleteColumnsStartedWith())
                        || !Objects.equals(trimmedValue(columnLengthOfEnumsField), settingsModel.getColumnLengthOfEnums())
                        || !ObjectUtils.equals(accessModifierGroup.getValue(), settingsModel.getDefaultAccessModifier());
                // Only valid, unchanged input reaches this early return.
                if (!modified) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure during the check is logged and closing is allowed, rather than keeping
            // the page open.
            log.error("Error closing page", e);
            return true;
        }

        // invalid input falls through to the commit-error dialog
        if (modified) {
            // The three choices map to CloseConfirmListener's indices: 0 don't save, 1 save, 2
            // cancel.
            app.showOptionsDialog(
                    messages.getMessage("SettingsPage.closeTitle"),
                    messages.getMessage("SettingsPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.DONT_SAVE),
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    new CloseConfirmListener(this));
        } else {
            // Reached when validation failed: index 0 discards and closes through
            // CloseDiscardListener, index 1 cancels.
            app.showOptionsDialog(
                    messages.getMessage("SettingsPage.closeTitle"),
                    messages.getMessage("SettingsPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("SettingsPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    new CloseDiscardListener(this));
        }

        // Closing, if any, happens later from the dialog listener, so the page must not close now.
        return false;
    }

    @Override
    public String getTitle() {
        return messages.getMessage("SettingsPage.closeTitle");
    }

    /**
     * The page has no tab sheet.
     */
    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getText() {
        return PAGE_ID;
    }

    /**
     * Called through the event bus registration made in the constructor.
     */
    @Subscribe
    public void onDeploymentStateChanged(DeploymentStateChangedEvent event) {
        // Recomputes the same enablement rule as buildUI, run through app.accessSynchronously.
        app.accessSynchronously(() ->
                hotDeployButton.setEnabled(!app.isDebugMode() && !"<unknown>".equals(settings.getTomcatPath())));
    }

    /**
     * Names the source for local history from a message filled with "studio settings" and
     * "studio-settings.xml".
     */
    @Nullable
    @Override
    protected String getSourceName() {
        return messages.getMessage("LocalHistory.applyObject", "studio settings", "studio-settings.xml");
    }

}
