/*
 * Editor page for one transaction listener, with a properties tab and a source tab that share a
 * single draft copy of the listener. load copies the original into the draft and attaches the
 * draft to the active tab. A tab switch first validates the draft and snaps the selection back if
 * validation fails. Saving checks for renames and file collisions, copies the draft into the
 * original and runs a save task. A new listener is also added to the project, and events are
 * posted on the bus. File and model events trigger external-change checks, and closing runs
 * through validation and option dialogs.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.context.PageContext;
import com.telsaria.studio.backend.listener.EntityListenerModel;
import com.telsaria.studio.backend.listener.TransactionListenerModel;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.EntitySnapshot;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ListenerAddedEvent;
import com.telsaria.studio.common.event.ListenerSaveTask;
import com.telsaria.studio.common.event.ModelChangeEvent;
import com.telsaria.studio.common.event.SelectInExplorerEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ChangeCheck;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.rest.MiddlewareNavigatorContent;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.SelectedTabChangeListener;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionListenerDesignPage extends AbstractPage implements EditablePage,
        AccordionItem, ChangeTracker {

    /**
     * The listener instance held by the project; it changes only when saveListener copies the
     * draft into it.
     */
    private TransactionListener original;

    /**
     * Working copy that the editors attach to; it is a fresh object, so edits don't reach the
     * original before save.
     */
    private TransactionListener draft;


    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Taken of the draft on load and after each save, and updated on each successful tab switch.
     */
    private EntitySnapshot snapshot;

    private Project project;

    private PropertiesPanel propertiesPanel;
    private SourcePanel sourcePanel;

    /**
     * The editor that currently holds the draft; it starts as the properties panel.
     */
    private ListenerEditor activePanel;
    private TabSheet tabs;
    /**
     * Set while the page reselects a tab itself, so the tab listener doesn't call switchPanel
     * again.
     */
    private boolean switchingTab;
    /**
     * True for a listener not yet saved; saveListener clears it after the first successful save.
     */
    private boolean creating;

    private boolean modified = false;

    public TransactionListenerDesignPage(App app,
                                         PageNavigator pageNavigator,
                                         Messages messages,
                                         PageContext context,
                                         Project project,
                                         PropertiesPanel propertiesPanel,
                                         SourcePanel sourcePanel) {
        super(app, pageNavigator, messages, context);
        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.sourcePanel = sourcePanel;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        tabs.addTab(propertiesPanel, messages.getMessage("TransactionListenerDesignPage.properties"), null);
        tabs.addTab(sourcePanel, messages.getMessage("TransactionListenerDesignPage.source"), null);

        contentLayout.addComponent(tabs);
        contentLayout.setExpandRatio(tabs, 1);

        activePanel = propertiesPanel;

        // Ignores the change made by switchPanel's own rollback; a user switch passes the new tab
        // on as an editor.
        tabs.addSelectedTabChangeListener((SelectedTabChangeListener & Serializable) event -> {
            if (!switchingTab) {
                switchPanel((ListenerEditor) event.getTabSheet().getSelectedTab());
            }
        });
    }

    @Override
    public void onShow() {
        postShowEvent();
    }

    /**
     * Reports which tab is showing as "properties" or "source", or null if neither is selected.
     */
    private void postShowEvent() {
        String activeTab = null;
        if (tabs.getSelectedTab() == propertiesPanel) {
            activeTab = "properties";
        } else if (tabs.getSelectedTab() == sourcePanel) {
            activeTab = "source";
        }
        eventBus.post(new ActivePageEvent(this, "transaction_listener_page", activeTab, null));
    }

    /**
     * Must run before the page handles events; until it does, original is null, and onFileChanged
     * checks for that.
     */
    public void load(TransactionListener transactionListener, boolean newTransactionListener) {
        this.original = transactionListener;
        this.creating = newTransactionListener;

        draft = new TransactionListener().copyFrom(this.original);
        snapshot = new EntitySnapshot(draft);

        activePanel.attach(draft, creating);
        activePanel.refresh();
    }

    public TransactionListener getOriginal() {
        return original;
    }

    /**
     * The draft must pass canSave with the current editor before the other editor receives it. On
     * failure the old tab is reselected under the switchingTab guard, and the finally block clears
     * the guard even if the reselect throws.
     */
    private void switchPanel(ListenerEditor selectedPanel) {
        if (canSave()) {
            snapshot.update();
            activePanel.release();
            activePanel = selectedPanel;

            activePanel.attach(draft, creating);
            activePanel.refresh();

            postShowEvent();
        } else {
            switchingTab = true;
            try {
                tabs.setSelectedTab(activePanel);
            } finally {
                switchingTab = false;
            }
        }
    }

    /**
     * Runs the editor's own validation first, then the FQN check, then the bean-name check. A
     * failed uniqueness check is raised as InvalidValueException so it shares the tray
     * notification with any such exception thrown by the editor.
     */
    @Override
    public boolean canSave() {
        try {
            if (!activePanel.validate(draft)) {
                return false;
            }

            if (!isFqnUnique()) {
                throw new InvalidValueException(messages.formatMessage("TransactionListenerDesignPage.fqnExists", draft.getFqn()));
            }

            if (!isBeanNameUnique()) {
                throw new InvalidValueException(messages.formatMessage("TransactionListenerDesignPage.beanNameExists", draft.getBeanName()));
            }

            return true;
        } catch (InvalidValueException exception) {
            app.showTrayNotificationWithDescription("Validation error", exception.getMessage());
            return false;
        }
    }

    @Override
    protected void save(boolean close) {
        // Only an existing listener whose class or package name changed needs confirmation; the
        // callback gets the close flag so it can go on with the same save.
        if (!creating && (!draft.getClassName().equals(original.getClassName())
                || !draft.getPackageName().equals(original.getPackageName()))) {
            app
                    .showConfirmDialog(messages.getMessage("TransactionListenerDesignPage.listenerNameChanged"), new RenameConfirmCallback(this, close));
        } else {
            saveListener(close);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabs;
    }

    /**
     * A blank bean name always counts as unique. Otherwise the name must not match another
     * transaction listener, where the original is skipped by identity, or any entity listener.
     */
    private boolean isBeanNameUnique() {
        if (StringUtils.isBlank(draft.getBeanName())) {
            return true; //if bean name not set
        }
        for (TransactionListener otherTL : project.getTransactionListeners()) {
            if (otherTL == original) {
                continue;
            }
            if (draft.getBeanName().equals(otherTL.getBeanName())) {
                return false;
            }
        }
        for (EntityListener entityListener : project.getEntityListeners()) {
            if (draft.getBeanName().equals(entityListener.getBeanName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses null-safe equality, so a null FQN clashes with any other listener whose FQN is also
     * null.
     */
    private boolean isFqnUnique() {
        for (TransactionListener otherTL : project.getTransactionListeners()) {
            if (otherTL == original) {
                continue;
            }
            if (ObjectUtils.equals(otherTL.getFqn(), draft.getFqn())) {
                return false;
            }
        }
        for (EntityListener entityListener : project.getEntityListeners()) {
            if (ObjectUtils.equals(entityListener.getFqn(), draft.getFqn())) {
                return false;
            }
        }
        return true;
    }

    final void saveListener(boolean close) {
        ClassFileName classFileName = ClassFileName.of(draft.getPackageName(),
                draft.getClassName());
        // Rebuilds the file reference from package, class name and the language's extension, so a
        // rename also moves the target path.
        draft.setReference(classFileName.getRelativePath(draft.getLanguage().getExt()));

        ListenerSaveTask saveListener = new ListenerSaveTask(original, this, creating);
        Path target = draft.getModule().resolvePath(draft.getReference());
        // A new or renamed listener must not land on an existing file; that check returns before
        // the original is touched.
        if (creating || isRenamed()) {
            if (Files.exists(target)) {
                app.showTrayNotificationWithDescription("Validation error",
                        String.format(messages.getMessage("fileAlreadyExist"), target));
                return;
            }
        }
        // The original is overwritten only after all checks pass, so a rejected save leaves it as
        // it was.
        original.copyFrom(draft);
        saveListener.execute();

        // A new listener joins the project's list here, and the model change and the
        // added-listener event are posted.
        if (creating) {
            ModelChangeEvent ev = new ModelChangeEvent(project, this);
            project.getTransactionListeners().add(original);
            ev.postTo(eventBus);

            propertiesPanel.onListenerCreated();

            eventBus.post(new ListenerAddedEvent(original));
        }

        saveListener.execute();

        // The save task goes to the bus only for a new listener or when it reports changes.
        if (creating || saveListener.hasChanges()) {
            eventBus.post(saveListener);
        }

        // A fresh snapshot and creating=false make later saves treat this listener as existing,
        // which brings back the rename confirmation and limits the collision check to renames.
        snapshot = new EntitySnapshot(draft);
        creating = false;

        if (close) {
            pageNavigator.closeCurrentPage(true);
        } else {
            showSaved();
        }
    }

    /**
     * Null-safe comparison of package and class name between original and draft.
     */
    private boolean isRenamed() {
        return !Objects.equals(original.getPackageName(), draft.getPackageName()) ||
                !Objects.equals(original.getClassName(), draft.getClassName());
    }

    /**
     * Matches by path suffix against the saved reference and runs the check while holding the UI
     * session lock.
     */
    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        if (original == null) { // event is not for this page if method load() was not called yet
            return;
        }
        if (event.getPath().endsWith(original.getReference())) {
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    /**
     * Reacts only to listener models whose changes touch "transactionListeners".
     */
    @Subscribe
    public void onModelChanged(ModelChangeEvent event) {
        Object model = event.getModel();
        if (!(model instanceof TransactionListenerModel || model instanceof EntityListenerModel)) {
            return;
        }

        if (event.getChanges().affects("transactionListeners")) {
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Override
    protected void applyChanges() {
        // For a new listener the old path is "" and the old source is null, so the whole draft
        // source counts as added.
        SourceDiff sourceDiff = new SourceDiff(creating ? "" : original.getReference(),
                draft.getReference(),
                creating ? null : original.getSource(),
                draft.getSource(),
                null);

        ChangeCheck changeCheck = new ChangeCheck(sourceDiff, Collections.emptyList());

        if (changeCheck.hasChanges()) {
            app.showWindow(changeCheck);
        } else {
            showNoChanges();
        }
    }

    /**
     * Compares only the source text of original and draft.
     */
    @Override
    public boolean isUnchanged() {
        return isSameText(original.getSource(), draft.getSource());
    }

    @Override
    public String getPageTitle() {
        return messages.getMessage("TransactionListenerDesignPage.closeTitle");
    }

    /**
     * Dev mode closes at once, and so does a project that doesn't ask before closing, after a
     * notice. A valid, unchanged draft closes directly. A valid, changed draft opens a save, don't
     * save, show diff and cancel dialog. An invalid draft opens a discard or cancel dialog. An
     * exception is logged and the page closes. When a dialog opens the method returns false and
     * leaves the close to the callbacks.
     */
    @Override
    public boolean canClose() {
        if (app.isDevMode()) {
            return true;
        }

        // Becomes false only when canSave fails; it then picks the discard dialog.
        boolean hasChanges = true;
        if (isAskBeforeClosing(project)) {
            try {
                if (canSave()) {
                    if (isUnchanged()) {
                        return true;
                    }
                } else {
                    hasChanges = false;
                }
            } catch (Exception e) {
                logger.error("Error closing page", e);
                return true;
            }
        } else {
            showNothingSaved();
            return true;
        }

        if (hasChanges) {
            Map<String, Runnable> actions = createDialogOptions();
            app.showOptionsDialogWithFlags(
                    messages.getMessage("TransactionListenerDesignPage.closeTitle"),
                    messages.getMessage("TransactionListenerDesignPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.DONT_SAVE),
                            messages.getMessage("showDiff"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    actions,
                    new SaveOnCloseCallback(this, actions));
        } else {
            app.showOptionsDialog(messages.getMessage("TransactionListenerDesignPage.closeTitle"),
                    messages.getMessage("TransactionListenerDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("TransactionListenerDesignPage.closeDiscard"), messages.getMessage(MessageKeys.CANCEL)},
                    new DiscardOnCloseCallback(this));
        }
        return false;
    }

    @Override
    public String getPageKey() {
        return "trl";
    }

    @Override
    @Nullable
    protected ConfigWatcher getIdeTarget() {
        // Resolved from the draft, so the path follows an unsaved rename.
        return new ConfigWatcher(this, draft.getModule().resolvePath(draft.getReference()));
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        return messages.formatMessage(
                "LocalHistory.applyObject",
                "transaction listener",
                draft.getFqn()
        );
    }

    @Override
    public void selectInExplorer() {
        // Does nothing before load has set the original.
        if (original != null) {
            eventBus.post(new SelectInExplorerEvent(original));
        }
    }

    @Override
    public boolean isNewListener() {
        return creating;
    }

    @Override
    public void selectInAccordion(@Nullable Accordion accordion) {
        MiddlewareNavigatorContent tree = app.getBean(MiddlewareNavigatorContent.class);
        // The accordion is optional; the tree is asked to show the listener in either case.
        if (accordion != null) {
            accordion.setSelectedTab(tree);
        }
        tree.showTransactionListener(original);
    }

    @Override
    public SearchResult getObjectReference() {
        // Returns null while the listener isn't in the project list, as for a new one not yet
        // saved.
        if (project.getTransactionListeners().contains(original)) {
            return new SearchResult(original.getClassName(), original.getFqn(), ObjectType.TRANSACTION_LISTENER);
        }
        return null;
    }

}
