/*
 * Edits one REST query descriptor through two instances: the saved descriptor passed to loadQuery
 * and an edited copy that the properties panel works on. canSave validates through the panel, and
 * afterSave copies the edited copy into the saved one, adds new queries to the project and posts
 * creation and update events on the event bus. On close the two copies are compared and, when they
 * differ, a dialog offers discard, save, diff or cancel. Update or change events about the same
 * saved instance trigger an external change check.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.gui.GuiEntityHandler;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.events.ItemChangedEvent;
import com.telsaria.studio.common.events.ItemCreatedEvent;
import com.telsaria.studio.common.events.ItemReloadEvent;
import com.telsaria.studio.common.events.ItemUpdatedEvent;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.common.FieldDiff;
import com.telsaria.studio.ui.explorer.DataModelNavigatorContent;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestQueryDesignPage extends AbstractPage implements AccordionAware, NewItemShortcutHandler,
        SearchItemProvider, ExternalChangeAware {

    public static final String TYPE_CODE = "rqy";

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private Project project;

    private RestQueryPropertiesPanel propertiesPanel;

    /**
     * savedQuery is the instance passed to loadQuery and matched by identity against incoming
     * events; editedQuery is the copy the panel edits.
     */
    private ComponentDescriptor savedQuery;
    private ComponentDescriptor editedQuery;

    /**
     * True until the first save of a query not yet in the project; it selects the creation path in
     * afterSave and the empty left side in onDiff.
     */
    private boolean newPage;

    public RestQueryDesignPage(App app,
                               PageNavigator pageNavigator,
                               Messages messages,
                               EditorSettings settings,
                               Project project,
                               RestQueryPropertiesPanel propertiesPanel) {
        super(app, pageNavigator, messages, settings);
        this.project = project;
        this.propertiesPanel = propertiesPanel;

        // OK, Apply and Diff are placed in this order ahead of the close button.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        contentLayout.addComponent(propertiesPanel);
    }

    @Override
    public void onShow() {
        eventBus.post(new PageSelectedEvent(this, "rest_query_page", null, null));
    }

    public ComponentDescriptor getSavedQuery() {
        return savedQuery;
    }

    /**
     * Must run before the page is used, since most methods dereference savedQuery or editedQuery;
     * edits stay in the copy until afterSave copies them back.
     */
    public void loadQuery(ComponentDescriptor query, boolean newPage) {
        savedQuery = query;
        editedQuery = new ComponentDescriptor().copyFrom(savedQuery);
        this.newPage = newPage;

        propertiesPanel.bind(editedQuery, savedQuery, newPage);
    }

    /**
     * Returns whether the panel accepted the current values; a validation exception is shown as an
     * error and reported as false instead of propagating.
     */
    @Override
    public boolean canSave() {
        try {
            return propertiesPanel.save();
        } catch (Validator.InvalidValueException e) {
            app.showError(messages.getMessage("RestQueryDesignPage.validation.error"), e.getMessage());
            return false;
        }
    }

    @Override
    protected void afterSave(boolean close) {
        // The update event is built before savedQuery receives the edited values, and
        // captureChanges runs only after the copy; hasChanges below reads what was captured, so
        // keep this order.
        final ItemUpdatedEvent event = new ItemUpdatedEvent(savedQuery, this, newPage);
        savedQuery.copyFrom(editedQuery);
        event.captureChanges();

        // For a new query
        if (newPage) {
            // The project changed event is created before the query is added and published after,
            // and the add itself runs under the project's app lock.
            ProjectChangedEvent projectChangedEvent = new ProjectChangedEvent(project, this);
            project.getAppLock().runLocked(() -> {
                project.getRestQueries().add(savedQuery);
            });
            projectChangedEvent.publish(eventBus);

            eventBus.post(new ItemCreatedEvent(savedQuery));
        }

        // New queries always get an update event; existing ones only when changes were captured.
        if (newPage || event.hasChanges()) {
            eventBus.post(event);
        }

        if (close) {
            pageManager.closePage(true);
        } else {
            showDone();
        }

        // Cleared last so later saves take the update path and hasUnsavedChanges reports false.
        newPage = false;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    protected void onDiff() {
        // For a new page the saved side is an empty reference with null XML and config, so the
        // edited copy is compared against nothing.
        DiffItem itemDiff = new DiffItem(
                newPage ? "" : savedQuery.getReference(), editedQuery.getReference(),
                newPage ? null : savedQuery.getXml(), editedQuery.getXml(), null);

        FieldDiff configDiff = new FieldDiff(messages.getMessage("RestQueryPropertiesPanel.queryConfig"),
                newPage ? null : savedQuery.getRestQueryConfig(), editedQuery.getRestQueryConfig());

        DiffWindow diffWindow = new DiffWindow(itemDiff, Arrays.asList(configDiff));

        if (diffWindow.isChanged())
            app.showWindow(diffWindow);
        else
            showNoChanges();
    }

    /**
     * True only when both copies have the same XML text and equal REST query configs, that is,
     * when nothing has been edited.
     */
    @Override
    public boolean isReadOnly() {
        if (isSameText(savedQuery.getXml(), editedQuery.getXml())) {
            return Objects.equals(savedQuery.getRestQueryConfig(), editedQuery.getRestQueryConfig());
        }

        return false;
    }

    /**
     * Decides whether the page may close now: true closes at once, false means a dialog decides,
     * and its callbacks close the page through pageManager.
     */
    @Override
    public boolean isPageEnabled() {
        if (app.isClosing())
            return true;
        if (shouldAskBeforeClosing(project)) {
            try {
                // A failed canSave becomes an InvalidValueException so both failure paths share
                // the discard or cancel dialog below.
                boolean isValid = canSave();
                if (!isValid)
                    throw new Validator.InvalidValueException("");

                // Valid and unchanged: close without asking.
                if (isReadOnly()) {
                    return true;
                }
            } catch (Validator.InvalidValueException e) {
                app.showOptionDialog(messages.getMessage("RestQueryDesignPage.closeTitle"),
                        messages.getMessage("RestQueryDesignPage.errorOnCommit"),
                        new String[]{messages.getMessage("RestQueryDesignPage.closeDiscard"), messages.getMessage(Common.CANCEL)},
                        (CloseCallback) option -> {
                            // Option 0 discards the edits and closes; cancel leaves the page open.
                            if (option == 0) {
                                pageManager.closePage(true);
                            }
                        });
                return false;
            } catch (Exception exception) {
                // Any other error is logged and the page is allowed to close.
                logger.error("Error closing page", exception);
                return true;
            }

            Map validationOptions = getExternalChangeOptions();

            app.showOptionDialog(messages.getMessage("RestQueryDesignPage.caption"), messages.getMessage("RestQueryDesignPage.modified"),
                    new String[]{messages.getMessage(Common.DONT_SAVE), messages.getMessage(Common.SAVE),
                            messages.getMessage("showDiff"), messages.getMessage(Common.CANCEL)},
                    validationOptions,
                    option -> {
                        // Options follow the button array: 0 don't save, 1 save, 2 show diff, 3
                        // cancel, which falls through without action.
                        if (option == 0) {
                            pageManager.closePage(true);
                        } else if (option == 1) { // save and close
                            // Saving here calls afterSave(false) directly, then publishes the save
                            // event and closes the page.
                            afterSave(false);
                            publishSaveEvent();
                            pageManager.closePage(true);
                        } else if (option == 2) { // diff
                            onDiff();
                        }

                        // Runs after every option, including diff and cancel.
                        sendAskBeforeClosing(eventBus, validationOptions);
                    });
            return false;
        }
        // When no question is needed the page closes straight away after a nothing saved notice.
        showNothingSaved();
        return true;
    }

    @Override
    public String getPageId() {
        return TYPE_CODE;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("RestQueryDesignPage.caption");
    }

    @Subscribe
    public void onQueryUpdated(ItemUpdatedEvent event) {
        // Only the same instance, compared by identity, and only updates whose source is a
        // GuiEntityHandler trigger the check.
        if (savedQuery == event.getItem() && event.getSource() instanceof GuiEntityHandler) {
            checkExternalChanges();
        }
    }

    @Subscribe
    public void onQueryChanged(ItemChangedEvent event) {
        // Change events for the same instance trigger the check whatever their source.
        if (savedQuery == event.getItem())
            checkExternalChanges();
    }

    @Override
    @Nullable
    protected PageLocation getLocation() {
        RestQueryConfig config = editedQuery.getRestQueryConfig();
        // Without a config the path stays null and is passed on as is to the usage count.
        Path configPath = config == null ? null : config.getRealPath();

        return new PageLocation(this, configPath, DataModelNavigatorContent.countRestQueryUsages(editedQuery, configPath));
    }

    @Override
    public void reload() {
        // Nothing is reloaded before loadQuery has set a query.
        if (savedQuery != null) {
            eventBus.post(new ItemReloadEvent(savedQuery));
        }
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        DataModelNavigatorContent dataModelNavigator = app.getComponent(DataModelNavigatorContent.class);

        // The navigator tab is selected only when an accordion is given, but the query is selected
        // in the navigator either way.
        if (accordion != null) {
            accordion.setSelectedTab(dataModelNavigator);
        }

        dataModelNavigator.selectRestQuery(savedQuery);
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Only a never-saved new query counts as unsaved here; edits to an existing query are not
        // reported by this method.
        return newPage;
    }

    @Override
    public void handleNewItemShortcut() {
        propertiesPanel.flush();
    }

    @Override
    public SearchItem getSearchItem() {
        // Queries not yet in the project, such as new unsaved ones, yield no search item;
        // otherwise the search text is the entity FQN followed by the query name.
        if (project.getRestQueries().contains(savedQuery)) {
            return new SearchItem(savedQuery.getName(), savedQuery.getEntity().getFqn() + " " + savedQuery.getName(), SearchItem.Type.REST_QUERY);
        } else {
            return null;
        }
    }
}
