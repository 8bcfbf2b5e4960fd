/*
 * Edits one View through a properties panel. setView keeps the caller's object as originalView and
 * edits a copy. canSave commits the panel into that copy, and afterSave writes the copy back into
 * originalView and posts change events on the event bus. A new view is also added to its entity's
 * view list under the project's app lock on its first successful save, after which newView is
 * cleared. isPageEnabled either lets the caller go on at once or shows a discard dialog or a save
 * dialog and returns false. The subscribers react only to events that carry this exact
 * originalView instance.
 */
package com.telsaria.studio.ui.ed.view;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ed.view.ViewPropertyChange;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.ViewAddedEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.events.ViewReloadEvent;
import com.telsaria.studio.common.events.ViewSelectedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.common.FieldDiff;
import com.telsaria.studio.ui.explorer.DataModelNavigatorContent;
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

public class ViewDesignPage extends AbstractPage implements AccordionAware, SearchItemProvider, ExternalChangeAware {

    public static final String TYPE_ID = "viw";

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Button toggleButton;

    private Project project;

    /**
     * Working copy that the panel commits into; it is replaced by a fresh copy of originalView
     * after a save with changes.
     */
    private View editedView;
    /**
     * The caller's own View object; afterSave overwrites its contents in place, so other holders
     * of the same reference see the saved state.
     */
    View originalView;

    private ViewPropertiesPanel propertiesPanel;

    /**
     * True from setView(..., true, ...) until the first save completes; it drives the
     * add-to-entity step and the empty "original" side of the diff.
     */
    private boolean newView;

    /**
     * Set after each afterSave that reaches the end; an exception thrown there leaves it
     * unchanged.
     */
    private boolean saved;

    /**
     * The OK, diff-toggle and apply buttons are each inserted before the close button, in that
     * order; only the diff toggle is kept so setView can hide it.
     */
    public ViewDesignPage(App app, Messages messages, Project project, PageNavigator pageNavigator, ViewPropertiesPanel viewPropertiesPanel, EditorSettings editorSettings) {
        super(app, pageNavigator, messages, editorSettings);

        this.project = project;
        this.propertiesPanel = viewPropertiesPanel;

        addButtonBeforeClose(createOkButton());
        toggleButton = createDiffButton();
        addButtonBeforeClose(toggleButton);
        addButtonBeforeClose(createApplyButton());

        contentLayout.addComponent(viewPropertiesPanel);
    }

    @Override
    public void onShow() {
        eventBus.post(new PageSelectedEvent(this, "view_page", null, null));
    }

    public View getOriginalView() {
        return originalView;
    }

    /**
     * Must run before canSave, afterSave, isReadOnly or checkExternalChanges, which all
     * dereference originalView or editedView. It returns whatever the panel's setView returns.
     */
    public boolean setView(View originalView, boolean isNew, boolean isReadOnly) {
        this.originalView = originalView;
        this.newView = isNew;
        toggleButton.setVisible(!isReadOnly);
        this.editedView = new View().copyFrom(originalView);
        // Only a new view that is editable counts as created: isNew true with isReadOnly true
        // gives false.
        boolean created = isNew && !isReadOnly;
        return propertiesPanel.setView(originalView, created);
    }

    @Override
    public boolean canSave() {
        // Panel values are written into editedView here, so isReadOnly and the diff only see the
        // user's edits after this call.
        try {
            return propertiesPanel.commit(editedView);

        } catch (Validator.InvalidValueException e) {
            app.showErrorNotification(messages.getMessage("ViewDesignPage.validation.error"), e.getMessage());
        }

        return false;
    }

