/*
 * Editor page for the project's full-text-search configuration, built around an original/working
 * pair of FtsConfig objects. load must run first: it sets the include-base-projects flag from
 * CoreConfig, copies the original into a working copy and shows that copy in the injected
 * FtsPropertiesPanel. canSave pulls the panel's values into the working copy, and finishSave
 * copies them back into the original and writes it through a SourceSaver. canClose and
 * onFileChanged rely on the same pair and on the isNew flag.
 */
package com.telsaria.studio.ui.fts.design;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.config.CoreConfig;
import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.PageEvent;
import com.telsaria.studio.common.events.SourceSaver;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.PropertyValidator;
import com.telsaria.studio.ui.common.SourceDiff;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtsDesignPage extends AbstractPage {
    /**
     * Returned by getPageId, so the page keeps one fixed id whichever config it shows.
     */
    public static final String FTS_KEY = "fts";

    private Logger log = LoggerFactory.getLogger(getClass());

    private final Project project;
    private final CoreConfig configStore;
    private FtsPropertiesPanel propertiesPanel;

    /**
     * original is the loaded config and the one written on save; working is what the panel edits,
     * so abandoned edits never reach original.
     */
    private FtsConfig original;
    private FtsConfig working;

    /**
     * True until the first finishSave; while true, the diff gets no old text and the save event is
     * always posted.
     */
    private boolean isNew;

    public FtsDesignPage(App app, AppNavigator appNavigator, Messages messages, ItemStore itemStore, Project project,
                         CoreConfig configStore, FtsPropertiesPanel panel) {
        super(app, appNavigator, messages, itemStore);
        this.project = project;
        this.configStore = configStore;
        this.propertiesPanel = panel;

        addHeaderButton(createOkButton());
        addHeaderButton(createApplyButton());
        addHeaderButton(createDiffButton());

        contentLayout.addComponent(propertiesPanel);
    }

    /**
     * Must run before canSave, finishSave, onInit or getHelpTopic, which all dereference original
     * or working.
     */
    public void load(FtsConfig original, boolean isNew) {
        this.original = original;
        this.isNew = isNew;

        // The flag is written onto the passed original before copying, so both configs start with
        // the same value. In the default group it is a boolean setting; otherwise it is true only
        // when the setting holds more than one value, e.g. two values give true and one gives
        // false.
        if (com.telsaria.studio.backend.project.ProjectGroupUtils.isDefaultGroup(project.getBaseProjectsGroup())) {
            boolean inc = configStore.getBoolean("cuba.ftsConfig");
            original.setIncludeBaseProjects(inc);
        } else {
            original.setIncludeBaseProjects(configStore.getValues("cuba.ftsConfig").size() > 1);
        }

        // working is a fresh FtsConfig filled by copyFrom, so panel edits land in working and
        // original keeps the loaded values.
        working = new FtsConfig().copyFrom(original);
        propertiesPanel.loadSettings(working);
    }

    @Override
    public boolean canSave() {
        try {
            // Returns the panel's result; applySettings also stores the working config through
            // FtsService, and an InvalidValueException from the panel is shown and reported as not
            // savable.
            return propertiesPanel.applySettings(working);
        } catch (InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void finishSave(boolean close) {
        // The saver is built around original before original receives the working values, so
        // execute runs against the updated original.
        SourceSaver saver = new SourceSaver(original, this);
        saver.setNew(isNew);

        original.copyFrom(working);

        saver.execute();

        // A new config always posts the saver on the event bus, even without detected changes; an
        // existing one posts only when the saver reports changes.
        if (isNew || saver.hasChanges()) {
            eventBus.post(saver);
        }

        // Later saves treat the file as already existing.
        isNew = false;

        if (close)
            navigator.close(true);
        else
            showWarningAndLog();
    }

    @Override
    protected void onInit() {
        // For a new config the old XML passed to the diff is null, and the validator gets an empty
        // extra list, so only the diff itself can raise errors.
        SourceDiff diff = new SourceDiff(original.getRealPath().toString(), working.getRealPath().toString(),
                isNew ? null : original.getXml(), working.getXml(), null);
        PropertyValidator validator = new PropertyValidator(diff, Collections.emptyList());
        if (validator.hasErrors())
            app.showValidationErrors(validator);
        else
            showNoChanges();
    }

    /**
     * Returns true only when both XML texts match and both include-base flags are equal; canClose
     * closes immediately on true.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return isSameText(original.getXml(), working.getXml()) &&
                Objects.equals( original.isIncludeBaseProjects(), working.isIncludeBaseProjects());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("FtsDesignPage.pageCaption");
    }

    @Override
    public boolean canClose() {
        // While another dialog is already showing, the page closes without asking.
        if (app.isShowingDialog())
            return true;

        if (!shouldAskBeforeClosing(project)) {
            showNoSaved();
            return true;
        }

        try {
            // canSave both validates and applies the panel values; a false result is turned into
            // an exception so it reaches the same discard prompt as a validation failure.
            if (!canSave())
                throw new InvalidValueException("");

            if (hasUnsavedChanges()) {
                return true;
            }
        } catch (InvalidValueException e) {
            app.showConfirm(messages.getMessage("FtsDesignPage.closeTitle"), messages.getMessage("FtsDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("FtsDesignPage.closeDiscard"), messages.getMessage(MessageKeys.CANCEL),}, new DiscardAction(this));
            return false;
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // The same options map goes to the dialog and to ShowDiffAction, so both see the same
        // object.
        Map<String, Object> opt = getDoNotShowOptions();

        app.showConfirm(messages.getMessage("FtsDesignPage.caption"), messages.getMessage("FtsDesignPage.modified"),
                new String[]{
                        messages.getMessage(MessageKeys.DISCARD),
                        messages.getMessage(MessageKeys.SAVE),
                        messages.getMessage("showDiff"),
                        messages.getMessage(MessageKeys.CANCEL)},
                opt, new ShowDiffAction(this, opt));

        return false;
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // Ignores file events that arrive before load has set original.
        if (original == null)
            return;

        // Only a change to the file behind original triggers a reload, which accessSynchronously
        // runs while holding the UI session lock.
        if (event.getPath().equals(original.getRealPath())) {
            app.accessSynchronously(new ReloadAction(this));
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    public String getPageId() {
        return FTS_KEY;
    }

    @Override
    public void onActivate() {
        eventBus.post(new PageEvent(this, "fts_page", null, null));
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        // Returns null before load, when working is not yet set.
        return working == null ? null : working.getRealPath();
    }

    @Nullable
    @Override
    protected String getHelpTopic() {
        // Formats the message with a fixed label and the working config's path; calling this
        // before load fails because working is still null.
        return messages.getMessage("LocalHistory.applyObject", "fts config", working.getPath());
    }
}
