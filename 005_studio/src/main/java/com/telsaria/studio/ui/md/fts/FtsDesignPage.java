/*
 * Hosts the page that edits a full-text-search configuration. setFtsConfig must be called first:
 * it keeps the original config, derives its include-base-projects flag, and hands a working copy
 * to the properties panel. commit pushes panel input into the copy; apply copies it back into the
 * original and posts a change event; showDiff and notChanged compare the XML of the two objects.
 * confirmBeforeClose uses commit and notChanged to decide whether to close silently, offer to
 * discard after a commit error, or show the unsaved-changes dialog. The page also reacts to file
 * change events on the config's path and to the new-item shortcut.
 */
package com.telsaria.studio.ui.md.fts;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FtsConfigChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.vaadin.data.Validator;
import com.vaadin.ui.TabSheet;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtsDesignPage extends AbstractPage implements NewItemShortcutHandler {

    public static final String NAME = "fts";

    private Logger log = LoggerFactory.getLogger(getClass());
    private final Project project;
    private final CoreAppPropertiesLoader coreAppPropertiesLoader;

    private FtsPropertiesPanel ftsPanel;

    /**
     * ftsConfig is the object the caller passed in; editedFtsConfig is the working copy the panel
     * edits, and only apply writes the copy back into the original.
     */
    private FtsConfig ftsConfig;
    private FtsConfig editedFtsConfig;

    /**
     * True until the first apply, which clears it so later applies post an event only when changes
     * are found.
     */
    private boolean isNew;

    public FtsDesignPage(App app, PageContainer pageContainer, Messages msg, StatManager statManager, Project project,
                         CoreAppPropertiesLoader coreAppPropertiesLoader, FtsPropertiesPanel ftsPanel) {
        super(app, pageContainer, msg, statManager);

        this.project = project;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.ftsPanel = ftsPanel;

        addButtonToCaption(createOkButton());
        addButtonToCaption(createApplyButton());
        addButtonToCaption(createShowDiffButton());

        content.addComponent(ftsPanel);
    }

    public void setFtsConfig(FtsConfig ftsConfig, boolean isNew) {
        this.ftsConfig = ftsConfig;
        this.isNew = isNew;

        boolean includeBaseProjects;
        // On 6.3+ base-project groups the flag comes from whether the property is additive;
        // otherwise it is true when more than one value of cuba.ftsConfig is returned, e.g. two
        // values give true and one gives false.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            includeBaseProjects = coreAppPropertiesLoader.isAdditiveProperty("cuba.ftsConfig");
        } else {
            includeBaseProjects = coreAppPropertiesLoader.getProperties("cuba.ftsConfig").size() > 1;
        }
        // The flag is set on the original before copying, so both objects start with the same flag
        // and notChanged reports no change right after opening.
        ftsConfig.setIncludeBaseProjects(includeBaseProjects);

        editedFtsConfig = new FtsConfig().copyFrom(ftsConfig);

        ftsPanel.activate(editedFtsConfig);
    }

    @Override
    public boolean commit() {
        try {
            // Returns the panel's result; a validation exception becomes a notification and false.
            return ftsPanel.commit(editedFtsConfig);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void apply(boolean close) {
        // The event is built from the original, the edited values are copied into the original,
        // and only then are changes collected; it is posted when the config is new or changes were
        // found.
        FtsConfigChangeEvent ftsConfigChangeEvent = new FtsConfigChangeEvent(ftsConfig, this);
        ftsConfigChangeEvent.setIsNew(isNew);

        ftsConfig.copyFrom(editedFtsConfig);
        ftsConfigChangeEvent.collectChanges();
        if (isNew || ftsConfigChangeEvent.hasChanges()) {
            eventEngine.post(ftsConfigChangeEvent);
        }
        isNew = false;

        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
    }

    @Override
    protected void showDiff() {
        // For a new config no old XML is given (null), while an existing config passes its current
        // XML; when the window reports no change, a notification is shown instead.
        TextDiffWindow.SourceInfo ftsSourceInfo = new TextDiffWindow.SourceInfo(ftsConfig.getRealPath().toString(),
                editedFtsConfig.getRealPath().toString(),
                isNew ? null : ftsConfig.getXml(),
                editedFtsConfig.getXml(), null);
        TextDiffWindow textDiffWindow = new TextDiffWindow(ftsSourceInfo, Collections.emptyList());
        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    @Override
    public boolean notChanged() {
        // Unchanged only when the XML matches and the include-base-projects flags are equal.
        return equalsSource(ftsConfig.getXml(), editedFtsConfig.getXml()) &&
                Objects.equals(ftsConfig.isIncludeBaseProjects(), editedFtsConfig.isIncludeBaseProjects());
    }

    @Override
    public String getPageCaption() {
        return msg.get("FtsDesignPage.pageCaption");
    }

    @Override
    public boolean confirmBeforeClose() {
        // In read-only mode the page closes without asking.
        if (app.isReadOnlyMode()) {
            return true;
        }

        // When the project is not set to ask before closing, the page closes and a not-saved
        // notification is shown.
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        try {
            if (!commit()) {
                // A false commit is turned into an InvalidValueException so both failure paths
                // share one dialog; choosing option 0 (discard) closes the page, any other choice
                // keeps it open.
                throw new Validator.InvalidValueException("");
            }
            if (notChanged()) {
                return true;
            }
        } catch (Validator.InvalidValueException e) {
            app.showOptionsDialog(
                    msg.get("FtsDesignPage.closeTitle"),
                    msg.get("FtsDesignPage.errorOnCommit"),
                    new String[]{msg.get("FtsDesignPage.closeDiscard"), msg.get(Messages.Common.CANCEL)},
                    new OptionsDialog.Listener() {
                        @Override
                        public void onClose(int result) {
                            if (result == 0) {
                                pageContainer.closePage(true);
                            }
                        }
                    });
            return false;
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // Reaching here means the commit succeeded but the edit differs; the choice among the four
        // options is handled by UnsavedChangesCallback, so this method returns false and leaves
        // closing to it.
        Map<String, Boolean> options = getDoNotShowBooleanValues();
        app.showOptionsDialog(
                msg.get("FtsDesignPage.caption"),
                msg.get("FtsDesignPage.modified"),
                new String[]{
                        msg.get(Messages.Common.DONT_SAVE),
                        msg.get(Messages.Common.SAVE),
                        msg.get("showDiff"),
                        msg.get(Messages.Common.CANCEL)},
                options, new UnsavedChangesCallback(this, options));
        return false;
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // Events arriving before setFtsConfig has supplied a config are ignored.
        if (ftsConfig == null) {
            return;
        }

        // Only a change to this config's real path shows the external-change dialog.
        if (event.getPath().equals(ftsConfig.getRealPath())) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    showExternalChangeDialog();
                }
            });
        }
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

    @Override
    public void opened() {
        eventEngine.post(new HelpContextChangeEvent(this, "fts_page", null, null));
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        // Before setFtsConfig runs there is no edited config, so the info carries a null path.
        return new OpenIdeInfo(editedFtsConfig == null ? null : editedFtsConfig.getRealPath());
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        // Uses the edited copy's path, so it requires setFtsConfig to have run.
        return msg.format("LocalHistory.applyObject", "fts config", editedFtsConfig.getPath());
    }

    @Override
    public void handleNewItemShortcut() {
        ftsPanel.addItem();
    }
}
