/*
 * Runs the full-text-search config page. load keeps the saved config and gives the properties
 * panel an edited copy; a save writes the panel into that copy, then afterSave copies it onto the
 * saved config and may post a change event. Before the page closes, both copies' XML and
 * include-base-projects flag are compared, and if they differ the user chooses between don't save,
 * save, diff and cancel. A file-change event for the saved config's path triggers an
 * external-change check through app.accessSynchronously.
 */
package com.telsaria.studio.ui.md.fts;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ConfigChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.vaadin.data.Validator;
import com.vaadin.ui.TabSheet;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Design page for the FTS configuration.
 */
public class FtsDesignPage extends AbstractPage implements NewItemShortcutHandler {

    public static final String PAGE_ID = "fts";

    private Logger log = LoggerFactory.getLogger(getClass());

    private final Project project;
    private final AppSettings appSettings;

    private FtsPropertiesPanel propertiesPanel;

    /**
     * The config as last saved; afterSave copies edits into this same object, which the
     * ConfigChangeEvent wraps.
     */
    private FtsConfig savedConfig;

    /**
     * Working copy that the panel reads and writes; built in load as a new object, separate from
     * savedConfig.
     */
    private FtsConfig editedConfig;

    /**
     * True until the first save; gives the diff a null left side and forces the change event to be
     * posted.
     */
    private boolean isNew;

    public FtsDesignPage(App app,
                         PageNavigator pageNavigator,
                         Messages messages,
                         EditorSettings editorSettings,
                         Project project,
                         AppSettings appSettings,
                         FtsPropertiesPanel propertiesPanel) {

        super(app, pageNavigator, messages, editorSettings);

        this.project = project;
        this.appSettings = appSettings;
        this.propertiesPanel = propertiesPanel;

        // Added in this order ahead of the page's close button.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        addButtonBeforeClose(createDiffButton());

        contentLayout.addComponent(propertiesPanel);
    }

    public void load(FtsConfig config, boolean isNew) {
        this.savedConfig = config;
        this.isNew = isNew;

        boolean includeBaseProjects;
        // On new platform versions, base projects are included when cuba.ftsConfig is additive; on
        // older ones, when it has more than one value, e.g. two values give true and one gives
        // false.
        if (ProjectGroups.isNewPlatformVersion(project.getBaseProjectsGroup()))
            includeBaseProjects = appSettings.isAdditive("cuba.ftsConfig");
        else {
            includeBaseProjects = appSettings.getValues("cuba.ftsConfig").size() > 1;
        }

        // Set on the saved config before copying, so both copies start with the same flag and it
        // doesn't count as an edit.
        config.setIncludeBaseProjects(includeBaseProjects);
        this.editedConfig = new FtsConfig().copyFrom(config);

        // The panel only ever holds editedConfig, so edits never touch savedConfig before a save.
        propertiesPanel.loadConfig(editedConfig);
    }

    @Override
    public boolean canSave() {
        try {
            // saveConfig writes the panel's values into editedConfig; a validation failure is
            // shown as an error and reported as not savable.
            return propertiesPanel.saveConfig(editedConfig);
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void afterSave(boolean close) {
        // The event wraps savedConfig before the edits are copied into it, and collects changes
        // only after the copy.
        ConfigChangeEvent event = new ConfigChangeEvent(savedConfig, this);
        event.setNew(isNew);

        savedConfig.copyFrom(editedConfig);
        event.collectChanges();

        // A new config is always announced; an existing one only when the event found changes.
        if (isNew || event.hasChanges())
            eventBus.post(event);

        // Later saves from this page count as updates.
        isNew = false;

        if (close)
            pageManager.closePage(true);
        else
            showDone();
    }

    @Override
    protected void onDiff() {
        // For a new config the left XML is null, so the diff compares the edited XML against
        // nothing.
        DiffItem diffItem = new DiffItem(
                savedConfig.getRealPath().toString(), editedConfig.getRealPath().toString(),
                isNew ? null : savedConfig.getXml(), editedConfig.getXml(),
                null
        );
        DiffWindow diffWindow = new DiffWindow(diffItem, Collections.emptyList());
        // When the window finds no difference it isn't opened and a no-changes notice appears
        // instead.
        if (diffWindow.isChanged()) {
            app.showWindow(diffWindow);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean isReadOnly() {
        // True when the saved and edited XML match per isSameText and the include-base-projects
        // flags are equal.
        return isSameText(savedConfig.getXml(), editedConfig.getXml()) &&
                Objects.equals(savedConfig.isIncludeBaseProjects(), editedConfig.isIncludeBaseProjects());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("FtsDesignPage.pageCaption");
    }

    @Override
    public boolean isPageEnabled() {
        // During shutdown the page is let go without any prompt.
        if (app.isShuttingDown())
            return true;
        // When the project says not to ask, a nothing-saved notice is shown and the page is let
        // go.
        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }
        try {
            // canSave must run first: it writes the panel into editedConfig, which isReadOnly then
            // compares. A false result is turned into the same exception so both failures reach
            // the discard dialog.
            if (!canSave())
                throw new Validator.InvalidValueException("");
            if (isReadOnly())
                return true;
        } catch (Validator.InvalidValueException e) {
            // Options are 0 discard, handled by DiscardCallback, and 1 cancel.
            app.showOptionDialog(messages.getMessage("FtsDesignPage.closeTitle"),
                    messages.getMessage("FtsDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("FtsDesignPage.closeDiscard"),
                            messages.getMessage(Messages.Common.CANCEL)},
                    new DiscardCallback(this));
            return false;
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // The same options map goes to the dialog and to UnsavedChangesCallback, which stores it
        // after the answer.
        Map options = getExternalChangeOptions();
        app.showOptionDialogWithFlags(messages.getMessage("FtsDesignPage.caption"),
                messages.getMessage("FtsDesignPage.modified"),
                new String[]{
                        messages.getMessage(Messages.Common.DONT_SAVE),
                        messages.getMessage(Messages.Common.SAVE),
                        messages.getMessage("showDiff"),
                        messages.getMessage(Messages.Common.CANCEL)
                },
                options,
                new UnsavedChangesCallback(this, options));
        // False keeps the page open; the callback decides what happens next.
        return false;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Events arriving before load are ignored.
        if (savedConfig == null)
            return;

        {
            // Only changes to the saved config's own file trigger the check.
            if (event.getPath().equals(savedConfig.getRealPath()))
                app.accessSynchronously(new ExternalChangeRunnable(this));
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }


    @Override
    public void onShow() {
        eventBus.post(new PageSelectedEvent(this, "fts_page", null, null));
    }

    @Nullable
    @Override
    protected PageLocation getLocation() {
        // Before load there is no edited config, so the location carries a null path.
        return new PageLocation(this, editedConfig == null ? null : editedConfig.getRealPath());
    }

    @Nullable
    @Override
    protected String getEventPayload() {
        return messages.formatMessage("LocalHistory.applyObject", "fts config", editedConfig.getPath());
    }

    @Override
    public void handleNewItemShortcut() {
        // The new-item shortcut adds entities through the properties panel.
        propertiesPanel.addEntities();
    }
}
