/*
 * Edits one entity listener through two tabs, properties and source, that both work on a draft
 * copy, while the original object stays untouched until a save. load() prepares the draft and
 * hands it to the active tab. A tab switch first validates the draft through canSave, then moves
 * it to the other editor, or puts the old tab back if validation fails. Saving may ask to confirm
 * a rename and refuses to overwrite an existing class file. It then copies the draft into the
 * original, adds a new listener to the model and publishes events on eventBus. Closing compares
 * draft and original and offers save, discard, diff or cancel, and file and model change events
 * are passed to tasks run through app.accessSynchronously.
 */
package com.telsaria.studio.ui.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.model.EntityListenerFactory;
import com.telsaria.studio.backend.model.EntityListenerHolder;
import com.telsaria.studio.backend.model.EntityListenerUtils;
import com.telsaria.studio.backend.page.PageContext;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.EntitySnapshot;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ListenerAddedEvent;
import com.telsaria.studio.common.event.ListenerSaveEvent;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.event.OpenEntityListenerEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.EntityPageOwner;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.ChangeCheck;
import com.telsaria.studio.ui.common.ConfigDiff;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.listener.properties.EntityListenerPropertiesPanel;
import com.telsaria.studio.ui.entitylisteners.EntityListenersSourcePanel;
import com.telsaria.studio.ui.rest.MiddlewareNavigatorContent;
import com.vaadin.data.Validator;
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

public class EntityListenerDesignPage extends AbstractPage implements EditablePage, EntityPageOwner, AccordionItem, ChangeTracker {
    /**
     * Object that lives in the model; it receives the draft's values only in save2, and the
     * uniqueness checks compare against it by identity so the listener never clashes with itself.
     */
    private EntityListener original;
    /**
     * Working copy that both tabs edit; it is null until load() runs, which canSave, applyChanges,
     * getIdeTarget and disableUseForEntities all assume has happened.
     */
    private EntityListener draft;
    /**
     * Rebuilt from the draft in load() and after each save, and refreshed in switchTo before the
     * editor changes.
     */
    private EntitySnapshot draftHelper;
    private Project model;
    private EntityListenerPropertiesPanel propertiesTab;
    private EntityListenersSourcePanel sourceTab;
    /**
     * Only this editor holds the draft and validates it in canSave; it starts as the properties
     * tab.
     */
    private ListenerEditor currentTab;
    /**
     * True until the first successful save2, which adds the listener to the model and clears the
     * flag.
     */
    private boolean isNew;
    private TabSheet tabSheet;
    /**
     * Raised only while switchTo reselects the previous tab after a failed validation.
     */
    boolean ignoreTabChange;
    private Logger log = LoggerFactory.getLogger(getClass());
    private boolean disableEntities = false;


