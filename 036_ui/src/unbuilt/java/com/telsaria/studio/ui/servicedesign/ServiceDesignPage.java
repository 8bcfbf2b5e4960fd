/*
 * Edits one Service on a page with three tabs: properties, interface source and bean source, each
 * a ServiceEditor. open must run first. It keeps the given service as original and loads a copy,
 * edited, into the active panel, so the tabs change only the copy. Switching tabs validates the
 * current panel before the copy is loaded into the next one. Saving copies edited into original
 * through a ServiceEditCommand posted on the event bus and, for a new service, adds it to the
 * project. Event bus handlers react when the service's source files or the project's service list
 * change.
 */
package com.telsaria.studio.ui.servicedesign;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.artifacts.ServiceArtifact;
import com.telsaria.studio.backend.artifacts.ServiceSourceArtifact;
import com.telsaria.studio.backend.storage.ItemStore;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AppLockHolder;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.OpenServiceEvent;
import com.telsaria.studio.common.events.PageEvent;
import com.telsaria.studio.common.events.ServiceEditCommand;
import com.telsaria.studio.common.model.BaseProjectModule;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionTab;
import com.telsaria.studio.ui.DesignPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.ConfigChange;
import com.telsaria.studio.ui.common.PropertyValidator;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.servicedesign.properties.PropertiesPanel;
import com.telsaria.studio.ui.servicedesign.source.BeanPanel;
import com.telsaria.studio.ui.servicedesign.source.InterfacePanel;
import com.vaadin.data.Validator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDesignPage extends AbstractPage implements DesignPage, AccordionTab {
    public static final String PAGE_ID = "scr";
    private Logger LOG = LoggerFactory.getLogger(this.getClass());

    /**
     * Service passed to open; the tabs never touch it, and it is overwritten from edited only when
     * saveService runs.
     */
    private Service original;
    /**
     * True until the first save of a service opened as new; while true, onInit diffs treat old
     * values as absent and finishSave skips the class-name confirmation.
     */
    private boolean creating;

    /**
     * Working copy that every panel loads and validates, created in open as a copy of original.
     */
    private Service edited;

    private ChangeTracker editedServiceTracker;

    private Project project;

    /**
     * Panel of the selected tab; canSave validates only this panel, and switchPanel replaces it
     * only after that validation passes.
     */
    private ServiceEditor activePanel;
    private PropertiesPanel propertiesPanel;
    private InterfacePanel interfacePanel;
    private BeanPanel beanPanel;

    private TabSheet tabSheet;

    /**
     * Package-visible flag that is true only while switchPanel re-selects the previous tab after a
     * failed validation.
     */
    boolean ignoreTabChange;

    public ServiceDesignPage(App app, Messages messages, Project project, AppNavigator navigator,
                             PropertiesPanel propertiesPanel, InterfacePanel interfacePanel, BeanPanel beanPanel,
                             ItemStore itemStore) {
        super(app, navigator, messages, itemStore);
        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.interfacePanel = interfacePanel;
        this.beanPanel = beanPanel;

        addHeaderButton(createOkButton());
        addHeaderButton(createApplyButton());
        addHeaderButton(createDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesPanel, messages.getMessage("ServiceDesignPage.propertiesPanel"), null);
        tabSheet.addTab(interfacePanel, messages.getMessage("ServiceDesignPage.interfaceSourcePanel"), null);
        tabSheet.addTab(beanPanel, messages.getMessage("ServiceDesignPage.beanSourcePanel"), null);
        // Matches the first tab added, which the TabSheet shows as selected.
        activePanel = propertiesPanel;

        tabSheet.addSelectedTabChangeListener(new TabChangeHandler(this));

        contentLayout.addComponent(tabSheet);
        contentLayout.setExpandRatio(tabSheet, 1f);
    }

    @Override
    public void onActivate() {
        postPageEvent();
    }

    @Override
    public boolean canSave() {
        try {
            // Duplicates are checked only when the panel validates, because && stops at the first
            // false; an InvalidValueException from a panel validator is shown to the user and
            // counts as not savable.
            return activePanel.validate(edited) && !hasDuplicate();
        } catch (Validator.InvalidValueException e) {
            app.showMessage("validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void finishSave(boolean closeAfterSave) {
        // For an existing service, a changed interface or bean class name needs confirmation, and
        // ClassNameConfirmHandler receives closeAfterSave. The bean name may be null, hence
        // Objects.equals, while the interface name is dereferenced directly and must be non-null.
        if (!creating
                && (!edited.getInterfaceClassName().equals(original.getInterfaceClassName())
                || !Objects.equals(edited.getBeanClassName(), original.getBeanClassName()))) {
            app.showConfirm(messages.getMessage("ServiceDesignPage.classNameChanged"), new ClassNameConfirmHandler(this, closeAfterSave));
        } else {
            saveService(closeAfterSave);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Scans the project's other services, skipping the one equal to original, and stops at the
     * first whose name or interface class name equals the edited one, showing a message for it.
     * For example, renaming service B to the name of an existing service A returns true with the
     * duplicate-name message. The name check runs first, so only one message appears.
     */
    private boolean hasDuplicate() {
        for (Service service : (List<Service>) project.getServices()) {
            if (!service.equals(original)) {
                if (service.getName().equals(edited.getName())) {
                    app.showMessage(messages.getMessage("ServiceDesignPage.duplicateName"),
                            messages.getMessage("ServiceDesignPage.duplicateNameDescr"));
                    return true;
                }
                if (service.getInterfaceClassName().equals(edited.getInterfaceClassName())) {
                    app.showMessage(messages.getMessage("ServiceDesignPage.duplicateInterface"),
                            messages.getMessage("ServiceDesignPage.duplicateInterfaceDescr"));
                    return true;
                }
            }
        }
        return false;
    }

    final void saveService(boolean closeAfterSave) {
        // For a new service, the original's name and class names are blanked before the command is
        // built from it, so the command is created against empty values rather than the ones the
        // service was opened with.
        if (creating) {
            original.setName("");
            original.setInterfaceClassName(ClassName.of(""));
            original.setBeanClassName(ClassName.of(""));
        }
        // The command is built while original still holds its pre-edit values and is executed only
        // after copyFrom has applied the edits.
        ServiceEditCommand command = new ServiceEditCommand(original, this);
        original.copyFrom(edited);
        command.execute();

        // A new service is always announced; an existing one is announced only when the command
        // reports a modification.
        if (creating || command.isModified()) {
            eventBus.post(command);
        }
        if (creating) {
            // The lock holder is created before the service joins the project's list and is
            // published after it.
            AppLockHolder lockHolder = new AppLockHolder(project, this);
            project.getServices().add(original);
            lockHolder.publish(eventBus);
        }
        // A fresh tracker over edited starts after each save, and clearing creating sends later
        // saves from this page through the class-name check in finishSave.
        editedServiceTracker = new ChangeTracker(edited);
        creating = false;
        if (closeAfterSave) {
            navigator.closeCurrentPage(true);
        } else {
            showWarningAndLog();
        }
    }

    private void switchPanel(ServiceEditor panel) {
        // The tab changes only if the current panel validates; the new panel then loads the same
        // edited copy, so edits made in one tab carry over to the next.
        if (canSave()) {
            editedServiceTracker.release();
            activePanel.release();
            activePanel = panel;
            activePanel.load(edited);
            activePanel.refresh();
            postPageEvent();
        } else {
            // Re-selects the tab of the panel that failed validation; the finally block resets the
            // flag even if setSelectedTab throws.
            ignoreTabChange = true;
            try {
                tabSheet.setSelectedTab(activePanel);
            } finally {
                ignoreTabChange = false;
            }
        }
    }

    public void open(Service service, boolean creating) {
        original = service;
        this.creating = creating;
        // A separate copy keeps original unchanged until saveService runs and gives
        // hasUnsavedChanges and onInit two states to compare.
        edited = new Service().copyFrom(service);

        editedServiceTracker = new ChangeTracker(edited);
        activePanel.load(edited);
        activePanel.refresh();
    }

    public Service getService() {
        return original;
    }

    @Override
    protected void onInit() {
        // When creating, the original sources are passed as null so each diff shows the whole text
        // as new; a missing bean class name becomes an empty string on either side.
        SourceDiff interfaceDiff = new SourceDiff(original.getInterfaceClassName().getFullName(),
                edited.getInterfaceClassName().getFullName(),
                creating ? null : original.getInterfaceSource(), edited.getInterfaceSource(),
                messages.getMessage("ServiceDesignPage.interfaceSourcePanel"));
        String originalBeanName = original.getBeanClassName() == null ? "" : original.getBeanClassName().getFullName();
        String editedBeanName = edited.getBeanClassName() == null ? "" : edited.getBeanClassName().getFullName();
        SourceDiff beanDiff = new SourceDiff(originalBeanName,
                editedBeanName,
                creating ? null : original.getBeanSource(), edited.getBeanSource(),
                messages.getMessage("ServiceDesignPage.beanSourcePanel"));

        ConfigChange nameChange = new ConfigChange(messages.getMessage("ServiceDesignPage.name"),
                creating ? null : original.getName(), edited.getName());

        PropertyValidator validator = new PropertyValidator(
                Arrays.asList(interfaceDiff, beanDiff),
                Arrays.asList(nameChange));
        // Shows the collected errors if the validator reports any, otherwise a no-changes notice.
        if (validator.hasErrors()) {
            app.showErrors(validator);
        } else {
            showNoChanges();
        }
    }

    // true when the edited service still matches the original
    @Override
    public boolean hasUnsavedChanges() {
        // Compares interface source, bean source and name only; class names take no part here.
        return isSameText(original.getInterfaceSource(), edited.getInterfaceSource())
                && isSameText(original.getBeanSource(), edited.getBeanSource())
                && Objects.equals(original.getName(), edited.getName());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ServiceDesignPage.caption");
    }

    @Override
    public boolean canClose() {
        // An open dialog lets the page close at once without asking.
        if (app.hasOpenDialog()) {
            return true;
        }
        // When the project needs no prompt, a not-saved notice is shown and the page closes.
        if (!shouldAskBeforeClosing(project)) {
            showNoSaved();
            return true;
        }

        boolean changesFound = false;
        // There are three outcomes. A valid, unchanged page closes at once. A valid page with
        // changes offers save, discard, show diff or cancel. When canSave returns false, only
        // discard or cancel is offered. Any exception during the check is logged and the page is
        // allowed to close.
        try {
            if (canSave()) {
                if (hasUnsavedChanges()) {
                    return true;
                }
                changesFound = true;
            }
        } catch (Exception e) {
            LOG.error("Error closing page", e);
            return true;
        }
        if (changesFound) {
            // The same options map goes to both the choice dialog and CloseConfirmHandler.
            Map map = getDoNotShowOptions();
            app.showChoices(messages.getMessage("ServiceDesignPage.closeTitle"),
                    messages.getMessage("ServiceDesignPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage("showDiff"),
                            messages.getMessage(MessageKeys.CANCEL)
                    }, map, new CloseConfirmHandler(this, map));
        } else {
            app.showChoices(messages.getMessage("ServiceDesignPage.closeTitle"),
                    messages.getMessage("ServiceDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("ServiceDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL),
                    }, new DiscardHandler(this));
        }
        // Returns false in both branches where a choice dialog was shown.
        return false;
    }

    @Override
    public String getPageType() {
        return PAGE_ID;
    }

    /**
     * Finds the selected tab by comparing the selected component with each panel by identity; tab
     * stays null if none matches.
     */
    private void postPageEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel) {
            tab = "properties";
        } else if (tabSheet.getSelectedTab() == interfacePanel) {
            tab = "interface";
        } else if (tabSheet.getSelectedTab() == beanPanel) {
            tab = "bean";
        }
        eventBus.post(new PageEvent(this, "service_page", tab, null));
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // Events that arrive before open has set original are ignored.
        if (original == null) return;
        ClassName interfaceClassName = original.getInterfaceClassName();
        ClassName beanClassName = original.getBeanClassName();
        String ext = original.getLanguage().getExt();
        // Path.endsWith matches whole trailing name elements rather than a string suffix, so a
        // file whose name merely ends with the same characters does not match. The bean file is
        // checked only when a bean class is set, and the reload runs through
        // app.accessSynchronously.
        if (event.getPath().endsWith(interfaceClassName.getFileName(ext)) ||
                (beanClassName != null && event.getPath().endsWith(beanClassName.getFileName(ext)))) {
            app.accessSynchronously(new ReloadFromFileHandler(this));
        }
    }

    @Subscribe
    public void onModelChanged(AppLockHolder event) {
        Object changed = event.getSource();
        // Reacts only when a service artifact or service source artifact reports a change to the
        // services list.
        if ((changed instanceof ServiceArtifact || changed instanceof ServiceSourceArtifact)
                && event.getChanges().contains("services")) {
            app.accessSynchronously(new ServiceListChangedHandler(this));
        }
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        ClassName beanClassName = edited.getBeanClassName();
        // The bean file is returned only while the bean tab is active and a bean class exists;
        // otherwise the interface file under the base module's source directory is returned.
        if (activePanel == beanPanel && beanClassName != null) {
            return project.getSourceDir(BeanSource.class).resolve(beanClassName.getFileName(edited.getLanguage().getExt()));
        }
        return project.getSourceDir(BaseProjectModule.class).resolve(edited.getInterfaceClassName().getFileName(edited.getLanguage().getExt()));
    }

    @Nullable
    @Override
    protected String getHelpTopic() {
        return messages.getMessage("LocalHistory.applyObject",
                new Object[]{"service", original.getInterfaceClassName().getFullName()});
    }

    @Override
    public void requestSave() {
        // Does nothing before open; otherwise it posts an OpenServiceEvent for original that
        // carries the creating flag.
        if (original != null) {
            eventBus.post(new OpenServiceEvent(original, false, creating));
        }
    }

    @Override
    public boolean isCreating() {
        return creating;
    }

    @Override
    public void selectIn(@Nullable Accordion accordion) {
        // The navigator content is fetched even without an accordion, so the service is still
        // selected in it.
        MiddlewareNavigatorContent content = app.getView(MiddlewareNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(content);
        }
        content.selectService(original);
    }
}
