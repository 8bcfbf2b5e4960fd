/*
 * Page that edits one View. editView keeps the project's instance as originalView, a working copy
 * as editedView and a ViewSnapshot of that copy, and hands a view to the properties panel. save
 * copies the working copy onto the original, adds a new view to the project and its entity, and
 * posts a ViewChangedEvent when the view is new or changed. canClose validates and compares the
 * two views; when they differ it opens a modified-files dialog answered by DiffCloseListener. The
 * page registers on the event bus in its constructor and unregisters in dispose, and change and
 * refresh events for the same instance reload it.
 */
package com.telsaria.studio.ui.viewdesign;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ProjectScanner;
import com.telsaria.studio.backend.entity.view.IndexManager;
import com.telsaria.studio.backend.threads.ThreadPoolHolder;
import com.telsaria.studio.common.Captions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.PageOpenedEvent;
import com.telsaria.studio.common.events.ProjectLockEvent;
import com.telsaria.studio.common.events.ViewChangedEvent;
import com.telsaria.studio.common.events.ViewRefreshEvent;
import com.telsaria.studio.common.events.ViewSelectedEvent;
import com.telsaria.studio.common.events.ViewSnapshot;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfigFile;
import com.telsaria.studio.ui.DesignPage;
import com.telsaria.studio.ui.EditorPage;
import com.telsaria.studio.ui.Locatable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Navigator;
import com.telsaria.studio.ui.common.ConfigDiff;
import com.telsaria.studio.ui.common.DiffPanel;
import com.telsaria.studio.ui.common.XmlDiff;
import com.telsaria.studio.ui.entitytree.GridBuilder;
import com.vaadin.data.Validator.InvalidValueException;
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

@SuppressWarnings("unchecked")
public class ViewDesignPage extends DesignPage implements EditorPage, Locatable {

    public static final String VIEW_TYPE = "viw";

    /**
     * The apply button; setReadOnly hides it while the page is read-only.
     */
    private final Button toggleButton;
    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;
    ProjectScanner eventBus;
    private IndexManager viewLoader;
    /**
     * Working copy read by validation, diff, isUnmodified and save; save copies it onto
     * originalView and then replaces it with a fresh copy of the saved view.
     */
    private View editedView;

    /**
     * The view held by the project; change and refresh events are matched against it by identity,
     * and AddViewTask and RemoveViewTask add or remove exactly this instance.
     */
    View originalView;

    private ViewPropertiesPanel viewEditor;

    private ViewSnapshot viewModel;

    /**
     * True from editView(..., true) until a save gets past posting its event; it selects the
     * add-to-project path in save and an empty original side in showDiff.
     */
    private boolean newView;
    private boolean readOnly;
    private boolean saved;

    public ViewDesignPage(App app, Messages messages, ProjectScanner eventBus, Project project, IndexManager viewLoader,
                          Navigator navigator, ViewPropertiesPanel viewEditor, ThreadPoolHolder threadPools) {
        super(app, navigator, messages, threadPools);

        this.project = project;
        this.eventBus = eventBus;
        this.viewLoader = viewLoader;
        this.viewEditor = viewEditor;

        // Registration lets the @Subscribe handlers below receive events; dispose unregisters
        // before disposing the page.
        this.eventBus.register(this);

        addButton(createOkButton());

        toggleButton = createApplyButton();
        addButton(toggleButton);

        addButton(createCancelButton());
        contentLayout.addComponent(viewEditor);
    }

    @Override
    public void onActivate() {
        eventBus.post(new PageOpenedEvent(this, "view_page", null, null));
    }

    public View getOriginalView() {
        return originalView;
    }

    /**
     * Resets readOnly and rebuilds the working copy and snapshot from the view passed in; the
     * panel is given that same view.
     */
    public void editView(View view, boolean isNew) {
        originalView = view;
        newView = isNew;
        readOnly = false;
        editedView = new View().copyFrom(view);
        viewModel = new ViewSnapshot(editedView);
        viewEditor.setEditedView(view);
    }

    /**
     * An InvalidValueException from the panel is shown as an error and counts as invalid; other
     * exceptions propagate to the caller.
     */
    @Override
    protected boolean validate() {
        try {
            return viewEditor.validateView(editedView);
        } catch (InvalidValueException e) {
            app.showError(messages.getMessage("ViewDesignPage.validation.error"), e.getMessage());
            return false;
        }
    }

    /**
     * A new view is added to the project before its event is posted, so a failing post can remove
     * it again. newView is cleared only at the very end, after closing or onSaved.
     */
    @Override
    protected void save(boolean closeAfter) {
        // The event is created while the original still has its old state; collectChanges runs
        // only after the edited state has been copied in.
        final ViewChangedEvent event = new ViewChangedEvent(originalView, this);

        // replace view with the edited one
        originalView.copyFrom(editedView);
        event.collectChanges();

        if (newView) {
            final ProjectLockEvent lock = new ProjectLockEvent(project, this);
            // AddViewTask runs through the project's application lock; the lock event is created
            // before it and fired after it.
            project.getAppLock().execute(new AddViewTask(this));
            lock.fire(eventBus);
        }

        // A new view always posts its event, even with no field changes; an existing one posts
        // only when collectChanges found some.
        if (newView || event.hasChanges()) {
            try {
                editedView = new View().copyFrom(originalView);
                event.setNew(newView);
                eventBus.post(event);
            } catch (Exception e) {
                // On failure a new view is removed again and the exception rethrown, so newView
                // and saved are left unchanged.
                if (newView)
                    removeView();
                throw e;
            }
        }
        viewModel = new ViewSnapshot(editedView);

        saved = true;

        if (closeAfter)
            tab.close(true);
        else
            onSaved();
        newView = false;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        // This page has no tab sheet of its own.
        return null;
    }

