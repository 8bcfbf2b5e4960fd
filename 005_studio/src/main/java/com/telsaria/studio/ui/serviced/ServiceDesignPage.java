/*
 * Editor page for one project service. setService copies the stored Service into a working copy,
 * and the four tab panels edit that copy. Switching tabs, saving or closing first asks the active
 * panel to commit into the copy and checks that no other service shares its name or interface.
 * Applying copies the working copy back into the stored service and posts change events for the
 * service, its REST settings and, for a new service, the project; then it closes the page or shows
 * a notice. Bus events that touch this service's files, its REST settings or the loaded service
 * list open an external-change dialog. setService must run before any commit, diff or apply, since
 * these read the working copy.
 */
package com.telsaria.studio.ui.serviced;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.serviced.RegisteredServicesLoader;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToServiceEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RestServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceNavigatorPositioningEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.service.DiscardDialogListener;
import com.telsaria.studio.ui.service.SaveDialogListener;
import com.telsaria.studio.ui.service.SaveOnCloseListener;
import com.telsaria.studio.ui.service.ServiceTabListener;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.serviced.prop.ServicePropertiesPanel;
import com.telsaria.studio.ui.serviced.source.BeanSourcePanel;
import com.telsaria.studio.ui.serviced.source.InterfaceSourcePanel;
import com.vaadin.data.Validator;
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

/**
 * Implements ReopenPage, NavigablePage and PageHistory so the page can be reopened, linked to its
 * navigator entry and listed in page history.
 */
