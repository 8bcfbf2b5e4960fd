/*
 * Editor page for one entity listener. originalListener is the project's object and editedListener
 * a working copy, tracked by a ChangeSet draft. A TabSheet holds the properties and source views;
 * switching tabs validates the current view, updates the draft and loads the copy into the new
 * view. Saving copies the working copy back into the original, adds a new listener to the project
 * and publishes change events. Closing the page goes through option dialogs answered by callback
 * classes, and file or project changes from outside are sent to a refresher run under the app's
 * synchronous access.
 */
package com.telsaria.studio.ui.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.listener.EntityListenerBean;
import com.telsaria.studio.backend.listener.EntityListenerClass;
import com.telsaria.studio.backend.listener.ListenerUsage;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityChangeEvent2;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ListenerAddedEvent;
import com.telsaria.studio.common.events.ListenerOpenEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.common.FieldDiff;
import com.telsaria.studio.ui.listener2.EntityListenerSourcePanel;
import com.telsaria.studio.ui.listener.prop.EntityListenerPropertiesPanel;
import com.telsaria.studio.ui.service.MiddlewareNavigatorContent;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerDesignPage extends AbstractPage implements AccordionAware, NewItemShortcutHandler,
        SearchItemProvider, ExternalChangeAware {
    /**
     * editedListener is the copy the tabs edit; originalListener is the project's instance,
     * changed only on save. loadListener must run before most methods, since they dereference both
     * without checks.
     */
    private EntityListener editedListener;
    private EntityListener originalListener;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Change tracking over editedListener; rebuilt after each successful save so later changes are
     * measured against the saved state.
     */
    private ChangeSet draft;

    private Project project;

    // view forms

    private EntityListenerPropertiesPanel propertiesForm;
    private EntityListenerSourcePanel sourceForm;

    private ListenerDesignView activeTab;
    private TabSheet tabSheet;

    /**
     * True only while switchTab reselects the previous tab itself after validation fails.
     */
    boolean switchingTab;

    private boolean isNew;

    private boolean useForEntitiesFlag = false;

    public ListenerDesignPage(App app,
                              PageNavigator pageManager,
                              Messages messages,
                              EditorSettings settings,
                              Project project,
                              EntityListenerPropertiesPanel propertiesForm,
                              EntityListenerSourcePanel sourceForm) {
        super(app, pageManager, messages, settings);
        this.project = project;
        this.propertiesForm = propertiesForm;
        this.sourceForm = sourceForm;

        // OK, Apply and Diff buttons are placed before the page's close button, in this order.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesForm, messages.getMessage("EntityListenerDesignPage.properties"), null);
        tabSheet.addTab(sourceForm, messages.getMessage("EntityListenerDesignPage.source"), null);

        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1);

        // Matches the first tab added, which is the one shown first.
        activeTab = propertiesForm;

        // Attached after both tabs are added, so the addTab calls above are not routed to it.
        tabSheet.addSelectedTabChangeListener(new ListenerTabChangeListener(this));
    }

    @Override
    public void onShow() {
        fireSelectionEvent();
    }

    private void fireSelectionEvent() {
        // The tab name stays null if neither panel is selected; the help event is still posted.
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesForm) {
            tab = "properties";
        } else if (tabSheet.getSelectedTab() == sourceForm) {
            tab = "source";
        }
        eventBus.post(new HelpContextChangeEvent(this, "listener_page", tab, null));
    }

    public void loadListener(EntityListener listener, boolean isNewListener) {
        this.originalListener = listener;
        this.isNew = isNewListener;

        // set useForEntities from project
        listener.setUseForEntities(ListenerUsage.findEntities(project, listener));

        this.editedListener = new EntityListener().copyFrom(listener);
        this.draft = new ChangeSet(editedListener);

        // Only the active view gets the model; another view loads it when switchTab selects it.
        activeTab.loadModel(editedListener, isNewListener);
        activeTab.deactivate();
    }

    public EntityListener getOriginalListener() {
        return originalListener;
    }

    void switchTab(ListenerDesignView newTab) {
        // A failed validation keeps the user on the current tab.
        if (canSave()) {
            // move data from current tab to model and draft
            draft.update();

            activeTab.activate();

            activeTab = newTab;
            // The new view receives the same working copy, so edits made in one tab show up in the
            // other.
            activeTab.loadModel(editedListener, isNew);

            activeTab.deactivate();

            fireSelectionEvent();
        } else {
            try {
                switchingTab = true;
                // Reselects the old tab with switchingTab set; finally clears the flag even if
                // selection throws.
                tabSheet.setSelectedTab(activeTab);
            } finally {
                switchingTab = false;
            }
        }
    }

    @Override
    public boolean canSave() {
        // Checks run in order: view validation, then FQN clash, then bean-name clash, and the
        // first failure stops the rest. A false result from validateModel shows no message here.
        // Clashes, or an InvalidValueException from the view, show a "Validation error" dialog.
        // Example: a second entity listener with the same FQN makes this return false with the
        // fqnExists message.
        try {
            if (!activeTab.validateModel(editedListener)) {
                return false;
            }

            if (!isFqnFree()) {
                throw new Validator.InvalidValueException(
                        messages.getMessage("EntityListenerDesignPage.fqnExists", editedListener.getFqn()));
            }

            if (!isBeanNameFree()) {
                throw new Validator.InvalidValueException(
                        messages.getMessage("EntityListenerDesignPage.beanNameExists", editedListener.getBeanName()));
            }

            return true;
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void afterSave(boolean fromOkBtn) {
        // An existing listener whose class or package name changed needs confirmation first; new
        // listeners and unrenamed ones save at once.
        if (!isNew && (!editedListener.getClassName().equals(originalListener.getClassName())
                || !editedListener.getPackageName().equals(originalListener.getPackageName()))) {
            app.showConfirmation(messages.getMessage("EntityListenerDesignPage.listenerNameChanged"),
                    new ListenerSaveOnCloseCallback(this, fromOkBtn));
        } else {
            save(fromOkBtn);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return this.tabSheet;
    }


    private boolean isBeanNameFree() {
        // A blank bean name never conflicts.
        if (StringUtils.isBlank(editedListener.getBeanName())) {
            return true;
        }

        List<EntityListener> listeners = project.getEntityListeners();
        for (EntityListener listener : listeners) {
            // Identity check skips the listener being edited, so keeping its own bean name is not
            // a clash.
            if (listener == originalListener) {
                continue;
            }

            if (editedListener.getBeanName().equals(listener.getBeanName())) {
                return false;
            }
        }

        // Transaction listeners are all checked, since none can be the edited one.
        List<TransactionListener> transactionListeners = project.getTransactionListeners();
        for (TransactionListener transactionListener : transactionListeners) {
            if (editedListener.getBeanName().equals(transactionListener.getBeanName())) {
                return false;
            }
        }

        return true;
    }

    private boolean isFqnFree() {
        List<EntityListener> listeners = project.getEntityListeners();
        for (EntityListener listener : listeners) {
            if (listener == originalListener) {
                continue;
            }

            // ObjectUtils.equals is null-safe and treats two null FQNs as equal, so a null FQN
            // clashes with any other listener that also has a null FQN.
            if (ObjectUtils.equals(listener.getFqn(), editedListener.getFqn())) {
                return false;
            }
        }

        List<TransactionListener> transactionListeners = project.getTransactionListeners();
        for (TransactionListener transactionListener : transactionListeners) {
            if (ObjectUtils.equals(transactionListener.getFqn(), editedListener.getFqn())) {
                return false;
            }
        }

        return true;
    }

    final void save(boolean fromOkBtn) {
        // The file reference is derived from the package, the class name and the language's
        // extension, so a rename moves the reference before the existence check below.
        ClassName name = ClassName.of(editedListener.getPackageName(), editedListener.getClassName());
        String ext = editedListener.getLanguage().getExt();
        editedListener.setReference(name.toFileName(ext));

        EntityChangeEvent2 event = new EntityChangeEvent2(originalListener, this, isNew);
        Path checkPath = editedListener.getModule().resolve(editedListener.getReference());

        // save unless the listener is new or renamed and its file already exists
        if (!(isNew || isNameChanged()) || !Files.exists(checkPath)) {

            // copy data from temp entity listener to the real one
            originalListener.copyFrom(editedListener);
            event.collectChanges();

            // A new listener joins the project list before ProjectChangeEvent is published, and
            // its language is locked from then on.
            if (isNew) {
                // Built before the listener is added to the project list, then published after the
                // add.
                ProjectChangeEvent changeEvent = new ProjectChangeEvent(project, this);

                project.getEntityListeners().add(originalListener);
                changeEvent.publish(eventBus);

                // Once a new listener is saved its language can no longer be changed in the
                // properties tab.
                propertiesForm.lockLanguage();

                eventBus.post(new ListenerAddedEvent(originalListener));
            }
            event.collectChanges();

            // New listeners always publish the change event; existing ones publish it only if
            // changes were collected.
            if (isNew || event.hasChanges()) {
                eventBus.post(event);
            }

            // reset the draft to the saved state
            draft = new ChangeSet(editedListener);
            // Later saves treat the listener as existing, so the rename check and the diff
            // baseline apply from here on.
            isNew = false;

            if (fromOkBtn)
                pageManager.closePage(true);
            else
                showDone();
        } else {
            app.showError("Validation error", String.format(messages.getMessage("fileAlreadyExist"), checkPath));
        }
    }

    private boolean isNameChanged() {
        // Objects.equals keeps null package or class names from throwing here, unlike the equals
        // calls in afterSave.
        return !Objects.equals(originalListener.getPackageName(), editedListener.getPackageName()) ||
                !Objects.equals(originalListener.getClassName(), editedListener.getClassName());
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Events can arrive before loadListener has set the listener; those are ignored.
        if (originalListener == null) {
            return;
        }
        // Path.endsWith compares trailing name elements, so a file with the same relative
        // reference in any directory also matches.
        if (event.getPath().endsWith(originalListener.getReference())) {
            app.accessSynchronously(new FileChangeRefresher(this));
        }
    }

    @Subscribe
    public void onListenersChanged(ProjectChangeEvent event) {
        Object e = event.getSource();
        // Reacts only to project changes raised by entity listener beans or classes that touch the
        // "entityListeners" property.
        if ((e instanceof EntityListenerBean || e instanceof EntityListenerClass)
                && event.getChanges().hasChange("entityListeners")) {
            app.accessSynchronously(new EntityListenerRefresher(this));
        }
    }

    @Override
    protected void onDiff() {
        // For a new listener the original side is an empty reference with null source and null
        // entity set, so the whole listener shows as added.
        DiffItem item = new DiffItem(isNew ? "" : originalListener.getReference(), editedListener.getReference(),
                isNew ? null : originalListener.getSource(), editedListener.getSource(), null);
        FieldDiff useForEntities = new FieldDiff(messages.getMessage("EntityListenerDesignPage.useForEntities"),
                isNew ? null : originalListener.getUseForEntities(), editedListener.getUseForEntities());
        DiffWindow w = new DiffWindow(item, Collections.singletonList(useForEntities));
        // With no difference a "no changes" notice is shown instead of an empty window.
        if (w.isChanged())
            app.showDiffWindow(w);
        else
            showNoChanges();
    }

    @Override
    public boolean isReadOnly() {
        // True when the source text and the entity set both match the saved listener, meaning
        // there is nothing to save. isPageEnabled uses this to close without asking.
        return isSameText(originalListener.getSource(), editedListener.getSource())
                && Objects.equals(originalListener.getUseForEntities(), editedListener.getUseForEntities());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("EntityListenerDesignPage.closeTitle");
    }

    @Override
    public boolean isPageEnabled() {
        // Returning true lets the page close at once; returning false keeps it open while a dialog
        // decides. During app shutdown it always closes.
        if (app.isClosing()) {
            return true;
        }

        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        // commit all fields to model
        boolean canSave = false;
        try {

            // A valid and unchanged page closes without a dialog.
            if (canSave()) {
                canSave = true;
                if (isReadOnly()) {
                    return true;
                }
            } else {
                canSave = false;
            }
        } catch (Exception e) {
            // Any unexpected error is logged and the page is allowed to close.
            log.error("Error closing page", e);
            return true;
        }

        // commit successful
        if (canSave) {
            // The same map goes to the dialog and to the callback, which stores its "ask before
            // closing" value whatever is chosen.
            Map pageState = getExternalChangeOptions();
            app.showOptionDialog(messages.getMessage("EntityListenerDesignPage.closeTitle"),
                    messages.getMessage("EntityListenerDesignPage.modified"),
                    new String[]{
                            messages.get(Messages.Common.DONT_SAVE),
                            messages.get(Messages.Common.SAVE),
                            messages.getMessage("showDiff"),
                            messages.get(Messages.Common.CANCEL)
                    },
                    pageState,
                    new ListenerUnsavedChangesCallback(this, pageState));
        } else {
            app.showOptionDialog(messages.getMessage("EntityListenerDesignPage.closeTitle"),
                    messages.getMessage("EntityListenerDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("EntityListenerDesignPage.closeDiscard"),
                            messages.get(Messages.Common.CANCEL)},
                    new ListenerErrorDialogCallback(this));
        }

        return false;
    }

    @Override
    public String getPageId() {
        return "listener";
    }

    @Override
    @Nullable
    protected PageLocation getLocation() {
        // Points at the listener's file as the module path resolved with the current, possibly
        // unsaved, reference.
        return new PageLocation(this, editedListener.getModule().resolve(editedListener.getReference()));
    }

    public void setUseForEntities(boolean useForEntities) {
        // Stored only; nothing in this class reads it.
        useForEntitiesFlag = useForEntities;

        // force diff to be not empty
        originalListener.getUseForEntities().clear();
    }

    @Nullable
    @Override
    protected String getEventPayload() {
        return messages.getMessage("LocalHistory.applyObject", "entity listener", editedListener.getFqn());
    }

    @Override
    public void reload() {
        if (originalListener != null)
            eventBus.post(new ListenerOpenEvent(originalListener));
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Only a listener never saved counts as having unsaved changes here; edits to an existing
        // one do not.
        return isNew;
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        if (accordion != null) {
            // A null accordion only skips selecting the tab; the listener is still shown in the
            // navigator.
            accordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.showEntityListener(originalListener);
    }

    @Override
    public void handleNewItemShortcut() {
        // The shortcut opens the entity selector only while the properties tab is active.
        if (activeTab == propertiesForm) {
            propertiesForm.openEntitySelector();
        }
    }

    @Override
    public SearchItem getSearchItem() {
        // A new listener not yet added to the project yields null, so it has no search entry until
        // its first save.
        if (project.getEntityListeners().contains(originalListener)) {
            return new SearchItem(originalListener.getClassName(), originalListener.getFqn(),
                    SearchItem.Type.ENTITY_LISTENER);
        }
        return null;
    }
}