    private void removeView() {
        app.accessSynchronously(new RemoveViewTask(this));
    }

    @Override
    public void dispose() {
        eventBus.unregister(this);
        super.dispose();
    }

    @Override
    protected void showDiff() {
        // For a new view the original side is an empty reference with null XML and null config, so
        // the diff compares the edited view against nothing rather than against the original it
        // was created from.
        final XmlDiff input = new XmlDiff(
                newView ? "" : originalView.getReference(),
                editedView.getReference(),
                newView ? null : originalView.getXml(),
                editedView.getXml(), null);

        ConfigDiff configDiff = new ConfigDiff(messages.getMessage("ViewPropertiesPanel.viewConfig"),
                newView ? null : originalView.getViewConfig(), editedView.getViewConfig());

        DiffPanel panel = new DiffPanel(input, Arrays.asList(configDiff));

        if (panel.hasDifferences())
            app.showDiffPanel(panel);
        else
            showNoChangesNotification();
    }

    @Override
    protected boolean isUnmodified() {
        // Only the XML (through xmlEquals) and the view config are compared; other view fields do
        // not count as modifications.
        return xmlEquals(originalView.getXml(), editedView.getXml()) &&
                Objects.equals(originalView.getViewConfig(), editedView.getViewConfig());
    }

    @Override
    public String getPageCaption() {
        return messages.getMessage("ViewDesignPage.caption");
    }


    @Override
    public boolean canClose() {
        // Closing is always allowed while the app is closing, and also when the project is
        // unavailable, after discarding changes. An invalid view opens a discard/cancel dialog, a
        // valid unmodified one closes, and an unexpected exception is logged and closing allowed.
        // Otherwise the modified-files dialog opens and false is returned, leaving the close to
        // its listener.
        if (app.isClosing())
            return true;

        if (!isProjectAvailable(project)) {
            discardChanges();
            return true;
        }

        boolean ok = false;
        try {
            ok = validate();
            // Turns a false validation result into the same exception, so both cases reach the
            // discard/cancel dialog; validate has already shown an error when the panel threw.
            if (!ok)
                throw new InvalidValueException("");
            ok = isUnmodified();
            if (ok)
                return true;
        } catch (InvalidValueException e) {
            app.showOptionDialog(messages.getMessage("ViewDesignPage.closeTitle"),
                    messages.getMessage("ViewDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("ViewDesignPage.closeDiscard"),
                            messages.getMessage(Captions.CANCEL)},
                    new CommitOnCloseListener(this)
            );
            return false;
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // The same map is shown in the dialog and handed to the listener, which saves the
        // ask-before-closing choice with it.
        final Map files = getModifiedFiles();

        app.showFilesOptionDialog(
                messages.getMessage("ViewDesignPage.caption"),
                messages.getMessage("ViewDesignPage.modified"),
                new String[]{
                        messages.getMessage(Captions.DISCARD),
                        messages.getMessage(Captions.SAVE),
                        messages.getMessage("showDiff"),
                        messages.getMessage(Captions.CANCEL)},
                files,
                new DiffCloseListener(this, files));

        return false;
    }

    @Override
    public String getPageType() {
        return VIEW_TYPE;
    }

    @Subscribe
    public void onViewUpdated(ViewChangedEvent event) {
        // Reloads only for this exact view instance (identity, not equals) and only when the
        // event's origin is an IndexManager.
        if (originalView == event.getView() && event.getOrigin() instanceof IndexManager)
            reloadPage();
    }

    @Subscribe
    public void onViewEvent(ViewRefreshEvent event) {
        // Refresh events reload this instance whatever their origin.
        if (originalView == event.getView())
            reloadPage();
    }

    @Nullable
    @Override
    protected Path getConfigPath() {
        // Null when the edited view has no config file.
        ViewConfigFile configFile = editedView.getViewConfig();
        return configFile == null ? null : configFile.getRealPath();
    }

    @Nullable
    @Override
    protected String getHistoryComment() {
        return messages.formatMessage("LocalHistory.applyObject", new Object[]{"view", editedView.getReference()});
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        toggleButton.setVisible(!readOnly);
    }

    @Override
    public void fireSelectEvent() {
        // Posts nothing before editView has set a view.
        if (originalView != null)
            eventBus.post(new ViewSelectedEvent(originalView));
    }

    @Override
    public boolean isNewObject() {
        return newView;
    }

    @Override
    public void showInNavigator(@Nullable Accordion accordion) {
        // The grid builder tab is selected only when an accordion is given; the view is selected
        // in the grid builder either way.
        GridBuilder gridBuilder = app.getPanel(GridBuilder.class);
        if (accordion != null) {
            accordion.setSelectedTab(gridBuilder);
        }
        gridBuilder.selectView(originalView);
    }
}
