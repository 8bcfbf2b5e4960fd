/*
 * Editor page for one view. The project's view (originalView) is copied into workingView, and the
 * properties panel edits that copy. commit writes the copy back and computes changes through a
 * ConfigMode object posted on the event bus; a new view is first added to the project under the
 * app lock. canClose validates the copy and compares it with the original, then either closes at
 * once or opens a dialog whose callback decides. Event handlers reload the page when the same view
 * object is changed elsewhere.
 */
package com.telsaria.studio.ui.viewdesign;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.ShowObjectEvent;
import com.telsaria.studio.common.event.PageOpenedEvent;
import com.telsaria.studio.common.event.ConfigMode;
import com.telsaria.studio.common.event.ObjectEvent;
import com.telsaria.studio.common.event.UserProfile;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ActiveTabHolder;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.common.ConfigDiffItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.designer.NavigatorPanel;
import com.telsaria.studio.ui.TabbedPage;
import com.telsaria.studio.ui.ObjectEditorPage;
import com.telsaria.studio.ui.NavigablePage;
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

public class ViewDesignPage extends TabbedPage implements ObjectEditorPage, NavigablePage {

    /**
     * Page type identifier returned by getPageType.
     */
    public static final String VIEW_TYPE = "viw";

    /**
     * Hidden when edit is called with toggleHidden set.
     */
    private final Button toggleButton;
    private Logger log = LoggerFactory.getLogger(getClass());

    ProjectModel project;

    /**
     * Editable copy, made in edit and again after each commit that posts changes; validate,
     * isUnchanged, showDiff and the history methods all read it.
     */
    private View workingView;

    /**
     * The view object held by the project. commit overwrites it from workingView, and the event
     * handlers match events against it by identity.
     */
    View originalView;

    private ViewPropertiesPanel propertiesPanel;

    /**
     * Whether the view is new and not yet added to the project.
     */
    private boolean readOnly;
    /**
     * Whether view is saved to the project.
     */
    private boolean saved;

    /**
     * Toolbar order is commit, toggle, help; the properties panel is the page's content.
     */
    public ViewDesignPage(App app, Messages messages,
                          ProjectModel project,
                          ActiveTabHolder activeTab,
                          ViewPropertiesPanel propertiesPanel,
                          com.telsaria.studio.backend.service.StudioBackend backend) {
        super(app, activeTab, messages, backend);

        this.project = project;
        this.propertiesPanel = propertiesPanel;


        addToolbarComponent(createCommitButton());
        toggleButton = createToggleButton();
        addToolbarComponent(toggleButton);
        addToolbarComponent(createHelpButton());
        contentLayout.addComponent(propertiesPanel);

    }

    @Override
    public void onOpen() {
        eventBus.post(new PageOpenedEvent(this, "view_page", null, null));
    }

    @Override
    public String getPageCaption() {
        return messages.getMessage("ViewDesignPage.caption");
    }

    @Override
    protected void showDiff() {
        // For a new view (readOnly true) there is no original side, so the left reference is empty
        // and the left XML and config are null.
        DiffItem diffItem = new DiffItem(
                readOnly ? "" : originalView.getReference(),
                workingView.getReference(),
                readOnly ? null : originalView.getXml(),
                workingView.getXml(),
                null);

        ConfigDiffItem viewConfigItem = new ConfigDiffItem(messages.getMessage("ViewPropertiesPanel.viewConfig"),
                readOnly ? null : originalView.getViewConfig(),
                workingView.getViewConfig());

        DiffWindow diffWindow = new DiffWindow(diffItem, Arrays.asList(viewConfigItem));
        // When neither the XML nor the view config differs, a notice is shown instead of an empty
        // diff window.
        if (diffWindow.hasChanges()) {
            ui.showWindow(diffWindow);
        } else {
            showNoChanges();
        }
    }

    public View getOriginalView() {
        return originalView;
    }

    /**
     * Binds the page to view: keeps it as the original, copies it into workingView, and hands the
     * original to the panel. Change checking is requested only when the view is new and the toggle
     * is visible; for example, readOnly true with toggleHidden false passes true. Returns the
     * panel's result.
     */
    public boolean edit(View view, boolean readOnly, boolean toggleHidden) {
        this.originalView = view;
        this.readOnly = readOnly;
        toggleButton.setVisible(!toggleHidden);
        workingView = new View().copyFrom(view);
        boolean newAndEditable = readOnly && !toggleHidden;
        return propertiesPanel.applyView(view, newAndEditable);
    }

