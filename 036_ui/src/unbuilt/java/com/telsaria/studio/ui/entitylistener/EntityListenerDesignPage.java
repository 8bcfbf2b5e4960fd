/*
 * Edits one entity listener in a tab sheet with a properties panel and a source panel. At any time
 * only the selected panel, currentPage, is loaded with the working copy newListener. setListener
 * must run first: it resolves use-for-entities on the given listener, copies it into newListener
 * and loads the current panel. Switching tabs, saving and closing all go through canSave, which
 * writes the panel back into newListener and checks that no other entity or transaction listener
 * already uses its FQN or bean name. doSave then copies newListener into originalListener and
 * posts a ListenerChangeEvent; when existing is true it also adds the listener to the project.
 */
package com.telsaria.studio.ui.entitylistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.listener.EntityListenerModel;
import com.telsaria.studio.backend.listener.ListenerModel;
import com.telsaria.studio.backend.listener.ListenerUsageResolver;
import com.telsaria.studio.backend.storage.ItemStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.event.ActiveViewEvent;
import com.telsaria.studio.common.event.AppLockHolder;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ListenerChangeEvent;
import com.telsaria.studio.common.event.ListenerDiscardEvent;
import com.telsaria.studio.common.event.OpenEntityListenerEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionTab;
import com.telsaria.studio.ui.DesignPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.ConfigChange;
import com.telsaria.studio.ui.common.PropertyValidator;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.listener.prop.EntityListenerPropertiesPanel;
import com.telsaria.studio.ui.entitylistener.source.EntityListenerSourcePanel;
import com.telsaria.studio.ui.servicedesign.MiddlewareNavigatorContent;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Accordion;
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

/**
 * Editor for one entity listener. Edits go to the copy newListener, and originalListener only takes them
 * on save.
 */
public class EntityListenerDesignPage extends AbstractPage implements DesignPage, AccordionTab {

    /**
     * Working copy that the panels read and write. setListener builds it from originalListener,
     * and the ChangeTracker watches it.
     */
    private EntityListener newListener;

    /**
     * The listener given to setListener. The uniqueness checks skip it by identity, and doSave
     * copies newListener's values into it.
     */
    private EntityListener originalListener;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Tracks changes to newListener. setListener creates it, a successful tab switch resets it,
     * and each save replaces it.
     */
    private ChangeTracker listenerEditor;

    private Project project;

    private EntityListenerPropertiesPanel propertiesPage;

    private EntityListenerSourcePanel sourcePage;

    /**
     * Panel whose fields currently hold newListener. It starts as propertiesPage and changes only
     * in switchPage, after canSave succeeds.
     */
    private ListenerPage currentPage;

    private TabSheet tabSheet;

    /**
     * Set while switchPage puts the old tab back, so the tab listener ignores the change event
     * that this reselection raises instead of calling switchPage again.
     */
    boolean switchingPage;

    /**
     * Passed to the panels' load and to ListenerChangeEvent. While it is true, doSave adds the
     * listener to the project and onInit treats the original side of the diff as empty. doSave
     * sets it to false after a save.
     */
    private boolean existing;

    /**
     * Set through setDiscardChanges. When true, a save that closes the page also posts a
     * ListenerDiscardEvent.
     */
    private boolean discardChanges = false;

