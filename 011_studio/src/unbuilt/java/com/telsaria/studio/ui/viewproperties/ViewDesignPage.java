/*
 * Provides the editing page for one view. loadView keeps the caller's View as the original and
 * makes a working copy. save copies the working copy back onto that same original instance and
 * posts commit events, while applyChanges, isUnchanged and canClose compare the two. loadView must
 * run before save, applyChanges, isUnchanged or getIdeTarget, because each of them dereferences
 * both fields. EventBus subscriptions react to commits and deletes of the identical View instance
 * by checking for outside changes.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.model.views.ViewChangeEvent;
import com.telsaria.studio.backend.context.PageContext;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.ActivePageEvent;
import com.telsaria.studio.common.events.EnumAddedEvent;
import com.telsaria.studio.common.events.ModelChangedEvent2;
import com.telsaria.studio.common.events.OpenViewEvent;
import com.telsaria.studio.common.events.ViewCommitEvent;
import com.telsaria.studio.common.events.ViewDeleteEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ChangeCheck;
import com.telsaria.studio.ui.common.ConfigDiff;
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

public class ViewDesignPage extends AbstractPage implements EditablePage, AccordionItem, ChangeTracker {
    /**
     * Page type key returned by getPageType.
     */
    public static final String VIEW_TYPE = "viw";
    private Logger log = LoggerFactory.getLogger(getClass());
    Project project;
    /**
     * Working copy made in loadView. canSave validates it, save copies it onto originalView, and
     * it is replaced by a fresh copy of the original after each committed save.
     */
    private View editedView;
    /**
     * The View passed to loadView. Events are matched against it by identity, so save copies into
     * it instead of replacing it.
     */
    View originalView;

    private final Button toggleButton;

    private ViewPropertiesPanel propertiesPanel;

    /**
     * Set by loadView for an unsaved view and cleared at the end of a completed save. While true,
     * save also publishes model-change and enum-added events, and diffs use an empty baseline.
     */
    private boolean newView;
    /**
     * Set when a save completes and never reset in this class.
     */
    private boolean saved;

    public ViewDesignPage(App app, Messages messages, Project project, PageNavigator pageNavigator,
                          ViewPropertiesPanel propertiesPanel, PageContext pageContext) {
        super(app, pageNavigator, messages, pageContext);
        this.project = project;
        this.propertiesPanel = propertiesPanel;

        addButtonBeforeClose(createOkButton());

        // Kept in a field so loadView can hide it for read-only pages.
        toggleButton = createApplyButton();

        addButtonBeforeClose(toggleButton);
        addButtonBeforeClose(createDiffButton());

        contentLayout.addComponent(propertiesPanel);
    }

    @Override
    public void onShow() {
        eventBus.post(new ActivePageEvent(this, "view_page", null, null));
    }

    public View getView() {
        return originalView;
    }

    /**
     * The panel gets editable=true only for a new view that is not read-only: newView=true with
     * readOnly=true gives false, and so does newView=false. The result is the panel's return
     * value.
     */
    public boolean loadView(View view, boolean newView, boolean readOnly) {
        originalView = view;
        this.newView = newView;

        toggleButton.setVisible(!readOnly);

        // The copy is made before the panel loads, so the original stays untouched until save.
        editedView = new View().copyFrom(view);

        return propertiesPanel.loadView(view, newView && !readOnly);
    }

    @Override
    public boolean canSave() {
        // A validation exception from the panel becomes a tray notification plus false, so callers
        // only see a boolean.
        try {
            return propertiesPanel.validateView(editedView);
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription(messages.getMessage("ViewDesignPage.validation.error"), e.getMessage());
        }
        return false;
    }

    @Override
    protected void save(boolean close) {
        // Created before the edited state is copied in. captureChanges runs only after the copy,
        // and hasChanges below depends on it.
        ViewCommitEvent viewCommitEvent = new ViewCommitEvent(originalView, this);

        originalView.copyFrom(editedView);
        viewCommitEvent.captureChanges();

        // A first save of a new view registers a lock release handler on the project's app lock,
        // then publishes the model change and announces the view.
        if (newView) {
            ModelChangedEvent2 modelChanged = new ModelChangedEvent2(project, this);
            project.getAppLock().addReleaseHandler(new LockReleaseHandler(this));
            modelChanged.publish(eventBus);
            eventBus.post(new EnumAddedEvent(originalView));
        }

        // The commit event is posted only for a new view or when captureChanges found differences.
        // The working copy is refreshed from the original first, so later edits start from the
        // saved state.
        if (newView || viewCommitEvent.hasChanges()) {
            try {
                editedView = new View().copyFrom(originalView);
                viewCommitEvent.setCreated(newView);
                eventBus.post(viewCommitEvent);

            } catch (Exception e) {
                // If posting fails for a new view, an ErrorShowTask runs synchronously on the UI
                // before rethrowing. The steps below are then skipped, so saved and newView keep
                // their values.
                if (newView) {
                    executeOnUi();
                }
                throw e;
            }
        }

        saved = true;

        if (close) {
            pageNavigator.closePage(true);
        } else {
            showSaved();
        }

        // Cleared last so that any further save treats the view as existing.
        newView = false;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    private void executeOnUi() {
        app.accessSynchronously(new ErrorShowTask(this));
    }

    @Override
    protected void applyChanges() {
        // For a new view the baseline is an empty reference with null XML and config, so the whole
        // working view is diffed against nothing.
        SourceDiff sourceDiff = new SourceDiff(
                newView ? "" : originalView.getReference(),
                editedView.getReference(),
                newView ? null : originalView.getXml(),
                editedView.getXml(),
                null);

        ConfigDiff configDiff = new ConfigDiff(
                messages.getMessage("ViewPropertiesPanel.viewConfig"),
                newView ? null : originalView.getViewConfig(),
                editedView.getViewConfig()
        );

        ChangeCheck changeCheck = new ChangeCheck(sourceDiff, Arrays.asList(configDiff));

        // Shows the combined source and config diff, or a no-changes notice when neither diff
        // differs.
        if (changeCheck.hasChanges()) {
            app.showChanges(changeCheck);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean isUnchanged() {
        // XML is compared with isSameText and configs with Objects.equals, so two null configs
        // count as equal.
        return isSameText(originalView.getXml(), editedView.getXml()) && Objects.equals(originalView.getViewConfig(), editedView.getViewConfig());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ViewDesignPage.caption");
    }

    /**
     * Checks run in this order. Dev mode closes at once. A project that does not ask before
     * closing shows a nothing-saved notice and closes. An invalid view opens a discard/cancel
     * dialog and stays open. An unchanged view closes, and any other exception is logged and
     * closes. Otherwise a save/discard/diff/cancel dialog opens, and false leaves closing to its
     * handler.
     */
    @Override
    public boolean canClose() {
        if (app.isDevMode())
            return true;

        if (!isAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        try {
            if (!canSave()) {
                // Failed validation is thrown as the same exception type the panel uses, so both
                // cases reach the discard dialog below.
                throw new Validator.InvalidValueException("");
            }
            if (isUnchanged())
                return true;
        } catch (Validator.InvalidValueException e) {
            app.showOptionsDialog(
                    messages.getMessage("ViewDesignPage.closeTitle"),
                    messages.getMessage("ViewDesignPage.errorOnCommit"),
                    new String[] {messages.getMessage("ViewDesignPage.closeDiscard"), messages.getMessage(MessageKeys.CANCEL)},
                    new DiscardChangesAction(this));
            return false;
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // The same options map is given to the dialog and to ShowDiffAction, so the handler sees
        // the dialog's flags.
        Map options = createDialogOptions();

        app.showOptionsDialogWithFlags(
                messages.getMessage("ViewDesignPage.caption"),
                messages.getMessage("ViewDesignPage.modified"),
                new String[] {
                        messages.getMessage(MessageKeys.SAVE),
                        messages.getMessage(MessageKeys.DISCARD),
                        messages.getMessage("showDiff"),
                        messages.getMessage(MessageKeys.CANCEL)
                },
                options,
                new ShowDiffAction(this, options));

        return false;
    }

    @Override
    public String getPageType() {
        return VIEW_TYPE;
    }

    @Subscribe
    public void onDesignChanged(ViewCommitEvent event) {
        // Identity comparison: only events for this exact View instance are handled.
        if (originalView != event.getView())
            return;

        // Only commits whose source is a ViewChangeEvent trigger the outside-change check; commits
        // from other sources are ignored.
        if (event.getSource() instanceof ViewChangeEvent) {
            checkExternalChanges();
        }
    }

    @Subscribe
    public void onEditorChange(ViewDeleteEvent event) {
        // A delete of this same instance also triggers the outside-change check.
        if (originalView != event.getView())
            return;

        checkExternalChanges();
    }

    @Nullable
    @Override
    protected ConfigWatcher getIdeTarget() {
        ViewConfig viewConfig = editedView.getViewConfig();
        // When the working view has no config, the path is null and that null is passed to both
        // the watcher and the navigator lookup.
        Path configPath = viewConfig == null ? null : viewConfig.getRealPath();
        return new ConfigWatcher(this, configPath, DataModelNavigatorContent.findElement(editedView, configPath));
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        return messages.getMessage("LocalHistory.applyObject", new Object[]{"view", editedView.getReference()});
    }

    public boolean isSaved() {
        return saved;
    }

    @Override
    public void fireOpenEvent() {
        // originalView is null until loadView runs, so no open event is posted before that.
        if (originalView != null)
            eventBus.post(new OpenViewEvent(originalView));
    }

    @Override
    public boolean isNew() {
        return newView;
    }

    @Override
    public void selectInNavigator(@Nullable Accordion accordion) {
        // Switches the accordion to the data model tab only when an accordion is given, but always
        // selects the view in the navigator.
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);

        if (accordion != null) {
            accordion.setSelectedTab(dataModel);
        }

        dataModel.selectView(originalView);
    }

    @Override
    public SearchResult getSearchResult() {
        // Returns null once the view is no longer among the project's views. Otherwise the
        // description joins the entity's FQN and the view name with a space.
        if (project.getViews().contains(originalView)) {
            return new SearchResult(originalView.getName(), originalView.getEntity().getFqn() + " " + originalView.getName(), ObjectType.VIEW);
        }
        return null;
    }
}
