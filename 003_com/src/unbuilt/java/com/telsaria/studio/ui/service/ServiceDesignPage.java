/*
 * Edits one service through a working copy: open copies the given service into working, the tabbed
 * panels edit that copy, and commit copies it back into original and posts rest, name, project and
 * selection events on the event bus. canSave validates the current panel and rejects name or
 * interface clashes with other registry services, and afterSave asks for confirmation when an
 * existing service's class names change. isPageEnabled guards closing with save, discard or diff
 * dialogs, and the subscribed handlers re-check external changes when files or services change
 * elsewhere. open must run before the methods that read original or working without a null check.
 */
package com.telsaria.studio.ui.service;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.factory.EntityListenerFactory;
import com.telsaria.studio.backend.factory.ServiceFactory;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelSelectedEvent;
import com.telsaria.studio.common.events.NameChangedEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RestServiceChangedEvent;
import com.telsaria.studio.common.events.ServiceChangedEvent;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DiffItem;
import com.telsaria.studio.ui.common.DiffWindow;
import com.telsaria.studio.ui.common.FieldDiff;
import com.telsaria.studio.ui.serviced.prop.ServicePropertiesPanel;
import com.telsaria.studio.ui.serviced.source.BeanSourcePanel;
import com.telsaria.studio.ui.serviced.source.InterfaceSourcePanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.TabSheet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service design frame contains several panels to edit service definition parameters
 * The same instance will be reused to edit any service definition
 */
public class ServiceDesignPage extends AbstractPage implements AccordionAware, SearchItemProvider, ExternalChangeAware {
    public static final String PAGE_CODE = "scr";
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Service being edited; it is only changed by commit, which copies working into it.
     */
    private Service original;
    /**
     * True while original is a new service not yet in the registry; commit adds it and then clears
     * the flag.
     */
    private boolean creating;

    /**
     * Copy that the panels edit; isReadOnly and onDiff compare it against original.
     */
    private Service working;
    /**
     * Rebuilt on working by open and commit, and cleared on each successful panel switch.
     */
    private ChangeSet changeTracker;
    private Project registry;

    private ServicePropertiesPanel propertiesPanel;
    private InterfaceSourcePanel interfacePanel;
    private BeanSourcePanel beanPanel;
    private RestServicePanel restPanel;
    /**
     * Panel that last received working; canSave validates through it.
     */
    private ServiceDesignView currentPanel;
    private TabSheet tabs;
    /**
     * True only while switchPanel reselects the current tab after a failed validation.
     */
    boolean switching;

    public ServiceDesignPage(App app, Messages messages,
                             Project registry,
                             PageNavigator pageNavigator,
                             ServicePropertiesPanel propertiesPanel,
                             InterfaceSourcePanel interfacePanel,
                             BeanSourcePanel beanPanel,
                             RestServicePanel restPanel,
                             EditorSettings settings) {
        super(app, pageNavigator, messages, settings);
        this.registry = registry;
        this.propertiesPanel = propertiesPanel;
        this.interfacePanel = interfacePanel;
        this.beanPanel = beanPanel;
        this.restPanel = restPanel;

        // Adds the ok, apply and diff buttons in this order.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        tabs.addTab(propertiesPanel, messages.getMessage("ServiceDesignPage.propertiesPanel"), null);
        tabs.addTab(interfacePanel, messages.getMessage("ServiceDesignPage.interfaceSourcePanel"), null);
        tabs.addTab(beanPanel, messages.getMessage("ServiceDesignPage.beanSourcePanel"), null);
        // The rest methods tab is always added but is only visible when the registry is a web
        // client.
        tabs.addTab(restPanel, messages.getMessage("ServiceDesignPage.restMethodsPanel"), null)
                .setVisible(registry.isWebClient());
        // Matches the first tab added, which the TabSheet selects by default, so currentPanel and
        // the selected tab start aligned.
        currentPanel = propertiesPanel;
        // Registered after the tabs are added, so only later selection changes reach the listener.
        tabs.addSelectedTabChangeListener(new SelectedTabListener(this));
        contentLayout.addComponent(tabs);
        contentLayout.setExpandRatio(tabs, 1.0f);
    }

    @Override
    public void onShow() {
        // Posts the help context for whichever tab is selected when the page is shown.
        fireViewEvent();
    }

