/*
 * Edits one entity listener through a properties tab and a source tab, both acting as
 * EntityListenerDesignPanel on a working copy of the listener. setListener builds that copy, and
 * switching tabs commits the active panel into it before the next panel is activated. Applying
 * validates the FQN, bean name and target file, then copies the edited state into the original
 * listener, adds it to the project if it is new, and posts change events. Event-bus handlers
 * refresh the page when the listener's file changes or when a loader changes the project's entity
 * listeners. Closing commits first and then offers save, discard or diff choices.
 */
package com.telsaria.studio.ui.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.listener.EntityListenerLoader;
import com.telsaria.studio.backend.listener.ListenerDesignHelper;
import com.telsaria.studio.backend.listener.RegisteredEntityListenersLoader;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToEntityListenerEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ListenersNavigatorPositioningEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.listener.prop.EntityListenerPropertiesPanel;
import com.telsaria.studio.ui.listener.source.EntityListenersSourcePanel;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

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

public class EntityListenerDesignPage extends AbstractPage implements ReopenPage, NavigablePage,
        NewItemShortcutHandler, PageHistory {

    /**
     * Working copy that panels write into; it reaches listener only through copyFrom in _apply.
     */
    private EntityListener editedListener;
    /**
     * Original model object; the duplicate checks compare against it by identity, so it must be
     * the same instance held in the project's list.
     */
    private EntityListener listener;
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Change tracker over editedListener; it is collected on each successful tab switch and
     * rebuilt after every apply.
     */
    private Changes editedListenerChanges;
    private Project project;

    private EntityListenerPropertiesPanel propertiesPanel;
    private EntityListenersSourcePanel sourcePanel;

    /**
     * Panel currently bound to editedListener; it starts as propertiesPanel to match the first tab
     * added.
     */
    private EntityListenerDesignPanel activePanel;
    private TabSheet tabSheet;
    /**
     * Package-visible and set to true only while activatePanel programmatically reselects the
     * previous tab.
     */
    boolean disableTabListener;
    /**
     * True until the first successful _apply; it selects the file-exists check, project insertion
     * and empty diff baselines.
     */
    private boolean isNew;
    private boolean openedFromContextMenu = false;

    /**
     * Builds the caption buttons and tab sheet only; no listener is bound until setListener runs,
     * which is what first activates a panel.
     */
    public EntityListenerDesignPage(App app, PageContainer pageContainer, Messages msg,
                                    StatManager statManager, Project project,
                                    EntityListenerPropertiesPanel propertiesPanel,
                                    EntityListenersSourcePanel sourcePanel) {
        super(app, pageContainer, msg, statManager);
        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.sourcePanel = sourcePanel;

        Button ok = createOkButton();
        addButtonToCaption(ok);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        addButtonToCaption(createShowDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesPanel, msg.get("EntityListenerDesignPage.properties"), null);
        tabSheet.addTab(sourcePanel, msg.get("EntityListenerDesignPage.source"), null);
        content.addComponent(tabSheet);
        content.setExpandRatio(tabSheet, 1);

        activePanel = propertiesPanel;
        // Registered after activePanel is set, so the first tab switch always has a panel to
        // commit and deactivate.
        tabSheet.addSelectedTabChangeListener(new ListenerTabChangeListener(this));
    }

    @Override
    public void opened() {
        postHelpContextChangeEvent();
    }

    /**
     * Maps the selected tab to a help topic; the topic stays null if neither panel is selected.
     */
    private void postHelpContextChangeEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel) {
            tab = "properties";
        } else if (tabSheet.getSelectedTab() == sourcePanel) {
            tab = "source";
        }
        eventEngine.post(new HelpContextChangeEvent(this, "listener_page", tab, null));
    }

    public void setListener(EntityListener listener, boolean isNew) {
        this.listener = listener;
        this.isNew = isNew;

        // Usages are recomputed from the project before copying, so the original and the copy
        // start with equal lists and notChanged initially sees no difference.
        listener.setUseForEntities(ListenerDesignHelper.getListenerUsages(project, listener));

        editedListener = new EntityListener().copyFrom(listener);

        editedListenerChanges = new Changes(editedListener);

        activePanel.activate(editedListener, isNew);
        activePanel.openingFocus();
    }

    public EntityListener getListener() {
        return listener;
    }

    /**
     * Moves editing to another tab only if the current panel commits; otherwise the sheet is
     * pushed back to the old panel so invalid input is not left behind.
     */
    void activatePanel(EntityListenerDesignPanel selectedPanel) {
        if (commit()) {
            editedListenerChanges.collect();
            activePanel.deactivate();
            activePanel = selectedPanel;
            activePanel.activate(editedListener, isNew);
            activePanel.openingFocus();
            postHelpContextChangeEvent();
        } else {
            disableTabListener = true;
            try {
                // The flag is cleared in finally so that a failure here cannot leave it stuck at
                // true.
                tabSheet.setSelectedTab(activePanel);
            } finally {
                disableTabListener = false;
            }
        }
    }

    @Override
    public boolean commit() {
        try {
            if (!activePanel.commit(editedListener)) {
                return false;
            }
            if (!checkFqn()) {
                throw new Validator.InvalidValueException(msg.format("EntityListenerDesignPage.fqnExists", editedListener.getFqn()));
            }
            if (!checkBeanName()) {
                throw new Validator.InvalidValueException(msg.format("EntityListenerDesignPage.beanNameExists", editedListener.getBeanName()));
            }
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void apply(boolean close) {
        if (!isNew && (!editedListener.getClassName().equals(listener.getClassName()) ||
                !editedListener.getPackageName().equals(listener.getPackageName()))) {
            app.showConfirmDialog(msg.get("EntityListenerDesignPage.listenerNameChanged"),
                    new ListenerSaveOnCloseCallback(this, close)
            );
        } else {
            _apply(close);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * A blank bean name always passes; the original listener is skipped so an unchanged name is
     * accepted, but every transaction listener is compared without exception.
     */
    private boolean checkBeanName() {
        if (StringUtils.isBlank(editedListener.getBeanName())) {
            return true;
        }
        for (EntityListener currListener : project.getEntityListeners()) {
            if (currListener != listener && editedListener.getBeanName().equals(currListener.getBeanName()))
                return false;
        }
        for (TransactionListener currListener : project.getTransactionListeners()) {
            if (editedListener.getBeanName().equals(currListener.getBeanName()))
                return false;
        }
        return true;
    }

    /**
     * ObjectUtils.equals is null-safe and treats two null FQNs as equal, so a null FQN clashes
     * with another listener's null FQN.
     */
    private boolean checkFqn() {
        for (EntityListener currListener : project.getEntityListeners()) {
            if (currListener != listener && ObjectUtils.equals(currListener.getFqn(), editedListener.getFqn()))
                return false;
        }
        for (TransactionListener currListener : project.getTransactionListeners()) {
            if (ObjectUtils.equals(currListener.getFqn(), editedListener.getFqn()))
                return false;
        }
        return true;
    }

    void _apply(boolean close) {
        // The reference is rebuilt from package, class and language extension before anything is
        // saved, so the path check below uses the new name.
        ClassName className = ClassName.from(editedListener.getPackageName(), editedListener.getClassName());
        editedListener.setReference(className.getReference(editedListener.getLanguage().getExt()));

        // The event is built while listener still holds its old values, and collectChanges runs
        // only after copyFrom.
        EntityListenerChangeEvent listenerChangeEvent = new EntityListenerChangeEvent(listener, this, isNew);

        Path listenerPath = editedListener.getModule().getReferencePath(editedListener.getReference());
        // Only new or renamed listeners are checked; returning here happens before any mutation,
        // so the listener and project stay untouched.
        if ((isNew || changedReference()) && Files.exists(listenerPath)) {
            app.showWrapNotification("Validation error",
                    String.format(msg.get("fileAlreadyExist"), listenerPath));
            return;
        }

        listener.copyFrom(editedListener);
        listenerChangeEvent.collectChanges();

        if (isNew) {
            // The project event is created before the add and posted only if the add changed the
            // list; the language field is then locked for the now-saved listener.
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
            project.getEntityListeners().add(listener);
            projectChangeEvent.postIfChanged(eventEngine);
            propertiesPanel.disableLanguageField();
            eventEngine.post(new ListenersNavigatorPositioningEvent(listener));
        }

        listenerChangeEvent.collectChanges();
        // A new listener always posts its event, even when no field changes were collected.
        if (isNew || listenerChangeEvent.hasChanges()) {
            eventEngine.post(listenerChangeEvent);
        }

        // The baseline is reset and isNew cleared, so later applies use the rename-confirmation
        // path and the file check only on renames.
        editedListenerChanges = new Changes(editedListener);
        isNew = false;

        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
    }

    private boolean changedReference() {
        // Objects.equals keeps this null-safe, unlike the equals calls in apply.
        return !Objects.equals(listener.getPackageName(), editedListener.getPackageName()) ||
                !Objects.equals(listener.getClassName(), editedListener.getClassName());
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // Events arriving before setListener are ignored.
        if (listener == null) return;

        // Matched by path suffix against the listener's reference; the refresh runs under the UI
        // lock through accessSynchronously.
        if (event.getPath().endsWith(listener.getReference())) {
            app.accessSynchronously(new FileChangeRefresher(this));
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Object obj = event.getSource();
        // Reacts only to the two loader sources, and only when the entityListeners property
        // changed, so saves made from this page do not trigger a refresh.
        if (obj instanceof RegisteredEntityListenersLoader ||
                obj instanceof EntityListenerLoader) {
            if (event.getChanges().isChanged("entityListeners")) {
                app.accessSynchronously(new EntityListenerRefresher(this));
            }
        }
    }

    @Override
    protected void showDiff() {
        // A new listener gets an empty reference and null baselines, so its whole source and usage
        // list show as added.
        TextDiffWindow.SourceInfo listenerSourceInfo = new TextDiffWindow.SourceInfo(
                isNew ? "" : listener.getReference(), editedListener.getReference(),
                isNew ? null : listener.getSource(), editedListener.getSource(), null
        );

        TextDiffWindow.Other entitiesOthers = new TextDiffWindow.Other(
                msg.get("EntityListenerDesignPage.useForEntities"),
                isNew ? null : listener.getUseForEntities(),
                editedListener.getUseForEntities()
        );

        TextDiffWindow textDiffWindow = new TextDiffWindow(listenerSourceInfo, Collections.singletonList(entitiesOthers));
        // The window opens only if the diff window reports a difference; otherwise a no-changes
        // notice is shown.
        if (textDiffWindow.isChanged()) app.showWindow(textDiffWindow);
        else showNoChangesNotification();
    }

    @Override
    public boolean notChanged() {
        // Only the source and the usage list count here, so an edit to the bean name alone does
        // not make the page look modified.
        return equalsSource(listener.getSource(), editedListener.getSource()) &&
                Objects.equals(listener.getUseForEntities(), editedListener.getUseForEntities());
    }

    @Override
    public String getPageCaption() {
        return msg.get("EntityListenerDesignPage.closeTitle");
    }

    @Override
    public boolean confirmBeforeClose() {
        if (app.isReadOnlyMode())
            return true;

        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        boolean committed = false;
        try {
            if (this.commit()) {
                if (notChanged()) {
                    return true;
                }
                committed = true;
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        if (committed) {
            // The same map goes to the dialog and to the callback, which reads the do-not-show
            // choices from it.
            final Map<String, Boolean> options = getDoNotShowBooleanValues();
            app.showOptionsDialog(
                    msg.get("EntityListenerDesignPage.closeTitle"),
                    msg.get("EntityListenerDesignPage.modified"),
                    new String[]{msg.get(Messages.Common.DONT_SAVE), msg.get(Messages.Common.SAVE), msg.get("showDiff"), msg.get(Messages.Common.CANCEL)},
                    options,
                    new ListenerUnsavedChangesCallback(this, options));
        } else {
            // Reached when commit returned false; only discard or cancel is offered.
            app.showOptionsDialog(msg.get("EntityListenerDesignPage.closeTitle"),
                    msg.get("EntityListenerDesignPage.errorOnCommit"),
                    new String[]{msg.get("EntityListenerDesignPage.closeDiscard"), msg.get(Messages.Common.CANCEL)},
                    new ListenerErrorDialogCallback(this));
        }
        return false;
    }

    @Override
    public String getName() {
        return "listener";
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(editedListener.getModule().getReferencePath(editedListener.getReference()));
    }

    public void setOpenedFromContextMenu(boolean openedFromContextMenu) {
        this.openedFromContextMenu = openedFromContextMenu;
        // Clears usages on the copy only if setListener already ran; for example, a copy holding
        // two usages, with the original holding the same two, then differs, so notChanged returns
        // false.
        if (editedListener != null) {
            editedListener.getUseForEntities().clear();
        }
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        return msg.format("LocalHistory.applyObject", "entity listener", editedListener.getFqn());
    }

    @Override
    public void reopen() {
        // Navigation is done through the event bus; nothing happens before a listener is set.
        if (listener != null)
            eventEngine.post(new GoToEntityListenerEvent(listener));
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        if (navigatorAccordion != null) navigatorAccordion.setSelectedTab(navigatorContent);
        navigatorContent.selectEntityListener(listener);
    }

    @Override
    public void handleNewItemShortcut() {
        // The shortcut acts only while the properties tab is active.
        if (activePanel == propertiesPanel) {
            propertiesPanel.addEntity();
        }
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // An unsaved new listener is not in the project yet, so it yields no history entry.
        if (project.getEntityListeners().contains(listener))
            return new SearchItem(listener.getClassName(), listener.getFqn(), SearchItem.Type.ENTITY_LISTENER);
        else
            return null;
    }
}
