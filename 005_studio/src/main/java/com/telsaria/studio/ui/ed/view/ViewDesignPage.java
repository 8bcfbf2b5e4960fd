/*
 * Edits a View through a working copy. setView keeps the live object in view and a copy in
 * editedView, and the properties panel commits form values only into that copy. apply copies the
 * copy back into view; a new view is then added to the project under its app lock, and change
 * events are posted. Closing compares the original with the copy by XML and view config, and shows
 * an options dialog instead of closing when they differ. Subscriptions reopen the question when
 * the same view is reloaded by ViewLoader or removed elsewhere.
 */
package com.telsaria.studio.ui.ed.view;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ed.view.ViewLoader;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.DataModelNavigatorPositioningEvent;
import com.telsaria.studio.common.events.GoToViewEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.events.ViewRemoveEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.viewdesign.CommitOnCloseListener;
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

public class ViewDesignPage extends AbstractPage implements ReopenPage, NavigablePage, PageHistory {

    public static final String NAME = "viw";
    private final Button applyBtn;
    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;

    /**
     * Working copy that commit writes into; the live view changes only when apply copies this
     * back.
     */
    private View editedView;
    private View view;

    private ViewPropertiesPanel propertiesPanel;
    /**
     * True until the first apply; decides whether apply adds the view to the project and whether
     * showDiff treats the original as empty.
     */
    private boolean isNew;
    /**
     * Set by every apply, whether or not anything changed, and read through isApplied.
     */
    private boolean applied;

    public ViewDesignPage(App app, Messages msg, Project project,
                          PageContainer pageContainer,
                          ViewPropertiesPanel propertiesPanel,
                          StatManager statManager) {
        super(app, pageContainer, msg, statManager);
        this.project = project;
        this.propertiesPanel = propertiesPanel;

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        addButtonToCaption(createShowDiffButton());

        content.addComponent(propertiesPanel);
    }

    @Override
    public void opened() {
        eventEngine.post(new HelpContextChangeEvent(this, "view_page", null, null));
    }

    public View getView() {
        return view;
    }

    /**
     * Must run before commit, apply or showDiff, which all dereference view and editedView.
     * Over-page mode hides Apply and turns off entity selection; the result is whatever the
     * panel's activate returns.
     */
    public boolean setView(View view, boolean isNew, boolean overPageMode) {
        this.view = view;
        this.isNew = isNew;
        applyBtn.setVisible(!overPageMode);

        editedView = new View().copyFrom(view);

        boolean entitySelectEnabled = isNew && !overPageMode;
        return propertiesPanel.activate(view, entitySelectEnabled);
    }

    @Override
    public boolean commit() {
        try {
            // Commits into the copy, never into view. A validation failure becomes a notification
            // and a false result rather than an exception.
            return propertiesPanel.commit(editedView);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(msg.get("ViewDesignPage.validation.error"), e.getMessage());
            return false;
        }
    }

    @Override
    public void apply(boolean close) {
        // The event is built on the view before editedView is copied in, and collectChanges runs
        // after the copy; hasChanges then decides below whether it is posted.
        ViewChangeEvent viewChangeEvent = new ViewChangeEvent(view, this);
        view.copyFrom(editedView);
        viewChangeEvent.collectChanges();
        if (isNew) {
            // Created before AddViewTask runs under the app lock and posted only if that task
            // changed the project.
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
            project.getAppLock().execute(new AddViewTask(this));
            projectChangeEvent.postIfChanged(eventEngine);
            eventEngine.post(new DataModelNavigatorPositioningEvent(view));
        }
        if (isNew || viewChangeEvent.hasChanges()) {
            try {
                // The copy is rebuilt from the applied view so later edits again go to a separate
                // object. If posting fails for a new view, the view just added is removed and the
                // exception is rethrown.
                editedView = new View().copyFrom(view);
                viewChangeEvent.setNew(isNew);
                eventEngine.post(viewChangeEvent);
            } catch (Exception e) {
                if (isNew) {
                    removeNewView();
                }
                throw e;
            }
        }
        applied = true;
        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }

        // Cleared last, so a second apply does not add the view to the project again.
        isNew = false;
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    private void removeNewView() {
        // The removal runs through the app's synchronous access rather than directly on this
        // thread.
        app.accessSynchronously(new RemoveViewRunnable(this));
    }

