/*
 * Edits one View in a page. loadView keeps the given instance as original, makes a separate draft
 * copy and hands the original to the ViewPropertiesPanel. canSave validates the draft through that
 * panel. finishSave copies the draft back into the original, collects the changes in a
 * ViewCommitEvent and posts it on the event bus. canClose decides whether the page may close,
 * either directly or through a dialog whose listener acts later. The page also reacts to commit
 * and removal events for the same View instance by checking for external changes. loadView has to
 * run before the other methods, because only it sets original and draft.
 */
package com.telsaria.studio.ui.view.properties;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.entity.view.ViewEntityChange;
import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.AppLockHolder;
import com.telsaria.studio.common.event.OpenViewEvent;
import com.telsaria.studio.common.event.PageActivatedEvent;
import com.telsaria.studio.common.event.ViewCommitEvent;
import com.telsaria.studio.common.event.ViewRemovedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfigFile;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionTab;
import com.telsaria.studio.ui.DesignPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.ConfigChange;
import com.telsaria.studio.ui.common.PropertyValidator;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.datamodel.DataModelNavigatorContent;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewDesignPage extends AbstractPage implements DesignPage, AccordionTab {

    /**
     * Key returned by getPageKey.
     */
    public static final String VIEW_KEY = "viw";

    /**
     * Apply button; loadView hides it for read-only views.
     */
    private final Button toggleButton;
    private Logger logger = LoggerFactory.getLogger(getClass());

    Project context;

    /**
     * Working copy that the page edits; original stays unchanged until finishSave copies this back
     * into it.
     */
    private View draft;
    /**
     * Instance shared with the rest of the app; the event handlers match events against it by
     * identity, not equality.
     */
    View original;

    private ViewPropertiesPanel designController;

    /**
     * True from a loadView with isNew set until the first finishSave that completes without
     * throwing.
     */
    private boolean isNew;
    /**
     * Set by every completed save and not reset anywhere in this class.
     */
    private boolean saved;

    public ViewDesignPage(App app, Messages messages, Project context,
                          AppNavigator navigator, ViewPropertiesPanel designController, ItemStore itemStore) {
        super(app, navigator, messages, itemStore);

        this.context = context;
        this.designController = designController;

        // Header buttons are added in the order OK, apply, diff.
        addHeaderButton(createOkButton());
        toggleButton = createApplyButton();
        addHeaderButton(toggleButton);
        addHeaderButton(createDiffButton());

        contentLayout.addComponent(designController);
    }

    @Override
    public void onActivate() {
        eventBus.post(new PageActivatedEvent(this, "view_page", null, null));
    }

    public View getOriginal() {
        return original;
    }

    /**
     * Returns whatever initView reports. The panel gets editable=true only for a new view that is
     * not read-only, so an existing view opened for writing is passed with false.
     */
    public boolean loadView(View view, boolean isNew, boolean readOnly) {
        original = view;
        this.isNew = isNew;
        toggleButton.setVisible(!readOnly);

        // A separate draft keeps panel edits away from the shared original until a save.
        draft = new View().copyFrom(original);

        boolean editable = isNew && !readOnly;
        return designController.initView(original, editable);
    }

    @Override
    public boolean canSave() {
        try {
            return designController.validate(draft);
        } catch (Validator.InvalidValueException e) {
            app.showError(messages.getMessage("ViewDesignPage.validation.error"), e.getMessage());
        }

        return false;
    }

    @Override
    protected void finishSave(boolean close) {
        // The event is built from original before the draft is copied into it, and collectChanges
        // runs only after the copy.
        ViewCommitEvent commitEvent = new ViewCommitEvent(original, this);
        original.copyFrom(draft);

        commitEvent.collectChanges();

        // A new view gets a lock listener on the project's app lock, and a lock holder is posted
        // for the project.
        if (isNew) {
            AppLockHolder datamodelLockHolder = new AppLockHolder(context, this);

            context.getAppLock().addListener(new ViewLockListener(this));
            datamodelLockHolder.postTo(eventBus);
        }

        // The commit event is posted only for a new view or when changes were collected. The draft
        // is re-copied first, so later edits start from the saved state.
        if (isNew || commitEvent.hasChanges()) {
            try {
                draft = new View().copyFrom(original);
                commitEvent.setNewView(isNew);
                eventBus.post(commitEvent);
            } catch (Exception e) {
                // If posting fails for a new view, a ReloadViewTask runs synchronously on the UI,
                // and the exception is then rethrown.
                if (isNew) reloadOnUi();
                throw e;
            }
        }

        saved = true;
        // With close set the navigator closes the page; otherwise the page stays open and
        // showWarningAndLog runs.
        if (close) navigator.closePage(true);
        else showWarningAndLog();

        // Cleared last, so a failure while posting leaves the view marked as new.
        isNew = false;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        // No tab sheet is provided.
        return null;
    }

    private void reloadOnUi() {
        app.accessSynchronously(new ReloadViewTask(this));
    }

    @Override
    protected void onInit() {
        // For a new view the original side of both comparisons is empty (empty reference, null XML
        // and config), so the draft is compared against nothing.
        SourceDiff viewDiff = new SourceDiff(isNew ? "" : original.getReference(),
                draft.getReference(),
                isNew ? null : original.getXml(),
                draft.getXml(), null);

        ConfigChange viewConfigChange = new ConfigChange(messages.getMessage("ViewPropertiesPanel.viewConfig"),
                isNew ? null : original.getViewConfig(),
                draft.getViewConfig());

        PropertyValidator diffChanges = new PropertyValidator(viewDiff, Arrays.asList(viewConfigChange));

        // The diff dialog appears only when PropertyValidator finds a change; otherwise the user
        // is told there are none.
        if (diffChanges.hasChanges()) {
            app.showDiff(diffChanges);
        } else {
            showNoChanges();
        }

    }

    @Override
    public boolean hasUnsavedChanges() {
        // True when the XML texts match under isSameText and the config files are equal under
        // Objects.equals.
        return isSameText(original.getXml(), draft.getXml()) &&
                Objects.equals(original.getViewConfig(), draft.getViewConfig());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ViewDesignPage.caption");
    }

    @Override
    public boolean canClose() {
        // The page always closes when the whole app is closing.
        if (app.isClosing()) {
            return true;
        }
        // When the project needs no confirmation before closing, the page shows the not-saved
        // notice and closes.
        if (!shouldAskBeforeClosing(context)) {
            showNoSaved();
            return true;
        }

        // A failed canSave is turned into InvalidValueException so that it reaches the same
        // handler as a thrown one: a discard-or-cancel dialog whose listener acts later, while
        // this call returns false.
        try {
            if (!canSave()) {
                throw new Validator.InvalidValueException("");
            }

            // When hasUnsavedChanges returns true, the page closes without any dialog.
            if (hasUnsavedChanges()) {
                return true;
            }

        } catch (Validator.InvalidValueException ex) {
            app.showConfirmDialog(messages.getMessage("ViewDesignPage.closeTitle"),
                    messages.getMessage("ViewDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("ViewDesignPage.closeDiscard"), messages.getMessage(MessageKeys.CANCEL)},
                    new ConfirmListener(this));
            return false;
        } catch (Exception ex) {
            // Any other error is logged and the page is allowed to close.
            logger.error("Error closing page", ex);
            return true;
        }

        // The same do-not-show options map goes to both the dialog and its listener, so the
        // listener sees what the user ticked.
        Map<String, Object> dontShowOptions = getDoNotShowOptions();

        // The listener handles Save, Discard, Show diff and Cancel; false keeps the page open
        // until it acts.
        app.showOptionDialog(messages.getMessage("ViewDesignPage.caption"), messages.getMessage("ViewDesignPage.modified"),
                new String[]{messages.getMessage(MessageKeys.SAVE), messages.getMessage(MessageKeys.DISCARD),
                        messages.getMessage("showDiff"), messages.getMessage(MessageKeys.CANCEL)},
                dontShowOptions,
                new UnsavedChangesListener(this, dontShowOptions));

        return false;
    }

    @Override
    public String getPageKey() {
        return VIEW_KEY;
    }

    @Subscribe
    public void onViewCommit(ViewCommitEvent event) {
        // Only commits whose source is a ViewEntityChange trigger the check; commits from other
        // sources for this view are ignored.
        if (original == event.getView()) {
            if (event.getSource() instanceof ViewEntityChange) {
                checkExternalChanges();
            }
        }
    }

    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        // Any removal of the same instance triggers the check.
        if (original == event.getView()) {
            checkExternalChanges();
        }
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        // Returns null when the draft has no config file.
        ViewConfigFile viewConfig = draft.getViewConfig();

        return viewConfig == null ? null : viewConfig.getRealPath();
    }

    @Nullable
    @Override
    protected String getHelpTopic() {
        // Built from a formatted message with "view" and the draft's reference.
        return messages.formatMessage("LocalHistory.applyObject", new Object[]{"view", draft.getReference()});
    }

    public boolean isSaved() {
        return saved;
    }

    @Override
    public void openInNavigator() {
        // Does nothing before a view has been loaded.
        if (original != null)
            eventBus.post(new OpenViewEvent(original));
    }

    @Override
    public boolean isNewObject() {
        return isNew;
    }

    @Override
    public void selectInNavigator(@Nullable Accordion accordion) {
        // Switches the accordion to the data model content, when one is given, and then selects
        // the original view in it.
        DataModelNavigatorContent dataModelContent = app.getContent(DataModelNavigatorContent.class);

        if (accordion != null) {
            accordion.setSelectedTab(dataModelContent);
        }

        dataModelContent.selectView(original);
    }
}