    @Override
    protected void commit(boolean reload) {
        // The change record is built around originalView before it is overwritten from
        // workingView, and computeChanges runs only after the copy.
        ConfigMode viewCreationProcedure = new ConfigMode(originalView, this);
        originalView.copyFrom(workingView);
        viewCreationProcedure.computeChanges();

        // A new view is added to the project and its entity under the project's app lock before
        // the UserProfile procedure runs on the event bus.
        if (readOnly) {
            UserProfile toggleProfileProcedure = new UserProfile(project, this);
            project.getAppLock().execute(new AddViewTask(this));
            toggleProfileProcedure.execute(eventBus);
        }

        // The event is posted for a new view even without computed changes; an existing view with
        // no changes skips both the re-copy and the post.
        if (readOnly || viewCreationProcedure.hasChanges()) {
            try {
                // workingView is refreshed from the committed original so that a later isUnchanged
                // compares equal copies.
                workingView = new View().copyFrom(originalView);

                viewCreationProcedure.setNew(readOnly);
                eventBus.post(viewCreationProcedure);
            } catch (Exception e) {
                // If posting fails for a new view, the view just added is removed again before the
                // exception is rethrown.
                if (readOnly) {
                    // Remove just added view from context
                    removeViewFromProject();
                }
                throw e;
            }
        }

        // saved stays true after the first commit. readOnly is cleared last so that later commits
        // treat the view as existing.
        saved = true;
        if (reload) {
            pageContainer.close(true);
        } else {
            refresh();
        }
        readOnly = false;
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    /**
     * Runs RemoveViewTask through ui.accessSynchronously.
     */
    private void removeViewFromProject() {
        ui.accessSynchronously(new RemoveViewTask(this));
    }

    @Override
    public boolean validate() {
        try {
            return propertiesPanel.validateView(workingView);
        } catch (Validator.InvalidValueException e) {
            ui.showError(messages.getMessage("ViewDesignPage.validation.error"), e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isUnchanged() {
        // Both the XML (compared with xmlEquals) and the view config must match; null on one side
        // against non-null on the other counts as a change.
        return xmlEquals(originalView.getXml(), workingView.getXml())
                && Objects.equals(originalView.getViewConfig(), workingView.getViewConfig());
    }

    @Override
    public boolean isNew() {
        return readOnly;
    }

    @Override
    public void revealObject() {
        if (originalView != null) {
            eventBus.post(new ShowObjectEvent(originalView));
        }
    }

    @Override
    public String getPageType() {
        return VIEW_TYPE;
    }

    /**
     * Returns true to close at once, false when a dialog will decide. Order: shutdown closes; an
     * invalid project discards and closes; invalid input opens the error dialog; unchanged closes;
     * anything else opens the four-button changes dialog.
     */
    @Override
    public boolean canClose() {
        if(ui.isShuttingDown()) {
            return true;
        }

        if (!isProjectValid(project)) {
            discard();
            return true;
        }

        try {
            if (!validate()) {
                // Failed validation is turned into the same exception type so it reaches the error
                // dialog below, together with any such exception thrown by isUnchanged.
                throw new Validator.InvalidValueException("");
            }

            if (isUnchanged()) {
                return true;
            }
        } catch (Validator.InvalidValueException ex) {
            ui.showOptionDialog(messages.getMessage("ViewDesignPage.closeTitle"),
                    messages.getMessage("ViewDesignPage.errorOnCommit"),
                    new String[] {
                            messages.getMessage("ViewDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    new CommitErrorListener(this));
            return false;
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // The same map goes to the dialog and to CloseConfirmListener, which later saves the
        // ask-before-closing value from it.
        Map diff = createDiffContext();

        // The button order defines the status indexes that CloseConfirmListener handles: 0
        // discard, 1 save, 2 diff, 3 cancel.
        ui.showChangesDialog(messages.getMessage("ViewDesignPage.caption"),
                messages.getMessage("ViewDesignPage.modified"),
                new String[]{
                        messages.getMessage(MessageKeys.DISCARD),
                        messages.getMessage(MessageKeys.SAVE),
                        messages.getMessage("showDiff"),
                        messages.getMessage(MessageKeys.CANCEL)
                },
                diff,
                new CloseConfirmListener(this, diff));
        return false;
    }

    @Subscribe
    public void onPageEvent(ConfigMode event) {
        // Identity comparison: only events for this exact view object count, and of those only
        // events whose source is a ViewSynchronizer trigger a reload.
        if (originalView == event.getView()) {
            if (event.getSource() instanceof com.telsaria.studio.backend.model.view.ViewSynchronizer) {
                reload();
            }
        }
    }

    @Subscribe
    public void onObjectEvent(ObjectEvent event) {
        // Any ObjectEvent for the same view object reloads the page.
        if (originalView == event.getView()) {
            reload();
        }
    }

    @Override
    @Nullable
    protected Path getHistoryPath() {
        // A view without a config has no history location, so null is returned.
        ViewConfig viewConfig = workingView.getViewConfig();
        return viewConfig == null ? null : viewConfig.getRealPath();
    }

    @Override
    @Nullable
    protected String getHistoryDescription() {
        return messages.formatMessage("LocalHistory.applyObject",
                "view", workingView.getReference());
    }

    public boolean isSaved() {
        return saved;
    }

    @Override
    public void showInAccordion(@Nullable Accordion accordion) {
        NavigatorPanel editorPage = ui.getPanel(NavigatorPanel.class);
        if (accordion != null) {
            accordion.setSelectedTab(editorPage);
        }
        editorPage.select(originalView);
    }
}