    @Override
    public void showDiff() {
        // For a new view the original side has an empty reference and null XML and config.
        TextDiffWindow.SourceInfo viewSourceInfo =
                new TextDiffWindow.SourceInfo(isNew ? "" : view.getReference(),
                        editedView.getReference(),
                        isNew ? null : view.getXml(),
                        editedView.getXml(),
                        null);
        TextDiffWindow.Other viewConfigOther =
                new TextDiffWindow.Other(msg.get("ViewPropertiesPanel.viewConfig"),
                        isNew ? null : view.getViewConfig(),
                        editedView.getViewConfig());
        TextDiffWindow textDiffWindow =
                new TextDiffWindow(viewSourceInfo, Arrays.asList(viewConfigOther));
        // The window opens only when the two sides differ; otherwise the user just gets a
        // no-changes notification.
        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    @Override
    public boolean notChanged() {
        // Meaningful only after commit has copied the form into editedView, as confirmBeforeClose
        // does first.
        return equalsSource(view.getXml(), editedView.getXml())
                && Objects.equals(view.getViewConfig(), editedView.getViewConfig());
    }

    @Override
    public String getPageCaption() {
        return msg.get("ViewDesignPage.caption");
    }

    /**
     * True closes the page at once; false leaves it open while a dialog listener decides.
     * Read-only mode and projects that don't ask before closing close immediately, and an
     * unexpected exception is logged and also closes.
     */
    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode()) {
            return true;
        }

        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        try {
            if (!commit()) {
                // Turns a false commit into the same discard-or-cancel dialog that validation
                // errors get.
                throw new Validator.InvalidValueException("");
            }
            if (notChanged()) {
                return true;
            }
        } catch (Validator.InvalidValueException e) {
            app.showOptionsDialog(msg.get("ViewDesignPage.closeTitle"),
                    msg.get("ViewDesignPage.errorOnCommit"), new String[]{
                            msg.get("ViewDesignPage.closeDiscard"),
                            msg.get(Messages.Common.CANCEL)
                    }, new CommitOnCloseListener(this));
            return false;
        } catch (Exception e) {
            log.error("Error closing page", e);
            //close page
            return true;
        }

        // The options map is passed to both the dialog and its listener, so the listener can see
        // the do-not-show choices.
        Map<String, Boolean> options = getDoNotShowBooleanValues();
        app.showOptionsDialog(msg.get("ViewDesignPage.caption"),
                msg.get("ViewDesignPage.modified"), new String[]{
                        msg.get(Messages.Common.DONT_SAVE),
                        msg.get(Messages.Common.SAVE),
                        msg.get("showDiff"),
                        msg.get(Messages.Common.CANCEL)
                }, options, new UnsavedChangesCloseListener(this, options));
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Subscribe
    public void onViewChange(ViewChangeEvent event) {
        // Matches by identity and only when ViewLoader is the source, so the ViewChangeEvent this
        // page posts from apply, whose source is the page, does not open the dialog.
        if (view == event.getObject() && event.getSource() instanceof ViewLoader) {
            //view was reloaded from its source file
            showExternalChangeDialog();
        }
    }

    @Subscribe
    public void onViewRemoveEvent(ViewRemoveEvent event) {
        if (view == event.getView()) {
            //edited view was removed elsewhere
            showExternalChangeDialog();
        }
    }

    @Override
    @Nullable
    protected OpenIdeInfo getReferenceEditableObject() {
        // A view without a config gives a null path, which is still passed on to the line lookup.
        ViewConfig viewConfig = editedView.getViewConfig();
        Path path = viewConfig == null ? null : viewConfig.getRealPath();
        return new OpenIdeInfo(path, DataModelNavigatorContent.getLineForIde(editedView, path));
    }

    @Override
    @Nullable
    protected String generateCommitMessage() {
        return msg.format("LocalHistory.applyObject", "view", editedView.getReference());
    }

    public boolean isApplied() {
        return applied;
    }

    @Override
    public void reopen() {
        // Does nothing if setView was never called.
        if (view != null) {
            eventEngine.post(new GoToViewEvent(view));
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        DataModelNavigatorContent navigatorContent = app.getBean(DataModelNavigatorContent.class);
        // The accordion is optional; the view is selected in the navigator either way.
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.selectView(view);
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // A history item is made only while the project still lists the view; otherwise the result
        // is null.
        if (project.getViews(true).contains(view)) {
            return new SearchItem(view.getName(),
                    view.getEntity().getFqn() + " " + view.getName(),
                    SearchItem.Type.VIEW);
        } else {
            return null;
        }
    }
}