public class ServiceDesignPage extends AbstractPage
        implements ReopenPage, NavigablePage, PageHistory {

    /**
     * Page identifier returned by getName.
     */
    public final static String NAME = "scr";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Stored service from the project; it stays untouched until _apply copies the edits into it.
     */
    private Service service;
    /**
     * True while the service is not yet in the project; _apply adds it and then clears the flag.
     */
    private boolean isNew;
    /**
     * Working copy made by setService; panels commit into it, and diffs and change checks compare
     * it with service.
     */
    private Service editedService;
    /**
     * Change tracker over editedService; it is rebuilt by setService and after each apply, and
     * collected on every successful tab switch.
     */
    private Changes editedServiceChanges;

    private Project project;

    private ServicePropertiesPanel propertiesPanel;
    private InterfaceSourcePanel interfaceSourcePanel;
    private BeanSourcePanel beanSourcePanel;
    private RestMethodsPanel restMethodsPanel;

    /**
     * Panel whose edits are pending; commit, the IDE target and tab switching all depend on it.
     */
    private ServiceDesignPanel activePanel;

    private TabSheet tabSheet;
    /**
     * Set only while activatePanel reselects the previous tab after a failed commit, and reset in
     * a finally block so an exception cannot leave it set.
     */
    public boolean disableTabListener;

    public ServiceDesignPage(App app,
                             Messages msg,
                             Project project,
                             PageContainer pageContainer,
                             ServicePropertiesPanel propertiesPanel,
                             InterfaceSourcePanel interfaceSourcePanel,
                             BeanSourcePanel beanSourcePanel,
                             RestMethodsPanel restMethodsPanel,
                             StatManager statManager) {
        super(app, pageContainer, msg, statManager);

        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.interfaceSourcePanel = interfaceSourcePanel;
        this.beanSourcePanel = beanSourcePanel;
        this.restMethodsPanel = restMethodsPanel;

        // Buttons go into the page caption in this order: OK, Apply, then diff.
        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);

        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        Button diffBtn = createShowDiffButton();
        addButtonToCaption(diffBtn);

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(propertiesPanel, msg.get("ServiceDesignPage.propertiesPanel"), null);
        tabSheet.addTab(interfaceSourcePanel, msg.get("ServiceDesignPage.interfaceSourcePanel"), null);
        tabSheet.addTab(beanSourcePanel, msg.get("ServiceDesignPage.beanSourcePanel"), null);
        TabSheet.Tab restTab =
                tabSheet.addTab(restMethodsPanel, msg.get("ServiceDesignPage.restMethodsPanel"), null);
        // The REST tab is added for every project but shown only for web client projects.
        restTab.setVisible(project.isWebClient());

        // Matches the tab sheet's initial selection, which is the first tab added.
        activePanel = propertiesPanel;
        // Registered after all tabs are added, so it does not receive the selection events fired
        // while tabs are added.
        tabSheet.addSelectedTabChangeListener(new ServiceTabListener(this));

        // The tab sheet takes all the space left in the content layout.
        content.addComponent(tabSheet);
        content.setExpandRatio(tabSheet, 1f);
    }

    @Override
    public void opened() {
        // Publishes the help topic for the selected tab when the page opens.
        postHelpContextChangeEvent();
    }

    @Override
    public boolean commit() {
        try {
            // Because of the short-circuit, the duplicate check runs only after the active panel
            // has committed, so it sees the latest edits; a validation failure is shown as a
            // notification and reported as false.
            return activePanel.commit(editedService) && !isDuplicateService();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("validation error", e.getMessage());
            return false;
        }
    }

    @Override
    public void apply(boolean close) {
        // For an existing service, renaming the interface or bean class needs confirmation; the
        // bean name may be null, hence Objects.equals. Example: interface a.Foo edited to a.Bar
        // opens the confirm dialog, whose listener receives the close flag. New services and
        // unchanged names apply at once.
        if (!isNew &&
                (!editedService.getInterfaceClassName().equals(service.getInterfaceClassName())
                || !Objects.equals(editedService.getBeanClassName(), service.getBeanClassName()))) {
            app.showConfirmDialog(msg.get("ServiceDesignPage.classNameChanged"), new SaveOnCloseListener(this, close));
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
     * Scans every project service except the one being edited; the first with the same name, or
     * else the same interface class, triggers a notification and true. Example: renaming to a name
     * another service already has gives the duplicate-name message even if the interface is
     * unique. A new service is not in the list yet, so all services are compared.
     */
    private boolean isDuplicateService() {
        for (Service curService : project.getServices()) {
            if (!curService.equals(service)) {
                if (curService.getName().equals(editedService.getName())) {
                    app.showWrapNotification(msg.get("ServiceDesignPage.duplicateName"),
                            msg.get("ServiceDesignPage.duplicateNameDescr"));
                    return true;
                }
                if (curService.getInterfaceClassName().equals(editedService.getInterfaceClassName())) {
                    app.showWrapNotification(msg.get("ServiceDesignPage.duplicateInterface"),
                            msg.get("ServiceDesignPage.duplicateInterfaceDescr"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the working copy into the stored service and posts events; it skips the class-name
     * confirmation in apply.
     */
    public void _apply(boolean close) {
        if (isNew) {
            // For a new service the name and class names are blanked before the events below are
            // built from it, so they start from empty values.
            service.setName("");
            service.setInterfaceClassName(ClassName.from(""));
            service.setBeanClassName(ClassName.from(""));
        }

        // update RestService
        RestServiceChangeEvent restServiceChangeEvent = new RestServiceChangeEvent(service.getRestService(), this);
        // The event is created before copyFrom so it holds the REST settings as they were;
        // postIfChanged is called only after the copy.
        service.getRestService().copyFrom(editedService.getRestService());
        restServiceChangeEvent.postIfChanged(eventEngine);

        // update Service
        ServiceChangeEvent serviceChangeEvent = new ServiceChangeEvent(service, this);
        // Same pattern: the event is built from the service before copyFrom, and collectChanges
        // runs after it.
        service.copyFrom(editedService);
        serviceChangeEvent.collectChanges();

        // A new service is announced even if no change was collected.
        if (isNew || serviceChangeEvent.hasChanges()) {
            eventEngine.post(serviceChangeEvent);
        }

        if (isNew) {
            // The project event is built before the add, so the list it starts from lacks the new
            // service.
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
            project.getServices().add(service);
            projectChangeEvent.postIfChanged(eventEngine);
            // Moves the navigator to the service once it belongs to the project.
            eventEngine.post(new ServiceNavigatorPositioningEvent(service));
        }

        // Resets the baseline to the applied state and marks the service as stored, so a second
        // apply updates it instead of adding it again.
        editedServiceChanges = new Changes(editedService);
        isNew = false;

        // With close the page container closes the page; otherwise the page stays open and shows a
        // notice.
        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
    }

    /**
     * Pending edits must commit first. On success the old panel deactivates, and the new one
     * activates with the same working copy, takes focus and updates help. On failure the previous
     * tab is selected again, so the user stays on the panel with invalid input.
     */
    public void activatePanel(ServiceDesignPanel panel) {
        if (commit()) {
            editedServiceChanges.collect();
            activePanel.deactivate();
            activePanel = panel;
            activePanel.activate(editedService);
            activePanel.openingFocus();
            postHelpContextChangeEvent();
        } else {
            disableTabListener = true;
            try {
                tabSheet.setSelectedTab(activePanel);
            } finally {
                disableTabListener = false;
            }
        }
    }

    /**
     * Copies service into a fresh working copy, so edits do not touch the stored object until
     * apply. Only the active panel is activated here; the others get the copy on a tab switch.
     */
    public void setService(Service service, boolean isNew) {
        this.service = service;
        this.isNew = isNew;

        editedService = new Service().copyFrom(service);
        editedServiceChanges = new Changes(editedService);

        activePanel.activate(editedService);
        activePanel.openingFocus();
    }

    public Service getService() {
        return service;
    }

    /**
     * Builds a diff window for interface source, bean source and REST XML, plus the service name;
     * a new service passes null as its old sources and name. A missing bean class name becomes an
     * empty string, and a missing REST config gives a null path. The window is shown only if it
     * reports a change.
     */
    @Override
    public void showDiff() {
        TextDiffWindow.SourceInfo interfaceSourceInfo =
                new TextDiffWindow.SourceInfo(service.getInterfaceClassName().getFull(),
                                                  editedService.getInterfaceClassName().getFull(),
                                                  isNew ? null : service.getInterfaceSource(),
                                                  editedService.getInterfaceSource(),
                                                  msg.get("ServiceDesignPage.interfaceSourcePanel"));

        String fqnBean = service.getBeanClassName() == null ? "" : service.getBeanClassName().getFull();
        String fqnEditedBean = editedService.getBeanClassName() == null ? "" : editedService.getBeanClassName().getFull();
        TextDiffWindow.SourceInfo beanSourceInfo =
                new TextDiffWindow.SourceInfo(fqnBean,
                                                  fqnEditedBean,
                                                  isNew ? null : service.getBeanSource(),
                                                  editedService.getBeanSource(),
                                                  msg.get("ServiceDesignPage.beanSourcePanel"));

        String configPath = service.getRestService().getRestServiceConfig() != null
                ? service.getRestService().getRestServiceConfig().getPath() : null;
        String editedConfigPath = editedService.getRestService().getRestServiceConfig() != null
                ? editedService.getRestService().getRestServiceConfig().getPath() : null;
        TextDiffWindow.SourceInfo restSourceInfo =
                new TextDiffWindow.SourceInfo(configPath,
                                                  editedConfigPath,
                                                  service.getRestService().getXml(),
                                                  editedService.getRestService().getXml(),
                                                  msg.get("ServiceDesignPage.restMethodsPanel"));
        TextDiffWindow.Other serviceNameOther =
                new TextDiffWindow.Other(msg.get("ServiceDesignPage.name"),
                                        isNew ? null : service.getName(),
                                        editedService.getName());
        TextDiffWindow textDiffWindow = new TextDiffWindow(
                Arrays.asList(interfaceSourceInfo,
                        beanSourceInfo,
                        restSourceInfo),
                Arrays.asList(serviceNameOther));
        if (textDiffWindow.isChanged()) {
            app.showWindow(textDiffWindow);
        } else {
            showNoChangesNotification();
        }
    }

    /**
     * Reports no change when interface source, bean source, name, REST XML and REST config all
     * match between the stored service and the working copy.
     */
    @Override
    public boolean notChanged() {
        return equalsSource(service.getInterfaceSource(), editedService.getInterfaceSource()) &&
               equalsSource(service.getBeanSource(), editedService.getBeanSource()) &&
               Objects.equals(service.getName(), editedService.getName()) &&
               equalsSource(service.getRestService().getXml(), editedService.getRestService().getXml()) &&
               Objects.equals(service.getRestService().getRestServiceConfig(), editedService.getRestService().getRestServiceConfig());
    }

    @Override
    public String getPageCaption() {
        return msg.get("ServiceDesignPage.caption");
    }

    /**
     * Returns true to close now and false when a dialog takes over. Read-only mode closes at once;
     * without ask-before-closing, a not-saved notice is shown and the page closes. A committed
     * copy that matches the stored service closes silently, and an exception while committing is
     * logged and closes. Otherwise a dialog offers don't save, save, diff or cancel after a good
     * commit, or discard or cancel after a failed one.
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
                }
                committed = true;
            }
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }
        if (committed) {
            Map<String, Boolean> options = getDoNotShowBooleanValues();
            app.showOptionsDialog(
                    msg.get("ServiceDesignPage.closeTitle"),
                    msg.get("ServiceDesignPage.modified"),
                    new String[]{
                            msg.get(Messages.Common.DONT_SAVE),
                            msg.get(Messages.Common.SAVE),
                            msg.get("showDiff"),
                            msg.get(Messages.Common.CANCEL)
                    },
                    options,
                    new SaveDialogListener(this, options)
            );
        } else {
            app.showOptionsDialog(
                    msg.get("ServiceDesignPage.closeTitle"),
                    msg.get("ServiceDesignPage.errorOnCommit"),
                    new String[]{
                            msg.get("ServiceDesignPage.closeDiscard"),
                            msg.get(Messages.Common.CANCEL)
                    },
                    new DiscardDialogListener(this)
            );
        }
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Maps the selected tab to a help topic name; tab stays null if no known panel is selected.
     */
    private void postHelpContextChangeEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == propertiesPanel) {
            tab = "properties";
        } else if (tabSheet.getSelectedTab() == interfaceSourcePanel) {
            tab = "interface";
        } else if (tabSheet.getSelectedTab() == beanSourcePanel) {
            tab = "bean";
        } else if (tabSheet.getSelectedTab() == restMethodsPanel) {
            tab = "rest";
        }
        eventEngine.post(new HelpContextChangeEvent(
                this, "service_page", tab, null));
    }

    /**
     * Ignores events until setService has run. A path ending in the interface file reference, or
     * the bean's when a bean exists, built with the service's language extension, opens the dialog
     * on the UI thread through accessSynchronously.
     */
    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (service == null) {
            return;
        }

        ClassName interfaceClassName = service.getInterfaceClassName();
        ClassName beanClassName = service.getBeanClassName();
        String langExt = service.getLanguage().getExt();
        if (event.getPath().endsWith(interfaceClassName.getReference(langExt))
                || (beanClassName != null && event.getPath().endsWith(beanClassName.getReference(langExt)))) {
            app.accessSynchronously(() -> showExternalChangeDialog());
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Only project events posted by the two service loaders and carrying a change to services
        // count.
        Object obj = event.getSource();
        if ((obj instanceof RegisteredServicesLoader || obj instanceof ServiceLoader)
                && event.getChanges().isChanged("services")) {
            // do not show dialog if service registration has been changed from this page
            app.accessSynchronously(() -> showExternalChangeDialog());
        }
    }

    @Subscribe
    public void onRestServiceChange(RestServiceChangeEvent event) {
        RestService restService = event.getObject();
        // Matches the stored REST object by identity; events posted by any ServiceDesignPage,
        // including this one's own from _apply, are ignored.
        if (service != null && restService == service.getRestService() && !(event.getSource() instanceof ServiceDesignPage)) {
            app.accessSynchronously(() -> showExternalChangeDialog());
        }
    }

    /**
     * Picks the file to open in the IDE from the active panel. With the REST panel active and a
     * config present, it is the config file, with a line for the service. Otherwise it is the bean
     * file in the core module when a bean exists and the interface panel is not active, else the
     * interface file in the global module. Example: the properties panel with a bean opens the
     * bean file.
     */
    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        ClassName beanClassName = editedService.getBeanClassName();
        SourceType sourceType = editedService.getLanguage();

        RestServiceConfig restServiceConfig = editedService.getRestService().getRestServiceConfig();

        if (activePanel == restMethodsPanel && restServiceConfig != null) {
            Path path = editedService.getRestService().getRestServiceConfig().getRealPath();
            return new OpenIdeInfo(path, MiddlewareNavigatorContent.getLineForIde(editedService.getRestService(), path));
        } else if (activePanel != interfaceSourcePanel && beanClassName != null) {
            Module core = project.getModule(Module.Core.class);
            return new OpenIdeInfo(
                    core.getReferencePath(beanClassName.getReference(sourceType.getExt())));
        } else {
            Module global = project.getModule(Module.Global.class);
            return new OpenIdeInfo(
                    global.getReferencePath(editedService.getInterfaceClassName().getReference(sourceType.getExt())));
        }
    }

    /**
     * Names the service by the stored full interface class name.
     */
    @Nullable
    @Override
    protected String generateCommitMessage() {
        return msg.format("LocalHistory.applyObject",
                "service",
                service.getInterfaceClassName().getFull());
    }

    /**
     * Does nothing before setService; otherwise posts a GoToServiceEvent with the service and its
     * new flag.
     */
    @Override
    public void reopen() {
        if (service != null) {
            eventEngine.post(new GoToServiceEvent(service, true, isNew));
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    /**
     * Brings the navigator content forward when an accordion is given, then selects the stored
     * service in it.
     */
    @Override
    public void selectEditableObject(@Nullable Accordion navigatorAccordion) {
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        if (navigatorAccordion != null) {
            navigatorAccordion.setSelectedTab(navigatorContent);
        }

        navigatorContent.selectService(service);
    }

    /**
     * Returns null for a service not yet in the project, such as an unsaved new one; the name
     * fills both item fields.
     */
    @Override
    public SearchItem getPageHistoryItem() {
        if (project.getServices().contains(service)) {
            return new SearchItem(service.getName(), service.getName(), SearchItem.Type.SERVICES);
        }

        return null;
    }

    /**
     * Applies directly, with no panel commit, duplicate check or class-name confirmation.
     */
    public void commit(boolean close) {
        _apply(close);
    }
}