    @Override
    public boolean canSave() {
        try {
            // The duplicate check, which shows its own warning, runs only if panel validation
            // passes.
            return currentPanel.validate(working) && !hasDuplicates();
        } catch (InvalidValueException e) {
            // A validator exception is shown as a warning and turned into false instead of
            // propagating.
            app.showWarning("validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void afterSave(boolean forceClose) {
        // For an existing service, a changed interface or bean class name needs confirmation
        // before committing, while new services commit directly. The bean name may be null, so it
        // is compared with Objects.equals; a bean class going from null to a name asks first.
        if (!creating && (!(working.getInterfaceClassName().equals(original.getInterfaceClassName()))
                || !Objects.equals(working.getBeanClassName(), original.getBeanClassName()))) {

            // commit runs only if this dialog is confirmed, and CommitOnCloseListener passes
            // forceClose on.
            app.showConfirmDialog(messages.getMessage("ServiceDesignPage.classNameChanged"),
                    new CommitOnCloseListener(this, forceClose));
        } else
            commit(forceClose);
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabs;
    }

    /**
     * Scans every registry service except original and stops at the first that shares working's
     * name or interface class name. The name check comes first, so a service clashing on both
     * reports only the name warning.
     */
    private boolean hasDuplicates() {
        for (Service service : registry.getServices()) {
            // Skipping original lets an existing service keep its own name and interface.
            if (!service.equals(original)) {
                if (service.getName().equals(working.getName())) {
                    app.showWarning(messages.getMessage("ServiceDesignPage.duplicateName"),
                            messages.getMessage("ServiceDesignPage.duplicateNameDescr"));
                    return true;
                }
                if (service.getInterfaceClassName().equals(working.getInterfaceClassName())) {
                    app.showWarning(messages.getMessage("ServiceDesignPage.duplicateInterface"),
                            messages.getMessage("ServiceDesignPage.duplicateInterfaceDescr"));
                    return true;
                }
            }
        }
        return false;
    }

    final void commit(boolean forceClose) {

        // For a new service, original's name and both class names are reset to empty before
        // working is copied in.
        if (creating) {
            original.setName("");
            original.setInterfaceClassName(ClassName.of(""));
            original.setBeanClassName(ClassName.of(""));
        }

        // Built before the rest service is overwritten and posted after. onRestServiceChanged
        // skips events whose source is a ServiceDesignPage, so this page does not re-check its own
        // commit.
        RestServiceChangedEvent restChange = new RestServiceChangedEvent(original.getRestService(), this);
        original.getRestService().copyFrom(working.getRestService());
        restChange.post(eventBus);

        // Created before the copy and applied after it; its isNameChanged result, together with
        // creating, decides whether it is posted.
        NameChangedEvent change = new NameChangedEvent(original, this);
        original.copyFrom(working);
        change.apply();

        if (creating || change.isNameChanged())
            eventBus.post(change);

        // A new service joins the registry only here, followed by a project change and a selection
        // of that service.
        if (creating) {
            ProjectChangeEvent projectChange = new ProjectChangeEvent(registry, this);
            registry.getServices().add(original);
            projectChange.post(eventBus);
            eventBus.post(new ModelSelectedEvent(original));
        }

        // Change tracking restarts from the committed working copy.
        changeTracker = new ChangeSet(working);

        // Cleared after the registry add, so a second commit updates the same instance instead of
        // adding it again.
        creating = false;

        // With forceClose the page closes after committing; otherwise it stays open and shows its
        // done notice.
        if (forceClose)
            pageManager.closePage(true);
        else
            showDone();
    }

    /**
     * Switches only if the current panel validates and no duplicate exists. The new panel loads
     * the same working copy, so edits carry across tabs.
     */
    void switchPanel(ServiceDesignView panel) {
        if (canSave()) {
            changeTracker.clear();

            currentPanel.deactivate();
            currentPanel = panel;
            currentPanel.loadService(working);
            currentPanel.activate();

            fireViewEvent();
        } else {
            // On failure the tab sheet is pointed back at the current panel, and finally resets
            // switching even if the selection throws.
            switching = true;
            try {
                tabs.setSelectedTab(currentPanel);
            } finally {
                switching = false;
            }
        }
    }

    /**
     * The same page is reused for each service: working is a fresh copy, so edits never reach
     * service before commit. Only currentPanel is loaded here; other panels load when switched to.
     */
    public void open(Service service, boolean creating) {
        this.original = service;
        this.creating = creating;
        working = new Service().copyFrom(service);
        changeTracker = new ChangeSet(working);

        currentPanel.loadService(working);
        currentPanel.activate();
    }

    public Service getOriginal() {
        return original;
    }

    @Override
    protected void onDiff() {
        // For a new service the old interface and bean sources and the old name are passed as
        // null.
        DiffItem interfaceDiff = new DiffItem(
                original.getInterfaceClassName().getName(),
                working.getInterfaceClassName().getName(),
                (creating) ? null : original.getInterfaceSource(),
                working.getInterfaceSource(),
                messages.getMessage("ServiceDesignPage.interfaceSourcePanel"));

        // A missing bean class name is compared as an empty string on either side.
        String oldBeanClass = original.getBeanClassName() == null ? "" : original.getBeanClassName().getName();
        String newBeanClass = working.getBeanClassName() == null ? "" : working.getBeanClassName().getName();

        DiffItem beanDiff = new DiffItem(
                oldBeanClass,
                newBeanClass,
                (creating) ? null : original.getBeanSource(),
                working.getBeanSource(),
                messages.getMessage("ServiceDesignPage.beanSourcePanel"));

        // The rest path is null on a side whose rest service has no config.
        String oldRestPath = original.getRestService().getRestServiceConfig() != null ?
                original.getRestService().getRestServiceConfig().getPath() : null;
        String newRestPath = working.getRestService().getRestServiceConfig() != null ?
                working.getRestService().getRestServiceConfig().getPath() : null;
        DiffItem restDiff = new DiffItem(
                oldRestPath,
                newRestPath,
                original.getRestService().getXml(),
                working.getRestService().getXml(),
                messages.getMessage("ServiceDesignPage.restMethodsPanel"));

        FieldDiff nameDiff = new FieldDiff(
                messages.getMessage("ServiceDesignPage.name"),
                creating ? null : original.getName(),
                working.getName());

        DiffWindow diffWindow = new DiffWindow(Arrays.asList(interfaceDiff, beanDiff, restDiff), Arrays.asList(nameDiff));

        // The diff window opens only when some item differs; otherwise a no-changes notice is
        // shown.
        if (diffWindow.isChanged()) {
            app.showDiff(diffWindow);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean isReadOnly() {
        // True only when both sources and the rest XML match as text via isSameText, and the name
        // and rest config match via Objects.equals. Class names are not compared, so a class
        // rename alone counts as unchanged here.
        return isSameText(original.getInterfaceSource(), working.getInterfaceSource())
                && isSameText(original.getBeanSource(), working.getBeanSource())
                && Objects.equals(original.getName(), working.getName())
                && isSameText(original.getRestService().getXml(), working.getRestService().getXml())
                && Objects.equals(original.getRestService().getRestServiceConfig(), working.getRestService().getRestServiceConfig());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ServiceDesignPage.caption");
    }


    @Override
    public boolean isPageEnabled() {
        // Returning true lets the close go ahead, while false leaves a dialog to decide. With a
        // modal already open, or with asking disabled for the registry, the close goes through
        // without a prompt.
        if (app.isModalOpen())
            return true;
        if (!shouldAskBeforeClosing(registry)) {
            showNothingSaved();
            return true;
        }
        // state stays 0 when validation fails, which leads to the discard dialog. 1 means valid
        // with differences, which leads to the save dialog, and valid without differences returns
        // true at once.
        int state = 0;

        try {
            if (canSave()) {
                if (!isReadOnly())
                    state = 1;
                else return true;
            }
        } catch (Exception e) {
            // Any exception while checking is logged and the close is allowed.
            log.error("Error closing page", e);
            return true;
        }

        if (state != 0) {
            // The same options map goes to the dialog and to its listener. The button order of
            // don't save, save, diff and cancel matches the listener's option numbers 0 to 3.
            final Map options = getExternalChangeOptions();
            app.showChoiceDialog(
                    messages.getMessage("ServiceDesignPage.closeTitle"),
                    messages.getMessage("ServiceDesignPage.modified"),
                    new String[]{
                            messages.get(Messages.Common.DONT_SAVE),
                            messages.get(Messages.Common.SAVE),
                            messages.getMessage("showDiff"),
                            messages.get(Messages.Common.CANCEL)},
                    options,
                    new SaveDialogListener(this, options)

            );
        } else {
            // Option 0 is discard, which DiscardDialogListener turns into a close; cancel keeps
            // the page.
            app.showChoiceDialog(
                    messages.getMessage("ServiceDesignPage.closeTitle"),
                    messages.getMessage("ServiceDesignPage.errorOnCommit"),
                    new String[]{
                            messages.getMessage("ServiceDesignPage.closeDiscard"),
                            messages.get(Messages.Common.CANCEL)},
                    new DiscardDialogListener(this)
            );
        }
        // Both dialog paths keep the page open until their listener acts.
        return false;
    }

    @Override
    public String getPageId() {
        return ServiceDesignPage.PAGE_CODE;
    }

    /**
     * Maps the selected tab to a help topic; tab stays null if the selection is none of the four
     * panels.
     */
    private void fireViewEvent() {
        String tab = null;

        if (tabs.getSelectedTab() == propertiesPanel)
            tab = "properties";
        else if (tabs.getSelectedTab() == interfacePanel)
            tab = "interface";
        else if (tabs.getSelectedTab() == beanPanel)
            tab = "bean";
        else if (tabs.getSelectedTab() == restPanel)
            tab = "rest";

        eventBus.post(new HelpContextChangeEvent(this, "service_page", tab, null));
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Events that arrive before open are ignored.
        if (original == null)
            return;
        ClassName interfaceClassName = this.original.getInterfaceClassName();
        ClassName beanClassName = this.original.getBeanClassName();
        String ext = this.original.getLanguage().getExt();

        // A path matches when it ends with the interface class file name, or the bean's if one
        // exists, using the service language's extension. The check then runs through
        // app.accessSynchronously.
        if (event.getPath().endsWith(interfaceClassName.getFileName(ext)) ||
                (beanClassName != null && event.getPath().endsWith(beanClassName.getFileName(ext)))) {
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Subscribe
    public void onServicesChanged(ProjectChangeEvent projectEvent) {
        Object source = projectEvent.getSource();
        // Only project changes from the two factory types whose change set contains services
        // trigger a check.
        if (source instanceof EntityListenerFactory || source instanceof ServiceFactory) {
            if (projectEvent.getChangeSet().contains("services")) {
                app.accessSynchronously(this::checkExternalChanges);
            }
        }
    }

    @Subscribe
    public void onRestServiceChanged(RestServiceChangedEvent restEvent) {
        // Reacts only to changes of this exact rest service instance (identity comparison) that
        // come from something other than a ServiceDesignPage.
        if (original != null && restEvent.getService() == original.getRestService() &&
                !(restEvent.getSource() instanceof ServiceDesignPage)) {
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Override
    @Nullable
    protected PageLocation getLocation() {
        // The rest panel with a config points at the rest config file plus its reference count.
        // Any panel but the interface panel points at the bean file when there is a bean class,
        // and everything else falls back to the interface file; the properties panel with no bean
        // class, for example, resolves the interface file.
        ClassName className = working.getBeanClassName();
        ScriptLanguage language = working.getLanguage();
        RestServiceConfig config = working.getRestService().getRestServiceConfig();

        if (currentPanel == restPanel && config != null) {
            Path path = working.getRestService().getRestServiceConfig().getRealPath();
            return new PageLocation(this, path,
                    MiddlewareNavigatorContent.countServiceReferences(working.getRestService(), path));
        } else if (currentPanel != interfacePanel && className != null) {
            // Bean files resolve from the module registered for BeanAnnotation, and interface
            // files from the one for CommonDependencyGroup.
            Module module = registry.getModule(BeanAnnotation.class);
            return new PageLocation(this, module.resolve(className.getFileName(language.getExt())));
        } else {
            Module module = registry.getModule(CommonDependencyGroup.class);
            return new PageLocation(this, module.resolve(working.getInterfaceClassName().getFileName(language.getExt())));
        }
    }

    @Override
    @Nullable
    protected String getEventPayload() {
        // Labels the history entry with original's interface class name.
        return messages.getMessage("LocalHistory.applyObject", "service", original.getInterfaceClassName().getName());
    }

    @Override
    public void reload() {
        // Posts a ServiceChangedEvent for original that carries the creating flag; before open it
        // does nothing.
        if (original != null)
            eventBus.post(new ServiceChangedEvent(original, true, creating));
    }

    @Override
    public boolean hasUnsavedChanges() {
        // A new service counts as unsaved until commit clears creating, whether or not anything
        // was edited.
        return creating;
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        // The navigator always shows the service; only the tab selection depends on an accordion
        // being given.
        MiddlewareNavigatorContent navigator = app.getBean(MiddlewareNavigatorContent.class);
        if (accordion != null) {
            accordion.setSelectedTab(navigator);
        }
        navigator.showService(original);
    }

    @Override
    public SearchItem getSearchItem() {
        // Only services already in the registry are searchable, so an uncommitted new one yields
        // null.
        if (registry.getServices().contains(original))
            return new SearchItem(original.getName(), original.getName(), SearchItem.Type.SERVICES);
        else return null;
    }
}