    @Override
    protected void afterSave(boolean close) {
        // The event is built from originalView before the copy below overwrites it, and
        // computeChanges is called only after the copy, so these three steps must keep their
        // order.
        ViewChangeEvent viewChange = new ViewChangeEvent(originalView, this);

        originalView.copyFrom(editedView);

        viewChange.computeChanges();

        if (newView) {
            // Created before the view is added to its entity and posted only afterwards.
            ProjectChangedEvent projectChanged = new ProjectChangedEvent(project, this);

            // Runs AddViewTask, which appends page.getView() to that view's entity's views,
            // through the project's app lock.
            project.getAppLock().execute(new AddViewTask(this));

            projectChanged.postTo(eventBus);

            eventBus.post(new ViewAddedEvent(originalView));
        }

        // A new view always posts the change event, even when computeChanges finds nothing.
        if (newView || viewChange.hasChanges()) {
            try {
                // A fresh copy keeps later panel commits from writing into originalView directly.
                editedView = new View().copyFrom(originalView);

                viewChange.setNewView(newView);

                eventBus.post(viewChange);
            } catch (Exception e) {
                // For a new view the UI is refreshed before the exception is rethrown; saved stays
                // unset and newView stays true.
                if (newView) {
                    refreshUi();
                }
                throw e;
            }
        }

        saved = true;

        if (close)
            pageManager.closePage(true);
        else
            showDone();

        // Cleared last, so a later save of the same page does not add the view to its entity a
        // second time.
        newView = false;
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    private void refreshUi() {
        // Runs RefreshUiTask through the app's synchronous access call.
        app.accessSynchronously(new RefreshUiTask(this));
    }

    @Override
    protected void checkExternalChanges() {
        // A new view is compared against an empty reference and null XML and null view config,
        // since originalView has no saved form yet.
        DiffItem diffItem = new DiffItem(newView ? "" : originalView.getReference(),
                editedView.getReference(),
                newView ? null : originalView.getXml(),
                editedView.getXml(), null);

        FieldDiff viewConfigDiff = new FieldDiff(messages.getMessage("ViewPropertiesPanel.viewConfig"),
                newView ? null : originalView.getViewConfig(),
                editedView.getViewConfig());

        DiffWindow diffWindow = new DiffWindow(diffItem, Arrays.asList(viewConfigDiff));

        // The diff window opens only when DiffWindow reports differences; otherwise the page shows
        // its no-changes message.
        if (diffWindow.hasDifferences()) {
            app.showDiffWindow(diffWindow);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean isReadOnly() {
        // True when the XML strings match by isSameXml and the view configs are equal;
        // Objects.equals treats two null configs as equal.
        return isSameXml(originalView.getXml(), editedView.getXml()) &&
                Objects.equals(originalView.getViewConfig(), editedView.getViewConfig());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ViewDesignPage.caption");
    }

    @Override
    public boolean isPageEnabled() {
        // During app shutdown the page never blocks.
        if (app.isShuttingDown()) {
            return true;
        }

        // When shouldAskBeforeClosing is false, the page shows its nothing-saved message and lets
        // the caller go on.
        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        try {
            // A false result from canSave is turned into an InvalidValueException so that it
            // reaches the same discard dialog as a validation error.
            if (!canSave()) {
                throw new Validator.InvalidValueException("");
            }
            // No difference after the commit lets the caller go on without a dialog.
            if (isReadOnly()) {
                return true;
            }
        } catch (Validator.InvalidValueException e) {
            app.showOptionDialog(messages.getMessage("ViewDesignPage.closeTitle"),
                    messages.getMessage("ViewDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("ViewDesignPage.closeDiscard"),
                            messages.getMessage(Messages.Common.CANCEL)},
                    option -> {
                        // Option 0 (discard) closes the page; option 1 (cancel) leaves it open.
                        switch (option) {
                            case 0:
                                pageManager.closePage(true);
                                break;

                            case 1:
                                break;
                        }
                    });
            return false;
        } catch (Exception e) {
            // Any other failure is logged, and true is returned so the page is not held open by
            // the error.
            logger.error("Error closing page", e);
            return true;
        }

        // The same params map is passed to the dialog and to SaveChangesCallback.
        Map params = getDiffParams();
        app.showSaveOptionDialog(messages.getMessage("ViewDesignPage.caption"),
                messages.getMessage("ViewDesignPage.modified"),
                new String[]{messages.getMessage(Messages.Common.DONT_SAVE),
                        messages.getMessage(Messages.Common.SAVE),
                        messages.getMessage("showDiff"),
                        messages.getMessage(Messages.Common.CANCEL)},
                params, new SaveChangesCallback(this, params));

        // False means the decision now rests with the save dialog's callback.
        return false;
    }


    @Override
    public String getPageId() {
        return TYPE_ID;
    }

    @Subscribe
    public void onPropertyChanged(ViewChangeEvent event) {
        // Compared by reference, so an event for an equal but different View object is ignored;
        // only ViewPropertyChange payloads trigger onDiff.
        if (originalView == event.getView() && event.getPayload() instanceof ViewPropertyChange) {
            onDiff();
        }
    }

    @Subscribe
    public void onViewSelected(ViewSelectedEvent event) {
        if (originalView == event.getView()) {
            onDiff();
        }
    }

    @Nullable
    @Override
    protected PageLocation getLocation() {
        ViewConfig viewConfig = editedView.getViewConfig();
        // A view without a view config gives a null path, which is passed on to PageLocation and
        // countViewUsages as is.
        Path viewConfigPath = viewConfig == null ? null : viewConfig.getRealPath();
        return new PageLocation(this,
                viewConfigPath,
                DataModelNavigatorContent.countViewUsages(editedView, viewConfigPath));
    }

    @Nullable
    @Override
    protected String getEventPayload() {
        // Fills the LocalHistory.applyObject message with the word "view" and the edited
        // reference.
        return messages.formatMessage("LocalHistory.applyObject", new Object[]{"view", editedView.getReference()});
    }

    public boolean isSaved() {
        return saved;
    }

    @Override
    public void reload() {
        // Does nothing before setView has supplied a view.
        if (originalView != null) {
            eventBus.post(new ViewReloadEvent(originalView));
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Reports only whether the view has never been saved; edits to an existing view do not
        // count.
        return newView;
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        DataModelNavigatorContent tab = app.getComponent(DataModelNavigatorContent.class);
        // The navigator tab is selected only when an accordion is given, but the view is selected
        // in the navigator either way.
        if (accordion != null) {
            accordion.setSelectedTab(tab);
        }
        tab.selectView(originalView);
    }

    @Override
    public SearchItem getSearchItem() {
        // Returns null when originalView is not among project.getViews(true); for entity FQN
        // "demo.Order" and view name "order-edit" the search text is "demo.Order order-edit".
        if (project.getViews(true).contains(originalView)) {
            return new SearchItem(originalView.getName(),
                    originalView.getEntity().getFqn() + " " + originalView.getName(),
                    SearchItem.Type.VIEW);
        }

        return null;
    }

}
