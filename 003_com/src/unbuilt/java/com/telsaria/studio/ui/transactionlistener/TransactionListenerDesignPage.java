/*
 * Edits one transaction listener in a page with two tabs, a properties form and a source editor.
 * Both tabs are bound to the same draft object, while original stays the instance the project
 * holds. A tab switch and the close check each run canSave, which pushes the active tab's edits
 * into draft and rejects an fqn or bean name that is already taken. save calls original.a(draft),
 * adds a new listener to the project, and posts change events on the event bus. The @Subscribe
 * handlers react to outside changes to the file or the model.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerFactory;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerSourceAnalyzer;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ListenerAddedEvent;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.BeanChangedEvent;
import com.telsaria.studio.common.events.ReloadRequestEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.service.MiddlewareNavigatorContent;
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

public class TransactionListenerDesignPage extends AbstractPage implements AccordionAware, SearchItemProvider, ExternalChangeAware {

    /**
     * Working object that both tabs read and write. loadListener creates it as a new instance, and
     * only draft is handed to the tabs.
     */
    private TransactionListener draft;
    /**
     * The listener the project holds. The uniqueness checks skip it by identity, and save adds it
     * to the project list when it is new.
     */
    private TransactionListener original;
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Replaced by a fresh ChangeSet over draft on each load and after each successful save.
     */
    private ChangeSet snapshot;
    private Project model;
    private TransactionListenerPropertiesPanel propertiesPage;
    private TransactionListenerSourcePanel sourcePage;
    private TransactionListenerPage activePage;
    private TabSheet tabSheet;
    /**
     * True only while switchPage puts the old tab back, so the tab-change listener does not call
     * switchPage again.
     */
    private boolean switchingPage;
    /**
     * True until the first successful save. hasUnsavedChanges returns it, and the language field
     * stays enabled while it is set.
     */
    private boolean isNew;
    private boolean suppressEvents = false;

    /**
     * Adds the OK, Apply and Diff buttons before the close button, in that order, then puts the
     * properties tab first and the source tab second.
     */
    public TransactionListenerDesignPage(App app, PageNavigator pageNavigator, Messages messages,
                                         EditorSettings editorSettings, Project model,
                                            TransactionListenerPropertiesPanel propertiesPage,
                                            TransactionListenerSourcePanel sourcePage) {
        super(app, pageNavigator, messages, editorSettings);
        this.model = model;
        this.propertiesPage = propertiesPage;
        this.sourcePage = sourcePage;
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());
        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesPage, messages.a("TransactionListenerDesignPage.properties"), null);
        tabSheet.addTab(sourcePage, messages.a("TransactionListenerDesignPage.source"), null);
        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1);
        // The properties tab is selected first, so activePage must start as the same panel.
        activePage = propertiesPage;
        // Each tab change the user makes goes through switchPage, which undoes it when the current
        // tab does not validate.
        tabSheet.addSelectedTabChangeListener(event -> {
            if (!switchingPage) {
                switchPage((TransactionListenerPage) event.getTabSheet().getSelectedTab());
            }
        });
    }

    @Override
    public void onShow() {
        fireTabEvent();
    }

    /**
     * Reports "properties" or "source" for the selected tab, or null when it is neither.
     */
    private void fireTabEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPage)
            tab = "properties";
        else if (tabSheet.getSelectedTab() == sourcePage)
            tab = "source";
        eventBus.c(
                new PageSelectedEvent(this, "transaction_listener_page", tab, null)
        );
    }

    /**
     * Must run before saving, closing, diffing or locating the page, because those read draft or
     * original. Only the active tab is bound here; the other tab is bound when it is switched to.
     */
    public void loadListener(TransactionListener TransactionListener, boolean isNew) {
        this.original = TransactionListener;
        this.isNew = isNew;
        draft = new TransactionListener().a(TransactionListener);
        snapshot = new ChangeSet(draft);
        activePage.bindListener(draft, isNew);
        activePage.focusField();
    }

    public TransactionListener getOriginal() {
        return original;
    }

    /**
     * Example: with a parse error in the source tab, clicking Properties makes canSave return
     * false, so the source tab is selected again and stays active.
     */
    private void switchPage(TransactionListenerPage page) {
        // canSave pushes the leaving tab's edits into draft first, so the next tab binds to the
        // updated draft.
        if (canSave()) {
            snapshot.a();
            activePage.refresh();
            activePage = page;
            activePage.bindListener(draft, isNew);
            activePage.focusField();
            fireTabEvent();
        } else {
            // the current tab holds invalid data, so stay on it
            switchingPage = true;
            // The finally block clears the guard even if reselecting throws, so later tab changes
            // are not ignored.
            try {
                tabSheet.setSelectedTab(activePage);
            } finally {
                switchingPage = false;
            }
        }
    }

    /**
     * Returns false when the active tab rejects its edits (that tab reports why) or when another
     * listener already uses the fqn or bean name. The last two cases are raised as
     * InvalidValueException and reported here.
     */
    @Override
    public boolean canSave() {
        try {
            if (!activePage.applyChanges(draft))
                return false;
            if (!isFqnUnique())
                throw new Validator.InvalidValueException(
                        messages.a("TransactionListenerDesignPage.fqnExists", new Object[]{draft.getFqn()}));
            if (!isBeanNameUnique())
                throw new Validator.InvalidValueException(
                        messages.a("TransactionListenerDesignPage.beanNameExists", new Object[]{draft.getBeanName()}));
            return true;
        } catch (Validator.InvalidValueException e1) {
            app.b("Validation error", e1.getMessage());
            return false;
        }
    }

    /**
     * An existing listener whose class or package name changed needs confirmation first, after
     * which SaveOnCloseListener calls save. A new or unrenamed listener is saved at once.
     */
    @Override
    protected void afterSave(final boolean close) {
        if (!isNew && (!draft.getClassName().equals(original.getClassName())
                || !draft.getPackageName().equals(original.getPackageName()))) {
            app.a(messages.a("TransactionListenerDesignPage.listenerNameChanged"),
                    new SaveOnCloseListener(this, close));
        } else {
            save(close);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * A blank bean name passes. Otherwise the name must differ from the bean name of every other
     * transaction listener and of every entity listener.
     */
    private boolean isBeanNameUnique() {
        if (StringUtils.isBlank(draft.getBeanName()))
            return true;
        for (TransactionListener TransactionListener : model.getTransactionListeners()) {
            // Identity check, so the listener being edited does not clash with itself.
            if (TransactionListener == original)
                continue;
            if (draft.getBeanName().equals(TransactionListener.getBeanName()))
                return false;
        }
        for (EntityListener entityListener : model.getEntityListeners()) {
            if (draft.getBeanName().equals(entityListener.getBeanName()))
                return false;
        }
        return true;
    }

    /**
     * Runs the same scan for the fqn, compared null-safely, so two null fqns count as a clash.
     */
    private boolean isFqnUnique() {
        for (TransactionListener TransactionListener : model.getTransactionListeners()) {
            if (TransactionListener == original)
                continue;
            if (ObjectUtils.equals(TransactionListener.getFqn(), draft.getFqn()))
                return false;
        }
        for (EntityListener entityListener : model.getEntityListeners()) {
            if (ObjectUtils.equals(entityListener.getFqn(), draft.getFqn()))
                return false;
        }
        return true;
    }

    /**
     * A clash with an existing file stops here with a message and saves nothing. Otherwise this
     * updates original, registers a new listener in the project, posts events, resets change
     * tracking, and then either closes the page or shows done.
     */
    void save(boolean close) {
        ClassName className = ClassName.a(draft.getPackageName(), draft.getClassName());
        // The reference is built from the package and class name plus the file extension of the
        // listener's language.
        draft.setReference(className.c(draft.getLanguage().getExt()));
        // The change event is created with original before original.a(draft) runs.
        BeanChangedEvent changeEvent = new BeanChangedEvent(original, this, isNew);
        Path path = draft.getModule().a(draft.getReference());
        // a new or renamed listener must not overwrite an existing file
        if ((isNew || isRenamed()) && Files.exists(path)) {
            app.b("Validation error",String.format(messages.a("fileAlreadyExist"), path));
            return;
        }
        original.a(draft);
        changeEvent.f();
        if (isNew) {
            ProjectChangedEvent projectChanged = new ProjectChangedEvent(model, this);
            // Only a new listener is added to the project's list, and its language can no longer
            // be changed after that.
            model.getTransactionListeners().add(original);
            projectChanged.a(eventBus);
            propertiesPage.disableLanguage();
            eventBus.c(new ListenerAddedEvent(original));
        }
        changeEvent.f();
        // The change event is always posted for a new listener; otherwise only when
        // changeEvent.h() is true.
        if (isNew || changeEvent.h())
            eventBus.c(changeEvent);
        // Resets the baseline and clears isNew, so a later save treats this listener as existing
        // and checks it for a rename.
        snapshot = new ChangeSet(draft);
        isNew = false;
        // When close is true, pageManager.a(true) takes over; when false, the page stays open.
        if (close) {
            pageManager.a(true);
        } else {
            showDone();
        }
    }

    /**
     * Null-safe comparison of the package and class names of original and draft.
     */
    private boolean isRenamed() {
        return !Objects.equals(original.getPackageName(), draft.getPackageName()) ||
                !Objects.equals(original.getClassName(), draft.getClassName());
    }

    /**
     * Does nothing until a listener is loaded. After that it reacts when the event's a() value
     * ends with original's reference.
     */
    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        if (original == null)
            return;
        if (event.a().endsWith(original.getReference())) {
            app.accessSynchronously(this::onExternalChange);
        }
    }

    /**
     * Only project changes whose origin is the listener factory or the source analyzer, and whose
     * g() check accepts "transactionListeners", trigger onExternalChange.
     */
    @Subscribe
    public void onModelChanged(ProjectChangedEvent projectChanged) {
        Object origin = projectChanged.e();
        if ((origin instanceof TransactionListenerFactory
                || origin instanceof TransactionListenerSourceAnalyzer)
                && projectChanged.g().a("transactionListeners")) {
            app.accessSynchronously(this::onExternalChange);
        }
    }

    /**
     * A new listener has no saved file, so the left side gets an empty reference and a null
     * source. When there are no changes the window is not opened and showNoChanges runs instead.
     */
    @Override
    protected void onDiff() {
        DiffItem diffItem = new DiffItem(isNew ? "" : original.getReference(),
                draft.getReference(),
                (isNew ? null : original.getSource()),
                draft.getSource(),
                null);

        DiffWindow diffWindow = new DiffWindow(diffItem, Collections.emptyList());
        if (diffWindow.isChanged())
            app.a(diffWindow);
        else
            showNoChanges();
    }

    /**
     * Compares only the source text, so form edits that leave the source the same count as
     * unchanged.
     */
    @Override
    public boolean isUnchanged() {
        return isSameText(original.getSource(), draft.getSource());
    }

    @Override
    public String getCloseTitle() {
        return messages.a("TransactionListenerDesignPage.closeTitle");
    }

    /**
     * Returns true, letting the page close without asking, when app.f() is true, when
     * ask-before-closing is off, when the edits validate and the source is unchanged, or when
     * validation throws. Otherwise it opens a dialog and returns false, and the dialog's listener
     * closes the page itself.
     */
    @Override
    public boolean isPageEnabled() {
        if (app.f())
            return true;
        if (!shouldAskBeforeClosing(model)) {
            showNothingSaved();
            return true;
        }
        // modified stays false when canSave fails, which selects the discard-or-cancel dialog
        // below.
        boolean modified = false;
        try {
            if (canSave()) {
                if (isUnchanged())
                    return true;
                modified = true;
            }
        } catch (Exception e1) {
            log.error("Error closing page", e1);
            return true;
        }
        if (modified) {
            // The button order must match ModifiedCloseListener: 0 is don't save, 1 save, 2 show
            // diff, 3 cancel.
            Map options = getExternalChangeOptions();
            app.a(
                    messages.a("TransactionListenerDesignPage.closeTitle"),
                    messages.a("TransactionListenerDesignPage.modified"),
                    new String[]{
                            messages.a(Common.DONT_SAVE),
                            messages.a(Common.SAVE),
                            messages.a("showDiff"),
                            messages.a(Common.CANCEL)
                    },
                    options,
                    new ModifiedCloseListener(this, options)
            );
        } else {
            // Index 0 is the discard button, the only one DiscardCloseListener acts on.
            app.a(
                    messages.a("TransactionListenerDesignPage.closeTitle"),
                    messages.a("TransactionListenerDesignPage.errorOnCommit"),
                    new String[]{
                            messages.a("TransactionListenerDesignPage.closeDiscard"),
                            messages.a(Common.CANCEL)
                    },
                    new DiscardCloseListener(this)
            );
        }
        return false;
    }

    @Override
    public String getPageId() {
        return "trl";
    }

    @Nullable
    @Override
    protected PageLocation getLocation() {
        // The page is located by the file path that the draft's module resolves for its reference.
        return new PageLocation(this,
                draft.getModule().a(draft.getReference()));
    }

    public void setSuppressEvents(boolean suppress) {
        suppressEvents = suppress;
    }

    @Nullable
    @Override
    protected String getEventPayload() {
        return messages.a("LocalHistory.applyObject", new Object[]{"transaction listener", draft.getFqn()});
    }

    @Override
    public void reload() {
        // Before loadListener there is no original, so nothing is requested.
        if (original != null)
            eventBus.c(new ReloadRequestEvent(original));
    }

    /**
     * Counts only a never-saved listener as unsaved; isPageEnabled detects edits to an existing
     * listener instead.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return isNew;
    }

    /**
     * Selects the navigator's tab only when an accordion is given, but always shows original in
     * the navigator.
     */
    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        MiddlewareNavigatorContent navigatorContent = app.a(MiddlewareNavigatorContent.class);
        if (accordion != null)
            accordion.setSelectedTab(navigatorContent);
        navigatorContent.showTransactionListener(original);
    }

    /**
     * A new listener joins the project list only in save, so this returns null before its first
     * save.
     */
    @Override
    public SearchItem getSearchItem() {
        if (model.getTransactionListeners().contains(original)) {
            return new SearchItem(original.getClassName(), original.getFqn(), SearchItem.Type.TRANSACTION_LISTENER);
        } else {
            return null;
        }
    }

}
