/*
 * Edits one transaction listener on a page with two tabs, a properties form and a source panel,
 * and both tabs work on a detached copy of the listener. setListener must be called first: it
 * copies the listener into editedListener and activates the current panel. Switching tabs first
 * commits the active panel into the copy, and if that commit fails the page snaps back to the old
 * tab. Applying copies the working copy back onto the project's listener, registers the listener
 * when it is new, and posts change events. External file or loader changes open a reload dialog.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.backend.transactionlistener.RegisteredTransactionListenersLoader;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerLoader;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToTransactionListenerEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ListenersNavigatorPositioningEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.TransactionListenerChangeEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;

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

public class TransactionListenerDesignPage extends AbstractPage implements ReopenPage, NavigablePage, PageHistory {
    /**
     * Working copy that the panels edit; it is copied back into listener only by _apply, so
     * abandoning the page leaves the project's listener as it was.
     */
    private TransactionListener editedListener;
    /**
     * The instance held by the project, or to be added to it when new; checkFqn and checkBeanName
     * skip it by identity, so it must be this exact object.
     */
    private TransactionListener listener;

    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Change tracker for editedListener; it is recreated after each apply, so later changes are
     * measured from the applied state.
     */
    private Changes editedListenerChanges;
    private Project project;

    private TransactionListenerPropertiesPanel propertiesPanel;
    private TransactionListenersSourcePanel sourcePanel;

    private TransactionListenerDesignPanel activePanel;
    private TabSheet tabSheet;
    /**
     * Set while the page itself puts the tab selection back, so the tab listener does not treat
     * that as a user switch and re-enter activatePanel.
     */
    private boolean disableTabListener;
    /**
     * True until the first successful apply; it drives the file-existence check, project
     * registration, the diff baseline and whether the language can still change.
     */
    private boolean isNew;

    private boolean openedFromContextMenu = false;

    public TransactionListenerDesignPage(
            App app,
            PageContainer pageContainer,
            Messages msg,
            StatManager statManager,
            Project project,
            TransactionListenerPropertiesPanel propertiesPanel,
            TransactionListenersSourcePanel sourcePanel
    ) {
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

        tabSheet.addTab(propertiesPanel, msg.get("TransactionListenerDesignPage.properties"), null);
        tabSheet.addTab(sourcePanel, msg.get("TransactionListenerDesignPage.source"), null);

        content.addComponent(tabSheet);
        content.setExpandRatio(tabSheet, 1);

        // The properties tab was added first and is the selected one, so activePanel must start as
        // that panel before setListener activates it.
        activePanel = propertiesPanel;

        // The intersection cast makes the lambda serializable.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> {
            if (!disableTabListener) {
                TransactionListenerDesignPanel selectedPanel = (TransactionListenerDesignPanel) event.getTabSheet().getSelectedTab();
                activatePanel(selectedPanel);
            }
        });
    }

    @Override
    public void opened() {
        postHelpContextChangeEvent();
    }

    /**
     * Maps the selected tab to a help key, "properties" or "source"; any other tab leaves the key
     * null.
     */
    private void postHelpContextChangeEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel) {
            tab = "properties";
        } else if (tabSheet.getSelectedTab() == sourcePanel) {
            tab = "source";
        }

        eventEngine.post(new HelpContextChangeEvent(this, "transaction_listener_page", tab, null));
    }

    /**
     * Must run before the page is used, because most other methods dereference listener or
     * editedListener. Only the currently active panel is activated here; the other panel is
     * activated when its tab is selected.
     */
    public void setListener(TransactionListener listener, boolean isNew) {
        this.listener  = listener;
        this.isNew = isNew;

        this.editedListener = new TransactionListener().copyFrom(listener);
        this.editedListenerChanges = new Changes(editedListener);

        activePanel.activate(editedListener, isNew);
        activePanel.openingFocus();
    }

    public TransactionListener getListener() {
        return listener;
    }

    /**
     * A panel can only be left after its commit succeeds, so invalid input stays where the user
     * can fix it. On failure the TabSheet has already switched, so the old panel is reselected
     * with the listener muted. The finally block re-enables the listener even if setSelectedTab
     * throws.
     */
    private void activatePanel(TransactionListenerDesignPanel selectedPanel) {
        if (commit()) {
            // finalize modifications in the current panel
            editedListenerChanges.collect();

            // push data to child panel
            activePanel.deactivate();

            activePanel = selectedPanel;
            activePanel.activate(editedListener, isNew);
            activePanel.openingFocus();
            postHelpContextChangeEvent();
        } else {
            // return to current tab without events
            disableTabListener = true;
            try {
                tabSheet.setSelectedTab(activePanel);
            } finally {
                disableTabListener = false;
            }
        }
    }

    /**
     * Checks run in order: the active panel's commit, which writes its values into editedListener,
     * then FQN uniqueness, then bean-name uniqueness. Uniqueness failures are thrown as
     * InvalidValueException and reported through the same notification as the panel's own
     * validation errors.
     */
    @Override
    public boolean commit() {
        try {
            if (!activePanel.commit(editedListener)) {
                return false;
            }

            if (!checkFqn()) {
                throw new Validator.InvalidValueException(msg.format("TransactionListenerDesignPage.fqnExists", editedListener.getFqn()));
            }

            if (!checkBeanName()) {
                throw new Validator.InvalidValueException(msg.format("TransactionListenerDesignPage.beanNameExists", editedListener.getBeanName()));
            }

            return true;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    /**
     * For an existing listener, a changed class or package name needs confirmation, and _apply
     * runs only if the user confirms. New listeners and unchanged names go straight to _apply.
     */
    @Override
    protected void apply(boolean close) {
        if (!isNew && (!editedListener.getClassName().equals(listener.getClassName())
                || !editedListener.getPackageName().equals(listener.getPackageName()))) {
            app.showConfirmDialog(msg.get("TransactionListenerDesignPage.listenerNameChanged"), new ConfirmListener() {
                @Override
                public void onClose(boolean confirmed) {
                    if (confirmed)
                        _apply(close);
                }
            });
        } else {
            _apply(close);
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * A blank bean name always passes. Otherwise the name must differ from that of every other
     * transaction listener, with the edited one skipped by identity, and from that of every entity
     * listener. Example: bean name "x_a" fails if any entity listener also uses "x_a".
     */
    private boolean checkBeanName() {
        if (StringUtils.isBlank(editedListener.getBeanName())) {
            return true;
        }

        for (TransactionListener currListener : project.getTransactionListeners()) {
            if (currListener != listener && editedListener.getBeanName().equals(currListener.getBeanName())) {
                return false;
            }
        }

        for (EntityListener currListener : project.getEntityListeners()) {
            if (editedListener.getBeanName().equals(currListener.getBeanName())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same scheme as checkBeanName, but for the fully qualified name and with no blank shortcut.
     * ObjectUtils.equals treats two nulls as equal, so a null FQN clashes with another null FQN.
     */
    private boolean checkFqn() {
        for (TransactionListener currListener : project.getTransactionListeners()) {
            if (currListener != listener && ObjectUtils.equals(currListener.getFqn(), editedListener.getFqn())) {
                return false;
            }
        }

        for (EntityListener currListener : project.getEntityListeners()) {
            if (ObjectUtils.equals(currListener.getFqn(), editedListener.getFqn())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rebuilds the reference from the package, the class name and the language extension first, so
     * the path check below and the later copy both see the new location.
     */
    private void _apply(boolean close) {
        ClassName className = ClassName.from(editedListener.getPackageName(), editedListener.getClassName());
        editedListener.setReference(className.getReference(editedListener.getLanguage().getExt()));
        // Created while listener still holds the previously applied state; collectChanges is only
        // called after copyFrom below.
        TransactionListenerChangeEvent listenerChangeEvent = new TransactionListenerChangeEvent(listener, this, isNew);

        Path listenerPath = editedListener.getModule().getReferencePath(editedListener.getReference());
        // A new listener, or one whose package or class name changed, maps to a different file. If
        // that file already exists, apply stops here and leaves listener and the project
        // unchanged.
        if (isNew || changedReference()) {
            if (Files.exists(listenerPath)) {
                app.showWrapNotification("Validation error", String.format(msg.get("fileAlreadyExist"), listenerPath));
                return;
            }
        }

        listener.copyFrom(editedListener);
        listenerChangeEvent.collectChanges();

        if (isNew) {
            // The project event is created before the add so postIfChanged can see the new entry.
            // The language field is then locked because the listener now belongs to the project.
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
            project.getTransactionListeners().add(listener);
            projectChangeEvent.postIfChanged(eventEngine);
            propertiesPanel.disableLanguageField();
            eventEngine.post(new ListenersNavigatorPositioningEvent(listener));
        }

        listenerChangeEvent.collectChanges();

        // A new listener always posts the event, even when no field differs.
        if (isNew || listenerChangeEvent.hasChanges()) {
            eventEngine.post(listenerChangeEvent);
        }

        // Resetting the tracker and isNew makes the next apply treat the listener as existing. It
        // then skips registration, and skips the file check unless the name changes again.
        editedListenerChanges = new Changes(editedListener);
        isNew = false;

        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
    }

    /**
     * Objects.equals counts a null on one side as a change, while two nulls count as equal.
     */
    private boolean changedReference() {
        return !Objects.equals(listener.getPackageName(), editedListener.getPackageName())
                || !Objects.equals(listener.getClassName(), editedListener.getClassName());
    }

    /**
     * Ignored before setListener. It compares the path suffix with the applied listener's
     * reference, not the working copy's, and shows the dialog through app.accessSynchronously.
     */
    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (listener == null) {
            return;
        }

        if (event.getPath().endsWith(listener.getReference())) {
            app.accessSynchronously(this::showExternalChangeDialog);
        }
    }

    /**
     * Only events whose source is one of the two listener loaders, and which changed the project's
     * transactionListeners, open the dialog. The ProjectChangeEvent that _apply posts has this
     * page as its source, so it is ignored.
     */
    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Object obj = event.getSource();
        if ((obj instanceof TransactionListenerLoader || obj instanceof RegisteredTransactionListenersLoader)
                && event.getChanges().isChanged("transactionListeners")) {
            app.accessSynchronously(this::showExternalChangeDialog);
        }
    }

    /**
     * A new listener has no stored version, so the left side gets an empty reference and a null
     * source. The window opens only if it reports a difference.
     */
    @Override
    protected void showDiff() {
        TextDiffWindow.SourceInfo listenerSourceInfo = new TextDiffWindow.SourceInfo(
                isNew ? "" : listener.getReference(),
                editedListener.getReference(),
                isNew ? null : listener.getSource(),
                editedListener.getSource(), null);

        TextDiffWindow textDiffWindow = new TextDiffWindow(listenerSourceInfo, Collections.emptyList());
        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    /**
     * Only the source text is compared, so property edits count only after a panel commit has
     * written them into the source.
     */
    @Override
    public boolean notChanged() {
        return equalsSource(listener.getSource(), editedListener.getSource());
    }

    @Override
    public String getPageCaption() {
        return msg.get("TransactionListenerDesignPage.closeTitle");
    }

    /**
     * Returns true to close at once and false when a dialog takes over. Read-only mode, disabled
     * prompts, an exception and unchanged source after a successful commit close at once. A
     * changed source opens the save dialog, and a failed commit opens the discard dialog.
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

        boolean committed = false;
        try {
            if (commit()) {
                if (notChanged()) {
                    return true;
                } else {
                    committed = true;
                }
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }

        if (committed) {
            // The same options map goes to both the dialog and its listener.
            Map<String, Boolean> options = getDoNotShowBooleanValues();
            app.showOptionsDialog(msg.get("TransactionListenerDesignPage.closeTitle"),
                    msg.get("TransactionListenerDesignPage.modified"),
                    new String[]{msg.get(Messages.Common.DONT_SAVE), msg.get(Messages.Common.SAVE), msg.get("showDiff"), msg.get(Messages.Common.CANCEL)},
                    options,
                    new ModifiedCloseListener(this, options));
        } else {
            app.showOptionsDialog(msg.get("TransactionListenerDesignPage.closeTitle"),
                    msg.get("TransactionListenerDesignPage.errorOnCommit"),
                    new String[]{msg.get("TransactionListenerDesignPage.closeDiscard"), msg.get(Messages.Common.CANCEL)},
                    new DiscardCloseListener(this));
        }
        // Closing is left to the dialog listeners.
        return false;
    }

    @Override
    public String getName() {
        return "trl";
    }

    @Override
    @Nullable
    protected OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(editedListener.getModule().getReferencePath(editedListener.getReference()));
    }

    public void setOpenedFromContextMenu(boolean openedFromContextMenu) {
        this.openedFromContextMenu = openedFromContextMenu;
    }

    @Override
    @Nullable
    protected String generateCommitMessage() {
        return msg.format("LocalHistory.applyObject", "transaction listener", editedListener.getFqn());
    }

    @Override
    public void reopen() {
        // Does nothing before setListener.
        if (listener != null) {
            eventEngine.post(new GoToTransactionListenerEvent(listener));
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        // When the accordion is null, only the selection inside the navigator content changes.
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(navigatorContent);
        }
        navigatorContent.selectTransactionListener(listener);
    }

    @Override
    public SearchItem getPageHistoryItem() {
        // A listener never applied into the project gives null, so an unsaved new page leaves no
        // history entry.
        if (project.getTransactionListeners().contains(listener)) {
            return new SearchItem(listener.getClassName(), listener.getFqn(), SearchItem.Type.TRANSACTION_LISTENER);
        } else {
            return null;
        }
    }

    /**
     * Goes straight to _apply, so it skips both the rename confirmation in apply and commit.
     */
    public void save(boolean close) {
        _apply(close);
    }
}
