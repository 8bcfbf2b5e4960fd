/*
 * Editor page for one service with four tabs: properties, interface source, bean source and REST
 * methods. setService copies the given service into editedService, and every tab edits that copy;
 * a tab can only be left when its applyTo succeeds. Saving copies the edited copy back into
 * originalService, publishes change events and, for a new service, adds it to the project. Events
 * about the service's source files, the services list or its REST service trigger a check for
 * external changes. Closing with edits offers save, discard or a diff.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.ui.serviced.RestMethodsPanel;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.page.PageContext;
import com.telsaria.studio.backend.source.BackendContext;
import com.telsaria.studio.backend.source.ServiceSourceEntity;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.EntitySnapshot;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.event.OpenServiceEvent;
import com.telsaria.studio.common.events.RestServiceChangeEvent;
import com.telsaria.studio.common.event.ServiceCreatedEvent;
import com.telsaria.studio.common.event.ServiceMerger;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ChangeCheck;
import com.telsaria.studio.ui.common.ConfigDiff;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.serviced.prop.ServicePropertiesPanel;
import com.telsaria.studio.ui.editor.source.BeanSourceEditor;
import com.telsaria.studio.ui.editor.source.InterfaceSourceEditor;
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

public class ServiceDesignPage extends AbstractPage implements EditablePage, AccordionItem, ChangeTracker {

    public static final String PAGE_ID = "scr";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The project's service, or a service not yet added when creating; doCommit is the only place
     * that writes edits into it.
     */
    private Service originalService;
    /**
     * True until the first successful commit of a new service. It blanks the original's identity
     * in doCommit, skips the rename prompt in save and passes null original sources to the diff.
     */
    private boolean creating;
    /**
     * Working copy shared with every tab; each tab writes into it through applyTo.
     */
    private Service editedService;
    private EntitySnapshot snapshot;

    private Project project;

    private ServicePropertiesPanel propertiesPanel;
    private InterfaceSourceEditor interfacePanel;
    private BeanSourceEditor beanPanel;
    private RestMethodsPanel restPanel;
    /**
     * The tab whose content was last applied; canSave and switchPanel go through it, so only this
     * tab's fields are validated and written.
     */
    private ServicePanel currentPanel;

    private TabSheet tabs;
    /**
     * True only while switchPanel reselects the previous tab after a failed apply.
     */
    boolean switching;

    public ServiceDesignPage(App app, Messages messages, Project project, PageNavigator pageNavigator,
                             ServicePropertiesPanel propertiesPanel, InterfaceSourceEditor interfacePanel,
                             BeanSourceEditor beanPanel, RestMethodsPanel restPanel, PageContext pageContext) {
        super(app, pageNavigator, messages, pageContext);
        this.project = project;
        this.propertiesPanel = propertiesPanel;
        this.interfacePanel = interfacePanel;
        this.beanPanel = beanPanel;
        this.restPanel = restPanel;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());
        addButtonBeforeClose(createDiffButton());

        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        tabs.addTab(propertiesPanel, messages.getMessage("ServiceDesignPage.propertiesPanel"), null);
        tabs.addTab(interfacePanel, messages.getMessage("ServiceDesignPage.interfaceSourcePanel"), null);
        tabs.addTab(beanPanel, messages.getMessage("ServiceDesignPage.beanSourcePanel"), null);
        tabs.addTab(restPanel, messages.getMessage("ServiceDesignPage.restMethodsPanel"), null);

        // Matches the first tab added, which TabSheet selects by default; setService shows the
        // service in it.
        currentPanel = propertiesPanel;

        tabs.addSelectedTabChangeListener(new TabSelectionListener(this));

        contentLayout.addComponent(tabs);
        contentLayout.setExpandRatio(tabs, 1);
    }

    @Override
    public void onShow() {
        // Reports the visible tab on every show, not only on tab switches.
        publishSelectedTab();
    }

    @Override
    public boolean canSave() {
        // applyTo runs first, so the duplicate check sees the name and interface just written into
        // editedService. An InvalidValueException from a field validator is shown as a
        // notification and does not propagate.
        try {
            return currentPanel.applyTo(editedService) && !hasDuplicateService();
        } catch (InvalidValueException e) {
            app.showTrayNotificationWithDescription("validation error", e.getMessage());
            return false;
        }
    }

    @Override
    protected void save(boolean closeIfSuccess) {
        // Renaming the interface or bean class of an existing service asks for confirmation first.
        // The interface name is compared with equals, so it must be non-null, while the bean name
        // may be null on either side. New services commit at once.
        if (!creating && (!editedService.getInterfaceClassName().equals(originalService.getInterfaceClassName()) ||
                !Objects.equals(editedService.getBeanClassName(), originalService.getBeanClassName()))) {
            app.showConfirmDialog(messages.getMessage("ServiceDesignPage.classNameChanged"), new ClassNameConfirmListener(this, closeIfSuccess));
        } else {
            doCommit(closeIfSuccess);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabs;
    }

    /**
     * Scans the project's other services. originalService is skipped by equals, so an unchanged
     * name does not clash with itself; a new service is not in the list yet. The name is checked
     * before the interface, and the first clash ends the scan with one notification.
     */
    private boolean hasDuplicateService() {
        for (Service service : project.getServices()) {
            if (!service.equals(originalService)) {
                if (service.getName().equals(editedService.getName())) {
                    app.showTrayNotificationWithDescription(messages.getMessage("ServiceDesignPage.duplicateName"), messages.getMessage("ServiceDesignPage.duplicateNameDescr"));
                    return true;
                }
                if (service.getInterfaceClassName().equals(editedService.getInterfaceClassName())) {
                    app.showTrayNotificationWithDescription(messages.getMessage("ServiceDesignPage.duplicateInterface"), messages.getMessage("ServiceDesignPage.duplicateInterfaceDescr"));
                    return true;
                }
            }
        }
        return false;
    }

    void doCommit(boolean closeIfSuccess) {
        // For a new service the identity fields are blanked before the events below are built, so
        // listeners see them go from empty to the edited values.
        if (creating) {
            originalService.setName("");
            originalService.setInterfaceClassName(ClassFileName.parse(""));
            originalService.setBeanClassName(ClassFileName.parse(""));
        }

        // The event is built before the REST service is overwritten and published only after the
        // copy.
        RestServiceChangeEvent changeEvent = new RestServiceChangeEvent(originalService.getRestService(), this);
        originalService.getRestService().copyFrom(editedService.getRestService());
        changeEvent.publish(eventBus);

        // The merger is built before copyFrom and captureNewState is called after it, so
        // hasChanges covers exactly this copy. For a new service it is published even when
        // hasChanges reports nothing.
        ServiceMerger serviceMerger = new ServiceMerger(originalService, this);
        originalService.copyFrom(editedService);
        serviceMerger.captureNewState();
        if (creating || serviceMerger.hasChanges()) {
            eventBus.publish(serviceMerger);
        }

        // The project event is likewise built before the service is added to the project list and
        // published after the add, followed by ServiceCreatedEvent.
        if (creating) {
            ModelChangedEvent2 projectEvent = new ModelChangedEvent2(project, this);
            project.getServices().add(originalService);
            projectEvent.publish(eventBus);

            eventBus.publish(new ServiceCreatedEvent(originalService));
        }
        // Rebases the snapshot on the committed copy. Clearing creating makes later saves from
        // this page go through the rename prompt and use real original sources in diffs.
        snapshot = new EntitySnapshot(editedService);

        creating = false;
        if (closeIfSuccess) {
            pageNavigator.closePage(true);
        } else
            showSaved();
    }

    /**
     * Runs on a tab change. The new tab is shown only if the current one applies and has no
     * duplicate. Otherwise the previous tab is reselected with switching set, and the finally
     * block clears the flag even if the reselection throws.
     */
    private void switchPanel(final ServicePanel panel) {
        if (canSave()) {
            snapshot.update();
            currentPanel.deactivate();
            currentPanel = panel;
            currentPanel.showService(editedService);
            currentPanel.activate();
            publishSelectedTab();
        } else {
            switching = true;
            try {
                tabs.setSelectedTab(currentPanel);
            } finally {
                switching = false;
            }
        }
    }

    /**
     * Must run before the page is used, since canSave, save, the diff and the close checks all
     * dereference both services. Tabs get a copy, so the project's service stays untouched until
     * doCommit.
     */
    public void setService(Service service, boolean creating) {
        originalService = service;
        this.creating = creating;
        editedService = new Service().copyFrom(service);
        snapshot = new EntitySnapshot(editedService);

        currentPanel.showService(editedService);
        currentPanel.activate();
    }

    public Service getOriginalService() {
        return originalService;
    }

    @Override
    protected void applyChanges() {
        // Builds a diff window for both sources, the REST XML and the name. When creating, the
        // original sources and name are passed as null so they show as new. A missing bean class
        // becomes an empty name and a missing REST config a null path.
        SourceDiff interfaceDiff =
                new SourceDiff(originalService.getInterfaceClassName().getFqn(), editedService.getInterfaceClassName().getFqn(),
                        creating ? null : originalService.getInterfaceSource(), editedService.getInterfaceSource(),
                        messages.getMessage("ServiceDesignPage.interfaceSourcePanel"));

        String origBean = originalService.getBeanClassName() == null ? "" : originalService.getBeanClassName().getFqn();
        String editedBean = editedService.getBeanClassName() == null ? "" : editedService.getBeanClassName().getFqn();
        SourceDiff beanDiff = new SourceDiff(origBean, editedBean,
                creating ? null : originalService.getBeanSource(), editedService.getBeanSource(),
                messages.getMessage("ServiceDesignPage.beanSourcePanel"));

        String origRestService = (originalService.getRestService().getRestServiceConfig() == null ? null : originalService.getRestService().getRestServiceConfig().getPath());
        String editedRestService = (editedService.getRestService().getRestServiceConfig() == null ? null : editedService.getRestService().getRestServiceConfig().getPath());

        SourceDiff restDiff = new SourceDiff(origRestService, editedRestService,
                originalService.getRestService().getXml(), editedService.getRestService().getXml(),
                messages.getMessage("ServiceDesignPage.restMethodsPanel"));

        ConfigDiff nameDiff = new ConfigDiff(messages.getMessage("ServiceDesignPage.name"),
                creating ? null : originalService.getName(), editedService.getName());
        ChangeCheck screen = new ChangeCheck(Arrays.asList(interfaceDiff, beanDiff, restDiff),
                Arrays.asList(nameDiff));

        if (screen.hasChanges()) {
            app.showWindow(screen);
        } else {
            showNoChanges();
        }
    }

    @Override
    public boolean isUnchanged() {
        // Compares sources, name, REST XML and REST config of the two services; class names and
        // language are not part of the check.
        return isSameText(originalService.getInterfaceSource(), editedService.getInterfaceSource())
                && isSameText(originalService.getBeanSource(), editedService.getBeanSource())
                && Objects.equals(originalService.getName(), editedService.getName())
                && isSameText(originalService.getRestService().getXml(), editedService.getRestService().getXml())
                && Objects.equals(originalService.getRestService().getRestServiceConfig(), editedService.getRestService().getRestServiceConfig());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ServiceDesignPage.caption");
    }

    @Override
    public boolean canClose() {
        // In dev mode the page closes without any prompt.
        if (app.isDevMode()) {
            return true;
        }

        // When the project is set not to ask, the page closes with a notice that nothing was
        // saved.
        if (!isAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        // canSave applies the current tab into editedService and may show notifications. Any
        // exception there is logged and the page is allowed to close.
        boolean canSave = false;
        try {
            canSave = canSave();
            if (canSave && isUnchanged())
                return true;
        } catch (Exception e) {
            log.error("Error closing page", e);
            return true;
        }
        // Valid edits offer save and close, close without saving, diff or cancel; invalid ones
        // offer only discard or cancel. Either way false is returned, so the page stays open while
        // the dialog is shown.
        if (canSave) {
            Map<String, Object> flags = createDialogOptions();
            app.showOptionsDialogWithFlags(messages.getMessage("ServiceDesignPage.closeTitle"),
                    messages.getMessage("ServiceDesignPage.modified"), new String[]{
                            messages.getMessage(MessageKeys.SAVE_AND_CLOSE),
                            messages.getMessage(MessageKeys.CLOSE_WITHOUT_SAVING),
                            messages.getMessage("showDiff"),
                            messages.getMessage(MessageKeys.CANCEL)
                    }, flags, new CloseOptionsListener(this, flags));
        } else {
            app.showOptionsDialog(messages.getMessage("ServiceDesignPage.closeTitle"),
                    messages.getMessage("ServiceDesignPage.errorOnCommit"), new String[]{
                            messages.getMessage("ServiceDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL),
                    }, new ErrorCloseListener(this));
        }
        return false;
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    private void publishSelectedTab() {
        // tabId stays null if the selected tab is none of the four panels.
        String tabId = null;
        if (tabs.getSelectedTab() == propertiesPanel)
            tabId = "properties";
        else if (tabs.getSelectedTab() == interfacePanel)
            tabId = "interface";
        else if (tabs.getSelectedTab() == beanPanel)
            tabId = "bean";
        else if (tabs.getSelectedTab() == restPanel)
            tabId = "rest";

        eventBus.publish(new ActivePageEvent(this, "service_page", tabId, null));
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        if (originalService == null) {
            /* model wasn't set yet */
            return;
        }

        final ClassFileName interfaceClassName = originalService.getInterfaceClassName();
        final ClassFileName beanClassName = originalService.getBeanClassName();
        final String ext = originalService.getLanguage().getExt();
        // Reacts only when the changed path ends with the interface or bean file name for the
        // service's language extension; a null bean is skipped. Names come from originalService,
        // so renames not yet saved in the tabs are not matched.
        if (event.getPath().endsWith(interfaceClassName.getFilePath(ext)) ||
                beanClassName != null && event.getPath().endsWith(beanClassName.getFilePath(ext))) {
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Subscribe
    public void onServiceChanged(ModelChangedEvent2 event) {
        Object entity = event.getSender();
        // Only changes to the services list sent by a ServiceSourceEntity or BackendContext
        // trigger a check.
        if (entity instanceof ServiceSourceEntity || entity instanceof BackendContext) {
            if (event.getChanges().includes("services")) {
                app.accessSynchronously(this::checkExternalChanges);
            }
        }
    }

    @Subscribe
    public void onRestServiceChanged(RestServiceChangeEvent event) {
        RestService rs = (RestService) event.getEntity();
        // Identity comparison: only events about this service's own RestService object count.
        if (originalService == null || rs != originalService.getRestService())
            return;

        // Events sent by any ServiceDesignPage are ignored, including the one this page's doCommit
        // publishes.
        if (event.getSender() instanceof ServiceDesignPage)
            return;

        app.accessSynchronously(this::checkExternalChanges);
    }

    @Nullable
    @Override
    protected ConfigWatcher getIdeTarget() {
        ClassFileName beanClassName = editedService.getBeanClassName();
        ScriptLanguage language = editedService.getLanguage();
        RestServiceConfig restServiceConfig = editedService.getRestService().getRestServiceConfig();

        // Picks the file to watch from the visible tab. It takes the REST config path on the REST
        // tab when a config exists, and the interface source in the core module on the interface
        // tab or when there is no bean. Otherwise it takes the bean source in the bean module, so
        // the properties tab with a bean set gives the bean file.
        if (currentPanel == restPanel && restServiceConfig != null) {
            Path targetPath = editedService.getRestService().getRestServiceConfig().getRealPath();
            return new ConfigWatcher(this, targetPath,
                    MiddlewareNavigatorContent.locateRestService(editedService.getRestService(), targetPath));
        } else if (currentPanel == interfacePanel || beanClassName == null) {
            Module coreModule = project.getModule(CoreModuleDependencies.class);
            return new ConfigWatcher(this, coreModule.getSourcePath(editedService.getInterfaceClassName().getFilePath(language.getExt())));
        } else {
            Module targetModule = project.getModule(BeanFileType.class);
            return new ConfigWatcher(this, targetModule.getSourcePath(beanClassName.getFilePath(language.getExt())));
        }
    }

    @Nullable
    @Override
    protected String getChangeMessage() {
        return messages.format("LocalHistory.applyObject", "service", originalService.getInterfaceClassName().getFqn());
    }

    @Override
    public void requestSave() {
        // Does nothing before setService; the creating flag is passed along with the service.
        if (originalService != null)
            eventBus.publish(new OpenServiceEvent(originalService, true, creating));
    }

    @Override
    public boolean isCreating() {
        return creating;
    }

    @Override
    public void selectInAccordion(@Nullable Accordion accordion) {
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        if (accordion != null)
            accordion.setSelectedTab(navigatorContent);
        // Runs even when accordion is null, so the navigator still shows the service.
        navigatorContent.showService(originalService);
    }

    @Override
    public SearchResult getExplorerItem() {
        // A new service that has not been saved is not in the project yet and yields null.
        if (project.getServices().contains(originalService)) {
            return new SearchResult(originalService.getName(), originalService.getName(), ObjectType.SERVICES);
        } else {
            return null;
        }
    }
}