    /**
     * The caller supplies both panels. The properties tab is added first, so it is the tab
     * selected at start and matches the initial currentPage.
     */
    public EntityListenerDesignPage(App app, AppNavigator appNavigator, Messages messages, ItemStore itemStore,
                                    Project project, EntityListenerPropertiesPanel propertiesPage,
                                    EntityListenerSourcePanel sourcePage) {
        super(app, appNavigator, messages, itemStore);
        this.project = project;
        this.propertiesPage = propertiesPage;
        this.sourcePage = sourcePage;

        addHeaderButton(createOkButton());
        addHeaderButton(createApplyButton());
        addHeaderButton(createDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesPage, messages.getMessage("EntityListenerDesignPage.properties"), null);
        tabSheet.addTab(sourcePage, messages.getMessage("EntityListenerDesignPage.source"), null);

        contentLayout.addComponent(tabSheet);
        // A ratio of 1 gives the tab sheet all the space left in contentLayout.
        contentLayout.setExpandRatio(tabSheet, 1);

        currentPage = propertiesPage;

        // A tab change made by the user runs switchPage with the newly selected panel, and
        // switchPage may select the old tab again if the current panel fails canSave.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                if (!switchingPage) {
                    switchPage(event.getTabSheet().getSelectedTab() == propertiesPage ? propertiesPage : sourcePage);
                }
            }
        });
    }

    @Override
    public void onActivate() {
        fireSelectedPage();
    }

    /**
     * Posts an ActiveViewEvent that names the selected tab "properties" or "source". The name
     * stays null if neither panel is selected.
     */
    private void fireSelectedPage() {
        String pageName = null;
        if (tabSheet.getSelectedTab() == propertiesPage) {
            pageName = "properties";
        } else if (tabSheet.getSelectedTab() == sourcePage) {
            pageName = "source";
        }
        eventBus.post(new ActiveViewEvent(this, "listener_page", pageName, null));
    }

    /**
     * Must run before saving, diffing or closing, since those read newListener and originalListener.
     */
    public void setListener(EntityListener listener, boolean existing) {
        this.originalListener = listener;
        this.existing = existing;

        // Use-for-entities is resolved onto the original before it is copied, so both objects
        // start with the same value for the comparisons in hasUnsavedChanges and onInit.
        listener.setUseForEntities(ListenerUsageResolver.resolveUseForEntities(project, listener));

        newListener = new EntityListener().copyFrom(listener);
        // The tracker watches the copy, not originalListener.
        listenerEditor = new ChangeTracker(newListener);

        // Only the current panel is loaded here; the other panel receives newListener when
        // switchPage selects it.
        currentPage.load(newListener, existing);
        currentPage.focusFirstField();
    }

    public EntityListener getListener() {
        return originalListener;
    }

    /**
     * Moves to the other panel only if canSave succeeds. For example, if the entered FQN equals
     * another listener's FQN, an error is shown and the previous tab is selected again.
     */
    private void switchPage(ListenerPage page) {
        if (canSave()) {
            listenerEditor.reset();

            // The old panel is cleared before the new one loads from the same newListener, so only
            // one panel holds the listener's values at a time.
            this.currentPage.clear();
            this.currentPage = page;
            this.currentPage.load(newListener, existing);

            this.currentPage.focusFirstField();
            fireSelectedPage();
        } else {
            // The try/finally clears the flag even if the selection throws; a flag left set would
            // make the tab listener ignore every later tab change.
            switchingPage = true;
            try {
                tabSheet.setSelectedTab(this.currentPage);
            } finally {
                switchingPage = false;
            }
        }
    }

    /**
     * Returns false when the panel's save rejects its input or when the FQN or bean name collides.
     * Both collisions are thrown as InvalidValueException so the single catch below shows them as
     * a validation message. newListener has already taken the panel's values even when this
     * returns false.
     */
    @Override
    public boolean canSave() {
        try {
            if (!currentPage.save(newListener)) {
                return false;
            }

            if (!isFqnUnique()) {
                throw new InvalidValueException(messages.getMessage("EntityListenerDesignPage.fqnExists",
                        new Object[]{newListener.getFqn()}));
            }

            if (!isBeanNameUnique()) {
                throw new InvalidValueException(messages.getMessage("EntityListenerDesignPage.beanNameExists",
                        new Object[]{newListener.getBeanName()}));
            }
            return true;
        } catch (InvalidValueException e) {
            app.showMessage("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * When existing is false and the class or package name differs from the original, the user
     * must confirm the rename through RenameConfirmListener. Otherwise doSave runs at once with
     * the same close flag.
     */
    @Override
    protected void finishSave(boolean close) {
        if (!existing && (!newListener.getClassName().equals(originalListener.getClassName())
                || !newListener.getPackageName().equals(originalListener.getPackageName()))) {
            app.showConfirm(messages.getMessage("EntityListenerDesignPage.listenerNameChanged"),
                    new RenameConfirmListener(this, close));
        } else {
            doSave(close);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * A blank bean name always counts as unique. Entity listeners are scanned with
     * originalListener skipped by identity, so the edited listener never clashes with its own
     * previous name; every transaction listener is checked. The comparison is case-sensitive.
     */
    private boolean isBeanNameUnique() {
        if (StringUtils.isBlank(newListener.getBeanName())) {
            return true;
        }

        for (EntityListener listener : project.getEntityListeners()) {
            if (listener == originalListener) {
                continue;
            }
            if (newListener.getBeanName().equals(listener.getBeanName())) {
                return false;
            }
        }

        for (TransactionListener listener : project.getTransactionListeners()) {
            if (newListener.getBeanName().equals(listener.getBeanName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same scan as isBeanNameUnique, but with null-safe ObjectUtils.equals and no blank
     * shortcut, so a null FQN clashes with any other listener whose FQN is also null.
     */
    private boolean isFqnUnique() {
        for (EntityListener listener : project.getEntityListeners()) {
            if (listener == originalListener) {
                continue;
            }
            if (ObjectUtils.equals(listener.getFqn(), newListener.getFqn())) {
                return false;
            }
        }

        for (TransactionListener listener : project.getTransactionListeners()) {
            if (ObjectUtils.equals(listener.getFqn(), newListener.getFqn())) {
                return false;
            }
        }
        return true;
    }

    void doSave(boolean close) {
        // The reference is rebuilt on every save from the package, the class and the language
        // extension, so it follows edits to any of them.
        ClassName name = ClassName.of(newListener.getPackageName(), newListener.getClassName());
        newListener.setReference(name.withExtension(newListener.getLanguage().getExt()));

        // Built before originalListener takes the edited values below.
        ListenerChangeEvent changeEvent = new ListenerChangeEvent(originalListener, this, existing);
        // When existing is true or the package or class changed, a file already at the target path
        // stops the save with a message, before originalListener, the project or the event bus are
        // touched.
        Path path = newListener.getModule().resolve(newListener.getReference());
        if (existing || isLocationChanged()) {
            if (Files.exists(path)) {
                app.showMessage("Validation error", String.format(messages.getMessage("fileAlreadyExist"), path));
                return;
            }

        }
        // From here on, originalListener holds the edited values; changeEvent was built earlier on
        // this same object.
        originalListener.copyFrom(newListener);
        changeEvent.process();

        // Only when existing is true is the listener added to the project's entity listener list.
        // An AppLockHolder for this page is registered with the event bus after the add, and the
        // language field is disabled.
        if (existing) {
            AppLockHolder lockHolder = new AppLockHolder(project, this);
            project.getEntityListeners().add(originalListener);
            lockHolder.register(eventBus);

            propertiesPage.disableLanguageField();
        }

        changeEvent.process();

        // The event is posted when existing was true or when process reported a change.
        if (existing || changeEvent.isChanged()) {
            eventBus.post(changeEvent);
        }

        // A new tracker on newListener starts tracking from the saved state.
        listenerEditor = new ChangeTracker(newListener);

        // Cleared so that later saves skip adding the listener to the project and onInit compares
        // against originalListener.
        existing = false;

        if (close) {
            appNavigator.close(true);
            // The discard event is posted only after the navigator has closed the page.
            if (discardChanges) {
                eventBus.post(new ListenerDiscardEvent(originalListener));
            }
        } else {
            showWarningAndLog();
        }
    }

    /**
     * Null-safe check of whether the package or the class name differs between the original and
     * the working copy.
     */
    private boolean isLocationChanged() {
        return !Objects.equals(originalListener.getPackageName(), newListener.getPackageName())
                || !Objects.equals(originalListener.getClassName(), newListener.getClassName());
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent fileChangedEvent) {
        // Events that arrive before setListener are ignored.
        if (originalListener == null) {
            return;
        }

        // Only a change to a path that ends with the listener's reference triggers
        // FileChangedRunnable, which runs through app.accessSynchronously.
        if (fileChangedEvent.getPath().endsWith(originalListener.getReference())) {
            app.accessSynchronously(new FileChangedRunnable(this));
        }
    }

    @Subscribe
    public void onProjectChanged(AppLockHolder lockHolder) {
        Object source = lockHolder.getSource();
        // Reacts only when the source is a listener model and the recorded changes include the
        // entityListeners key; every other AppLockHolder is ignored.
        if ((source instanceof EntityListenerModel || source instanceof ListenerModel)
                && lockHolder.getChanges().hasChange("entityListeners")) {
            app.accessSynchronously(new ProjectChangedRunnable(this));
        }
    }

    /**
     * Builds a diff of the reference, the source and use-for-entities between originalListener and
     * newListener. It shows the diff if PropertyValidator finds differences, otherwise a
     * no-changes notice. While existing is true the original side is given as an empty reference,
     * a null source and null use-for-entities.
     */
    @Override
    protected void onInit() {
        SourceDiff sourceDiff = new SourceDiff(
                existing ? "" : originalListener.getReference(), newListener.getReference(),
                existing ? null : originalListener.getSource(), newListener.getSource(), null);
        ConfigChange configChange = new ConfigChange(messages.getMessage("EntityListenerDesignPage.useForEntities"),
                existing ? null : originalListener.getUseForEntities(), newListener.getUseForEntities());
        PropertyValidator propertyValidator = new PropertyValidator(sourceDiff, Collections.singletonList(configChange));
        if (propertyValidator.hasDifferences()) {
            app.showDiff(propertyValidator);
        } else {
            showNoChanges();
        }
    }

    /**
     * Returns true when isSameText finds the sources equal and use-for-entities are equal.
     * canClose takes true as leave to close without asking.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return isSameText(originalListener.getSource(), newListener.getSource())
                && Objects.equals(originalListener.getUseForEntities(), newListener.getUseForEntities());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("EntityListenerDesignPage.closeTitle");
    }

    /**
     * Closes at once during app shutdown or when shouldAskBeforeClosing says no. Otherwise canSave
     * runs first. If it fails, a close-and-discard or cancel dialog appears. If it passes and
     * hasUnsavedChanges is true, the page closes; if not, a save, discard, diff or cancel dialog
     * handled by DiffDialogListener appears. Whenever a dialog is shown, the method returns false
     * and the dialog's listener acts later.
     */
    @Override
    public boolean canClose() {
        if (app.isShutdown()) {
            return true;
        }

        if (!shouldAskBeforeClosing(project)) {
            showNoSaved();
            return true;
        }
        boolean hasChangesAndCanSave = false;
        try {
            if (canSave()) {
                if (hasUnsavedChanges()) {
                    return true;
                } else {
                    hasChangesAndCanSave = true;
                }
            }
        } catch (Exception e) {
            // Any exception from validation or comparison is logged, and the page is allowed to
            // close instead of staying open.
            log.error("Error closing page", e);
            return true;
        }

        if (hasChangesAndCanSave) {
            // The same do-not-show map goes to both the dialog and DiffDialogListener.
            Map doNotShow = getDoNotShowOptions();
            app.showDialog(messages.getMessage("EntityListenerDesignPage.closeTitle"),
                    messages.getMessage("EntityListenerDesignPage.modified"),
                    new String[]{messages.getMessage(MessageKeys.SAVE), messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage("showDiff"), messages.getMessage(MessageKeys.CANCEL)},
                    doNotShow,
                    new DiffDialogListener(this, doNotShow));
        } else {
            app.showDialog(messages.getMessage("EntityListenerDesignPage.closeTitle"),
                    messages.getMessage("EntityListenerDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("EntityListenerDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    new ErrorCloseListener(this));
        }
        return false;
    }

    @Override
    public String getPageType() {
        return "listener";
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        // Resolves the working copy's reference against its module; this is the same path that
        // doSave checks for an existing file.
        return newListener.getModule().resolve(newListener.getReference());
    }

    public void setDiscardChanges(boolean discardChanges) {
        this.discardChanges = discardChanges;
        // Besides setting the flag, this calls clear() on originalListener's use-for-entities
        // collection, which hasUnsavedChanges and onInit compare against. setListener must have
        // run first.
        originalListener.getUseForEntities().clear();
    }

    @Nullable
    @Override
    protected String getHelpTopic() {
        // Fills the LocalHistory.applyObject message with the fixed text "entity listener" and the
        // working copy's FQN.
        return messages.getMessage("LocalHistory.applyObject", new Object[]{"entity listener", newListener.getFqn()});
    }

    @Override
    public void openInEditor() {
        // Does nothing before setListener.
        if (originalListener != null) {
            eventBus.post(new OpenEntityListenerEvent(originalListener));
        }
    }

    @Override
    public boolean isExisting() {
        return existing;
    }

    @Override
    public void selectInAccordion(@Nullable Accordion accordion) {
        // The navigator content is fetched and told to show the listener even when accordion is
        // null; only the tab selection is skipped.
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.showEntityListenerEditor(originalListener);
    }
}
