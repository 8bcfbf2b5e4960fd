/*
 * Hosts a page for editing one REST query through a properties panel. setRestQuery keeps the
 * original query and hands the panel a copy, so all edits go to the copy. commit validates the
 * panel, and apply copies the edits back into the original, adds a new query to the project and
 * posts change events. On close, if the copy differs, the user can discard, save or view a diff.
 * Loader changes or removal of the query bring up the external-change dialog.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.rest.RestQueryLoader;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.DataModelNavigatorPositioningEvent;
import com.telsaria.studio.common.events.GoToRestQueryEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RestQueryChangeEvent;
import com.telsaria.studio.common.events.RestQueryRemoveEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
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

public class RestQueryDesignPage extends AbstractPage implements ReopenPage, NavigablePage, NewItemShortcutHandler, PageHistory {

    public static final String NAME = "rqy";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;

    private RestQueryPropertiesPanel propertiesPanel;

    /**
     * The query as held by the project; it changes only when apply copies the edited state into
     * it.
     */
    private RestQuery restQuery;

    /**
     * Working copy made in setRestQuery; the panel edits it, and showDiff and notChanged compare
     * it with restQuery.
     */
    private RestQuery editedRestQuery;

    /**
     * True until the first apply, so only that apply adds the query to the project.
     */
    private boolean isNew;

    public RestQueryDesignPage(App app, PageContainer pageContainer, Messages msg, StatManager statManager,
                               Project project, RestQueryPropertiesPanel propertiesPanel) {
        super(app, pageContainer, msg, statManager);

        this.project = project;
        this.propertiesPanel = propertiesPanel;

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        addButtonToCaption(createShowDiffButton());

        content.addComponent(propertiesPanel);
    }

    @Override
    public void opened() {
        eventEngine.post(new HelpContextChangeEvent(this, "rest_query_page", null, null));
    }

    public RestQuery getRestQuery() {
        return restQuery;
    }

    public void setRestQuery(RestQuery restQuery, boolean isNew) {
        this.restQuery = restQuery;
        // The panel gets both the copy and the original, so edits never touch the project's object
        // before apply.
        this.editedRestQuery = new RestQuery().copyFrom(restQuery);
        this.isNew = isNew;

        propertiesPanel.activate(editedRestQuery, restQuery, isNew);
    }

    @Override
    public boolean commit() {
        try {
            // Returns the panel's own result; a validator failure becomes a notification and
            // false.
            return propertiesPanel.commit();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(msg.get("RestQueryDesignPage.validation.error"), e.getMessage());
            return false;
        }
    }

    @Override
    protected void apply(boolean close) {
        // The event is built before the original is overwritten and collects changes after, so it
        // sees the difference this apply made.
        RestQueryChangeEvent restQueryChangeEvent = new RestQueryChangeEvent(restQuery, this, isNew);

        restQuery.copyFrom(editedRestQuery);

        restQueryChangeEvent.collectChanges();

        if (isNew) {
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
            // The add runs under the project's app lock, and the project event is built just
            // before it so postIfChanged can detect the new entry.
            project.getAppLock().execute(() -> {
                project.getRestQueries().add(restQuery);
            });

            projectChangeEvent.postIfChanged(eventEngine);

            eventEngine.post(new DataModelNavigatorPositioningEvent(restQuery));
        }

        // A new query posts its event even when hasChanges is false.
        if (isNew || restQueryChangeEvent.hasChanges()) {
            eventEngine.post(restQueryChangeEvent);
        }

        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
        // Cleared last, so a later apply on this page treats the query as existing and does not
        // add it to the project a second time.
        isNew = false;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    protected void showDiff() {
        // For a new query the before side is an empty reference with null XML and null config, so
        // the whole edited query shows as added.
        TextDiffWindow.SourceInfo querySourceInfo =
                new TextDiffWindow.SourceInfo(
                        isNew ? "" : restQuery.getReference(),
                        editedRestQuery.getReference(), isNew ? null : restQuery.getXml(),
                        editedRestQuery.getXml(), null);

        TextDiffWindow.Other queryConfigOther = new TextDiffWindow.Other(msg.get("RestQueryPropertiesPanel.queryConfig"), isNew ? null : restQuery.getRestQueryConfig(), editedRestQuery.getRestQueryConfig());

        TextDiffWindow textDiffWindow = new TextDiffWindow(querySourceInfo, Arrays.asList(queryConfigOther));

        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    @Override
    public boolean notChanged() {
        // The XML is compared with equalsSource and the config with equals; the page counts as
        // unchanged only when both match.
        return equalsSource(restQuery.getXml(), editedRestQuery.getXml())
                && Objects.equals(restQuery.getRestQueryConfig(), editedRestQuery.getRestQueryConfig());
    }

    @Override
    public boolean confirmBeforeClose() {
        // Read-only mode and a switched-off ask-before-closing option both let the page close
        // without a prompt.
        if (app.isReadOnlyMode())
            return true;

        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        try {
            // A false commit is turned into an InvalidValueException so that both kinds of commit
            // failure reach the same discard-or-cancel dialog.
            if (!commit())
                throw new Validator.InvalidValueException("");
            if (notChanged())
                return true;
        } catch (Validator.InvalidValueException e) {
            app.showOptionsDialog(
                    msg.get("RestQueryDesignPage.closeTitle"),
                    msg.get("RestQueryDesignPage.errorOnCommit"),
                    new String[]{
                            msg.get("RestQueryDesignPage.closeDiscard"),
                            msg.get(Messages.Common.CANCEL)},
                    result -> {
                        if (result == 0) {
                            pageContainer.closePage(true);
                        }
                    }
            );

            // The dialog answers later through its callback, so the close is refused here and
            // choice 0 (discard) closes the page itself.
            return false;
        } catch (Exception e) {
            // Any other error is logged and the page is still allowed to close.
            log.error("Error closing page", e);
            return true;
        }

        Map<String, Boolean> options = getDoNotShowBooleanValues();

        app.showOptionsDialog(
                msg.get("RestQueryDesignPage.caption"),
                msg.get("RestQueryDesignPage.modified"),
                new String[]{
                        msg.get(Messages.Common.DONT_SAVE),
                        msg.get(Messages.Common.SAVE),
                        msg.get("showDiff"),
                        msg.get(Messages.Common.CANCEL)},
                options,
                result -> {
                    // Indexes follow the button array: 0 closes without saving, 1 applies, commits
                    // local changes and closes, 2 shows the diff and keeps the page open, and 3
                    // cancels.
                    if (result == 0) {
                        pageContainer.closePage(true);
                    } else if (result == 1) {
                        apply(false);
                        commitLocalChanges();
                        pageContainer.closePage(true);
                    } else if (result == 2) {
                        showDiff();
                    }

                    // Runs for every answer, cancel included, so the don't-show choices are stored
                    // whatever was picked.
                    saveAskBeforeClosingValue(eventEngine, options);
                }
        );

        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getPageCaption() {
        return msg.get("RestQueryDesignPage.caption");
    }

    @Subscribe
    public void onRestQueryChange(RestQueryChangeEvent event) {
        // Matches the same instance, and only events whose source is the loader, so the events
        // this page posts in apply do not bring up the dialog.
        if (restQuery == event.getObject()
                && event.getSource() instanceof RestQueryLoader) {
            showExternalChangeDialog();
        }
    }

    @Subscribe
    public void onRestQueryRemoveEvent(RestQueryRemoveEvent event) {
        if (restQuery == event.getRestQuery()) {
            showExternalChangeDialog();
        }
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        RestQueryConfig restQueryConfig = editedRestQuery.getRestQueryConfig();
        // With no config there is no path, but the reference is still built with a null path.
        Path path = restQueryConfig == null ? null : restQueryConfig.getRealPath();
        return new OpenIdeInfo(path, DataModelNavigatorContent.getLineForIde(editedRestQuery, path));
    }

    @Override
    public void reopen() {
        // Null before setRestQuery has been called, in which case there is nothing to go to.
        if (restQuery != null) {
            eventEngine.post(new GoToRestQueryEvent(restQuery));
        }
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        DataModelNavigatorContent navigatorContent = app.getBean(DataModelNavigatorContent.class);
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.selectRestQuery(restQuery);
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void handleNewItemShortcut() {
        propertiesPanel.addNewParam();
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // A query not yet in the project, such as a new one before apply, gets no history entry.
        if (project.getRestQueries().contains(restQuery)) {
            return new SearchItem(restQuery.getName(),
                    restQuery.getEntity().getFqn() + " " + restQuery.getName(),
                    SearchItem.Type.REST_QUERY);
        } else {
            return null;
        }
    }
}