    public EntityListenerDesignPage(App app, PageNavigator pageNavigator, Messages messages, PageContext pageContext, Project model,
                                    EntityListenerPropertiesPanel propertiesTab, EntityListenersSourcePanel sourceTab) {
        super(app, pageNavigator, messages, pageContext);
        this.model = model;
        this.propertiesTab = propertiesTab;
        this.sourceTab = sourceTab;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesTab, messages.getMessage("EntityListenerDesignPage.properties"), null);
        tabSheet.addTab(sourceTab, messages.getMessage("EntityListenerDesignPage.source"), null);
        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1f);

        // Matches the tab the TabSheet shows first, since the properties tab was added first.
        currentTab = propertiesTab;

        tabSheet.addSelectedTabChangeListener(new EntityListenerTabChangeListener(this));


    }

    @Override
    public void onShow() {
        publishActiveTab();
    }

    /**
     * Maps the selected tab to "properties" or "source" and sends null when neither is selected;
     * the page id is always "listener_page".
     */
    private void publishActiveTab() {
        String activeTab = null;
        if (tabSheet.getSelectedTab() == propertiesTab)
            activeTab = "properties";
        else if (tabSheet.getSelectedTab() == sourceTab)
            activeTab = "source";
        eventBus.publish(new ActivePageEvent(this, "listener_page", activeTab, null));
    }

    public void load(EntityListener entityListener, boolean isNew) {
        original = entityListener;
        this.isNew = isNew;

        // Writing the model-derived useForEntities onto the original before copying means draft
        // and original start with the same value, so isUnchanged and applyChanges report no
        // difference right after loading.
        entityListener.setUseForEntities(EntityListenerUtils.getUseForEntities(model, entityListener));
        draft = new EntityListener().copyFrom(entityListener);

        draftHelper = new EntitySnapshot(draft);

        // Only the current tab gets the draft here; the other tab receives it in switchTo.
        currentTab.loadListener(draft, isNew);
        currentTab.refresh();
    }

    public EntityListener getOriginal() {
        return original;
    }

    /**
     * The order matters: the outgoing tab must pass validation, the snapshot is refreshed, the
     * outgoing editor is reset, and only then does the incoming editor load the same draft.
     */
    private void switchTo(ListenerEditor editor) {
        if (canSave()) {
            draftHelper.refresh();
            currentTab.reset();

            currentTab = editor;
            currentTab.loadListener(draft, isNew);
            currentTab.refresh();

            publishActiveTab();
        }
        else {
            // A failed validation leaves currentTab unchanged, so the tab sheet is forced back to
            // it.
            ignoreTabChange = true;
            try {
                tabSheet.setSelectedTab(currentTab);
            }
            finally {
                ignoreTabChange = false;
            }
        }
    }

    /**
     * The tab's own validation runs first, then FQN uniqueness, then bean name uniqueness. Any
     * InvalidValueException, including one thrown by validateListener, is shown as a tray
     * notification and turns into false.
     */
    @Override
    public boolean canSave() {
        try {
            if (!currentTab.validateListener(draft))
                return false;

            if (!hasUniqueFqn()) {
                throw new Validator.InvalidValueException(messages.formatMessage("EntityListenerDesignPage.fqnExists", draft.getFqn()));
            }

            if (!hasUniqueBeanName()) {
                throw new Validator.InvalidValueException(messages.formatMessage("EntityListenerDesignPage.beanNameExists", draft.getBeanName()));
            }

            return true;
        }
        catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void save(boolean closing) {
        // Only an existing listener whose class or package name differs from the original needs
        // confirmation; the callback keeps the closing flag and receives the page.
        if ((!isNew) && (!draft.getClassName().equals(original.getClassName()) ||
                !draft.getPackageName().equals(original.getPackageName()))) {
            app.showConfirmDialog(
                    messages.getMessage("EntityListenerDesignPage.listenerNameChanged"),
                    new EntityListenerRenameCallback(this, closing)
            );
        } else {
            save2(closing);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * A blank bean name counts as unique. Otherwise it must differ from every other entity
     * listener, skipping the original by identity, and from every transaction listener. For
     * example, "auditListener" used by a transaction listener returns false, and canSave reports
     * beanNameExists.
     */
    private boolean hasUniqueBeanName() {
        if (StringUtils.isBlank(draft.getBeanName()))
            return true;

        for (EntityListener _listener : model.getEntityListeners()) {
            if (_listener != original && draft.getBeanName().equals(_listener.getBeanName()))
                return false;
        }

        for (TransactionListener transactionListener : model.getTransactionListeners()) {
            if (draft.getBeanName().equals(transactionListener.getBeanName()))
                return false;
        }

        return true;
    }

    /**
     * ObjectUtils.equals is null-safe, so a null draft FQN clashes with any other listener whose
     * FQN is also null; unlike the bean name check, blank values get no exemption.
     */
    private boolean hasUniqueFqn() {
        for (EntityListener _listener : model.getEntityListeners()) {
            if (_listener != original && ObjectUtils.equals(_listener.getFqn(), draft.getFqn()))
                return false;
        }

        for (TransactionListener transactionListener : model.getTransactionListeners()) {
            if (ObjectUtils.equals(transactionListener.getFqn(), draft.getFqn()))
                return false;
        }

        return true;
    }


    final void save2(boolean closing) {
        // The file reference is derived from package and class name plus the language extension,
        // so a rename changes the reference before the existence check.
        ClassFileName classFileName = ClassFileName.of(draft.getPackageName(), draft.getClassName());
        draft.setReference(classFileName.toFileName(draft.getLanguage().getExt()));

        // Created while original still holds its values from before the save.
        ListenerSaveEvent saveHelper =
                new ListenerSaveEvent(original, this, isNew);

        //проверка не существует ли файла класса с таким именем
        Path newRef = draft.getModule().resolve(draft.getReference());
        // An existing listener that was not renamed already owns its file, so only new or renamed
        // listeners are checked; on a clash the method returns before anything is copied or
        // published.
        if ((isNew || isRenamed()) && Files.exists(newRef)) {
            app.showTrayNotificationWithDescription(
                    "Validation error",
                    String.format(messages.getMessage("fileAlreadyExist"), newRef));
            return;
        }

        original.copyFrom(draft);

        saveHelper.update();

        if (isNew) {
            // The event is built before the listener is added to the list and published after it.
            ModelChangedEvent2 e = new ModelChangedEvent2(model, this);
            // add new listener to model
            model.getEntityListeners().add(original);
            e.publishTo(eventBus);

            propertiesTab.onListenerAdded();

            eventBus.publish(new ListenerAddedEvent(original));
        }

        // Called again after a new listener has been added to the model; the event is published
        // for a new listener or when hasChanges reports a difference.
        saveHelper.update();

        if (isNew || saveHelper.hasChanges())
            eventBus.publish(saveHelper);

        // The snapshot now reflects the saved draft, and clearing isNew sends later saves through
        // the rename confirmation and limits the file check to renames.
        draftHelper = new EntitySnapshot(draft);

        isNew = false;

        if (closing)
            pageNavigator.closePage(true);
        else
            showSaved();
    }

    /**
     * Null-safe form of the name comparison in save().
     */
    private boolean isRenamed() {
        return !Objects.equals(original.getPackageName(), draft.getPackageName())
                || !Objects.equals(original.getClassName(), draft.getClassName());
    }

    @Subscribe
    public void onResourceChanged(FileChangedEvent e) {
        // Events that arrive before load() are ignored.
        if (original == null)
            return;

        // The changed path is matched by its suffix against the original's reference.
        if (e.getPath().endsWith(original.getReference())) {
            app.accessSynchronously(new EntityListenerFileChangeTask(this));
        }
    }

    @Subscribe
    public void onModelChanged(ModelChangedEvent2 e) {
        Object target = e.getTarget();
        // Reacts only when the change targets a listener holder or factory and includes the
        // "entityListeners" property.
        if ((target instanceof EntityListenerHolder || target instanceof EntityListenerFactory)
                && e.getChangedProperties().includes("entityListeners")) {
            app.accessSynchronously(new EntityListenerModelChangeTask(this));
        }
    }

    @Override
    protected void applyChanges() {
        // For a new listener the old side is an empty reference with null source and null
        // useForEntities, so the whole draft shows up as added.
        SourceDiff sourceDiff = new SourceDiff(isNew ? "" : original.getReference(),
                draft.getReference(),
                isNew ? null : original.getSource(),
                draft.getSource(),
                null);

        ConfigDiff configDiff = new ConfigDiff(messages.getMessage("EntityListenerDesignPage.useForEntities"),
                isNew ? null : original.getUseForEntities(),
                draft.getUseForEntities());

        ChangeCheck changeCheck = new ChangeCheck(sourceDiff, Collections.singletonList(configDiff));

        if (changeCheck.hasChanges())
            app.showChanges(changeCheck);
        else
            showNoChanges();
    }

    @Override
    public boolean isUnchanged() {
        // Only the source text and the useForEntities value are compared; other draft fields do
        // not count as changes here.
        return isSameText(original.getSource(), draft.getSource())
                && Objects.equals(original.getUseForEntities(), draft.getUseForEntities());
    }

    @Override
    public String getPageCaption() {
        return messages.getMessage("EntityListenerDesignPage.closeTitle");
    }

    @Override
    public boolean canClose() {
        // Dev mode and a model that does not ask before closing both close at once, the latter
        // after a nothing-saved notice.
        if (app.isDevMode()) return true;

        if (!isAskBeforeClosing(model)) {
            showNothingSaved();
            return true;
        }

        boolean modified = false;
        try {
            // A valid draft that is unchanged closes at once; a valid, changed draft sets
            // modified. An exception during these checks is logged and the page closes anyway.
            if (canSave()) {
                if (isUnchanged())
                    return true;
                modified = true;
            }
        }
        catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        // The four labels are passed in the same order as the actions map built by
        // createDialogOptions.
        if (modified) {
            Map<String, Runnable> dialogActions = createDialogOptions();
            String[] options = new String[]{messages.getMessage(MessageKeys.SAVE), messages.getMessage(MessageKeys.DISCARD),
                    messages.getMessage("showDiff"), messages.getMessage(MessageKeys.CANCEL)};
            app.showOptionsDialogWithFlags(messages.getMessage("EntityListenerDesignPage.closeTitle"),
                    messages.getMessage("EntityListenerDesignPage.modified"), options, dialogActions,
                    new EntityListenerCloseCallback(this, dialogActions));
        }
        else {
            // This branch means validation failed, so only discard or cancel are offered.
            String[] options = new String[]{messages.getMessage("EntityListenerDesignPage.closeDiscard"),
                    messages.getMessage(MessageKeys.CANCEL)};
            app.showOptionsDialog(messages.getMessage("EntityListenerDesignPage.closeTitle"),
                    messages.getMessage("EntityListenerDesignPage.errorOnCommit"), options,
                    new EntityListenerErrorCloseCallback(this));
        }

        // While a dialog is shown the page stays open, and the dialog callback decides what
        // happens next.
        return false;
    }

    @Override
    public String getPageType() {
        return "listener";
    }

    @Nullable
    @Override
    protected ConfigWatcher getIdeTarget() {
        // Points at the same file path that save2 checks for existence.
        return new ConfigWatcher(this, draft.getModule().resolve(draft.getReference()));
    }

    public void disableUseForEntities(boolean disableEntities) {
        // The stored flag is not read anywhere else on this page.
        this.disableEntities = disableEntities;
        // Clears the draft's set, so the original stays as loaded until the draft is saved.
        draft.getUseForEntities().clear();
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        return messages.formatMessage("LocalHistory.applyObject", "entity listener", draft.getFqn());
    }

    @Override
    public void publishOpen() {
        if (original != null)
            eventBus.publish(new OpenEntityListenerEvent(original));
    }

    @Override
    public boolean isNewItem() {
        return isNew;
    }

    @Override
    public void showIn(@Nullable Accordion accordion) {
        MiddlewareNavigatorContent navigator = app.getBean(MiddlewareNavigatorContent.class);
        // The navigator tab is selected only when an accordion is given, but the original is
        // always shown in the navigator.
        if (accordion != null) {
            accordion.setSelectedTab(navigator);
        }
        navigator.showEntityListener(original);
    }

    @Override
    public void handleNewItemShortcut() {
        // The shortcut only does something while the properties tab is the current editor.
        if (currentTab == propertiesTab)
            propertiesTab.addNewItem();
    }


    @Override
    public SearchResult getNavigationItem() {
        // Returns null while the original is not in the model list, for example a new listener
        // before its first save.
        if (model.getEntityListeners().contains(original)) {
            return new SearchResult(original.getClassName(), original.getFqn(), ObjectType.ENTITY_LISTENER);
        }
        return null;
    }

}
