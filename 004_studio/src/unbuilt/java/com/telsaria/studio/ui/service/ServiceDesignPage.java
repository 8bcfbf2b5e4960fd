/*
 * Edits one service descriptor on a working copy spread over three tabs: properties, interface
 * source and bean source. edit must run first; it copies the project's descriptor into
 * editedService and loads the current tab. switchTab validates and commits the current tab before
 * loading the next. Saving copies the working copy back into the original and posts a
 * ServiceChange; for a new service it also adds the service to the project and fires a history
 * action. Closing compares the copy with the original and asks through a dialog when they differ,
 * and bus subscriptions react to source file and service list changes made elsewhere.
 */
package com.telsaria.studio.ui.service;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.FileChangedEvent2;
import com.telsaria.studio.common.events.ServiceChange;
import com.telsaria.studio.common.events.ServiceEditEvent;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionHolder;
import com.telsaria.studio.ui.ReopenablePage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.DiffChecker;
import com.telsaria.studio.ui.common.SourceDiff;
import com.telsaria.studio.ui.common.ValueDiff;
import com.telsaria.studio.ui.service.properties.ServicePropertiesPanel;
import com.telsaria.studio.ui.service.source.BeanSourcePanel;
import com.telsaria.studio.ui.service.source.InterfaceSourcePanel;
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
 * Service editor page that is using property panel and source panels
 *
 */
public class ServiceDesignPage extends AbstractPage implements AccordionHolder, ReopenablePage{
    private Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Descriptor owned by the project; only doSave writes to it, first blanking its names for a
     * new service and then copying editedService in.
     */
    private ServiceDescriptor originalService;
    /**
     * Working copy created by edit; tabs load, validate and change it, so the original stays
     * untouched until a save.
     */
    private ServiceDescriptor editedService;
    /**
     * Change set over editedService; switchTab commits it, and edit and every doSave replace it
     * with a fresh one.
     */
    private ChangeSet binding;
    /**
     * Supplies the service list that hasDuplicates checks and that saving a new service grows, and
     * the modules that getFilePath resolves against.
     */
    private Project project;
    /**
     * The constructor registers this page on it and close unregisters it; it also carries the
     * change, history and help events the page posts.
     */
    EventBus eventBus;
    private ServicePropertiesPanel propertiesPanel;
    private InterfaceSourcePanel interfacePanel;
    private BeanSourcePanel beanPanel;
    /**
     * Tab currently holding editedService; it starts as the properties panel, and canApply
     * validates only this tab.
     */
    private ServiceTab currentTab;
    private TabSheet tabSheet;
    /**
     * True from edit(..., true) until a doSave runs; it makes isDirty return true and makes
     * onDiffRequested pass null for the old side.
     */
    private boolean creating;
    /**
     * Set to true only while switchTab reselects the current tab after a refused switch, and
     * cleared in a finally block.
     */
    boolean ignoreTabChange;
    public static final String PAGE_ID="scr";


    public ServiceDesignPage(App app, Messages messages, Project project, EventBus eventBus, PageNavigator pageManager, ServicePropertiesPanel propertiesPanel,
                             InterfaceSourcePanel interfacePanel, BeanSourcePanel beanPanel, BackendContext backendContext){
        super(app, pageManager, messages, backendContext);
        this.project = project;
        this.eventBus = eventBus;
        this.propertiesPanel = propertiesPanel;
        this.interfacePanel = interfacePanel;
        this.beanPanel = beanPanel;
        eventBus.register(this);

        insertBeforeClose(createOkButton());
        insertBeforeClose(createApplyButton());
        insertBeforeClose(createDiffButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(propertiesPanel, messages.getMessage("ServiceDesignPage.propertiesPanel"),null);
        tabSheet.addTab(interfacePanel, messages.getMessage("ServiceDesignPage.interfaceSourcePanel"),null);
        tabSheet.addTab(beanPanel, messages.getMessage("ServiceDesignPage.beanSourcePanel"),null);
        // Matches the first tab added, which the TabSheet selects by default, so currentTab and
        // the selected tab agree at the start.
        currentTab= propertiesPanel;
        tabSheet.addSelectedTabChangeListener(new ServiceTabListener(this));
        contentLayout.addComponent(tabSheet);
        // An expand ratio of 1 gives the tab sheet all the space left in the content layout.
        contentLayout.setExpandRatio(tabSheet,1.0f);
    }

    @Override
    public void close(){
        // Unregistering before the base close stops bus events from reaching a page that is going
        // away.
        eventBus.unregister(this);
        super.close();
    }

    @Override
    public void onShow(){
        postPageEvent();
    }

    @Override
    protected boolean canApply(){
        // Only the current tab is validated, and a duplicate name or interface in another service
        // also blocks the apply. InvalidValueException becomes a tray message and false, while
        // other exceptions propagate to the caller.
        try {
            return currentTab.validate(editedService) && !hasDuplicates();
        } catch (InvalidValueException e) {
            app.showTrayMessageWithDescription("validation error", e.getMessage());
        }
        return false;
    }

    @Override
    protected void setSavedState(boolean closePage) {
        // For an existing service, a changed interface class name or bean class name needs
        // confirmation first; the bean name may be null, hence Objects.equals. For example,
        // renaming com.a.Foo to com.a.Bar while editing shows the dialog, while the same rename on
        // a new service saves at once.
        if (!creating && (!editedService.getInterfaceClassName().equals(originalService.getInterfaceClassName())||
                !Objects.equals(editedService.getBeanClassName(), originalService.getBeanClassName()))) {
            //warn about class name change
            app.showConfirmDialog(messages.getMessage("ServiceDesignPage.classNameChanged"), new SaveOnCloseListener(this, closePage));
        } else {
            doSave(closePage);
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    private boolean hasDuplicates(){
        // Other services are compared by name first, then by interface class name, and the
        // original itself is skipped so an unchanged name does not clash with itself. The first
        // match shows one tray message and stops; for example, another service called orders
        // blocks an edited name of orders.
        for (ServiceDescriptor c : project.getServices()) {
            if (!c.equals(originalService)) {
                if (c.getName().equals(editedService.getName())) {
                    app.showTrayMessageWithDescription(messages.getMessage("ServiceDesignPage.duplicateName"), messages.getMessage("ServiceDesignPage.duplicateNameDescr"));
                    return true;
                }
                if (c.getInterfaceClassName().equals(editedService.getInterfaceClassName())) {
                    app.showTrayMessageWithDescription(messages.getMessage("ServiceDesignPage.duplicateInterface"), messages.getMessage("ServiceDesignPage.duplicateInterfaceDescr"));
                    return true;
                }
            }
        }
        return false;
    }


    final void doSave(boolean closePage) {
        if (creating) {
            // a new service is recorded as a change from empty names
            originalService.setName("");
            originalService.setInterfaceClassName(QualifiedName.of(""));
            originalService.setBeanClassName(QualifiedName.of(""));
        }
        // The change is created over originalService before copyFrom and recorded after it; with
        // creating set, it is posted even when recordChanges finds no difference.
        ServiceChange serviceChange = new ServiceChange(originalService, this);
        originalService.copyFrom(editedService);
        serviceChange.recordChanges();
        if (creating || serviceChange.hasChanges())
            eventBus.post(serviceChange);
        if (creating) {
            // The history action is created before the service joins the list, then fired on the
            // bus once the list holds it.
            EntityListenerHistoryAction historyAction = new EntityListenerHistoryAction(project, this);
            project.getServices().add(originalService);
            historyAction.fire(eventBus);
        }

        // A fresh change set and creating set to false make any later save treat the service as
        // existing, so its names are no longer blanked.
        binding = new ChangeSet(editedService);
        creating = false;
        if (closePage)
            pageManager.closePage(true);
        else
            showNotSavedWarning();
    }

    /**
     * Moves editing to another tab only if the current one validates and no duplicate exists. The
     * binding is committed, the old tab is unloaded, and the new one is loaded with editedService,
     * refreshed and announced through a help event. Otherwise the current tab is selected again so
     * the view does not move.
     */
    void switchTab(ServiceTab tab){
        if (canApply()) {
            binding.commit();
            currentTab.unload();
            currentTab = tab;
            currentTab.load(editedService);
            currentTab.refresh();
            postPageEvent();
        } else {
            // select the current tab again without switching
            ignoreTabChange = true;
            // The finally block clears the flag even if setSelectedTab throws, so the flag never
            // stays set after this call.
            try {
                tabSheet.setSelectedTab(currentTab);
            } finally {
                ignoreTabChange = false;
            }
        }
    }

    /**
     * Must be called before the page is used, since most methods read originalService and
     * editedService. Only the current tab is loaded here; the other tabs load when switchTab
     * reaches them.
     */
    public void edit(ServiceDescriptor originalService, boolean creating){
        this.originalService = originalService;
        this.creating = creating;
        this.editedService = new ServiceDescriptor().copyFrom(originalService);
        this.binding = new ChangeSet(this.editedService);
        this.currentTab.load(editedService);
        this.currentTab.refresh();
    }

    public ServiceDescriptor getOriginalService(){
        return originalService;
    }

    @Override
    protected void onDiffRequested() {
        // For a new service the old sources and name are passed as null, so the whole content
        // counts as new.
        SourceDiff interfaceDiff = new SourceDiff(
                originalService.getInterfaceClassName().getFullName(), editedService.getInterfaceClassName().getFullName(),
                creating? null : originalService.getInterfaceSource(), editedService.getInterfaceSource(),
                messages.getMessage("ServiceDesignPage.interfaceSourcePanel"));
        // Bean class names fall back to an empty string when null, because a service may have no
        // bean class.
        String oldBeanName = originalService.getBeanClassName()==null?"":originalService.getBeanClassName().getFullName();
        String newBeanName = editedService.getBeanClassName()==null?"":editedService.getBeanClassName().getFullName();
        SourceDiff beanDiff = new SourceDiff(oldBeanName, newBeanName,
                creating? null : originalService.getBeanSource(), editedService.getBeanSource(),
                messages.getMessage("ServiceDesignPage.beanSourcePanel"));
        ValueDiff nameDiff = new ValueDiff(messages.getMessage("ServiceDesignPage.name"), creating ? null : originalService.getName(), editedService.getName());
        DiffChecker checker = new DiffChecker(Arrays.asList(new SourceDiff[]{interfaceDiff, beanDiff}),
                Arrays.asList(new ValueDiff[]{nameDiff}));
        // A difference in either source or in the name goes to the tray; otherwise the user is
        // told there are no changes.
        if (checker.hasDifferences()) {
            app.onTrayMessageEvent(checker);
        } else {
            warnNoChanges();
        }
    }

    @Override
    protected boolean hasNoChanges() {
        // Only the interface source, the bean source and the name are compared, so a change to any
        // other field counts as no change here.
        return isSameText(originalService.getInterfaceSource(), editedService.getInterfaceSource()) && isSameText(originalService.getBeanSource(), editedService.getBeanSource())
                && Objects.equals(originalService.getName(), editedService.getName());
    }

    @Override
    public String getTitle() {
        return messages.getMessage("ServiceDesignPage.caption");
    }

    @Override
    public boolean isClosable() {
        // Debug mode closes at once; when the project says not to ask before closing, the page
        // warns and then closes.
        if (app.isDebugMode())
            return true;
        if (!isAskBeforeClosing(project)) {
            warnNoSaved();
            return true;
        }
        boolean hasChanges = false;
        // Any exception while validating or comparing is logged, and the page then closes.
        try {
            if (canApply()) {
                //check if has non-original changes
                if (hasNoChanges())
                    return true;
                hasChanges = true;
            }
        } catch (Exception e) {
            LOG.error("Error closing page", e);
            return true;
        }

        //show message and return false
        if (hasChanges) {
            Map diffs = getIgnoreOptions();
            app.showOptionsDialogWithStates(messages.getMessage("ServiceDesignPage.closeTitle"), messages.getMessage("ServiceDesignPage.modified"),
                    new String[]{messages.getMessage(MessageKeys.DISCARD), messages.getMessage(MessageKeys.SAVE), messages.getMessage("showDiff"), messages.getMessage(MessageKeys.CANCEL)},
                    diffs,
                    new UnsavedChangesListener(this, diffs));
        } else {
            app.showOptionsDialog(messages.getMessage("ServiceDesignPage.closeTitle"), messages.getMessage("ServiceDesignPage.errorOnCommit"),
                    new String[]{messages.getMessage("ServiceDesignPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    new DiscardChangesListener(this));
        }
        return false;
    }


    @Override
    public String getText() {
        return PAGE_ID;
    }

    private void postPageEvent() {
        // Maps the selected tab to a help topic key; tab stays null if none of the three panels is
        // selected.
        String tab = null;
        if(tabSheet.getSelectedTab() == propertiesPanel)
            tab = "properties";
        else if (tabSheet.getSelectedTab() == interfacePanel)
            tab = "interface";
        else if (tabSheet.getSelectedTab() == beanPanel)
            tab = "bean";
        eventBus.post(new ContextHelpEvent(this, "service_page", tab, null));
    }

    @Subscribe
    public void onSourceChanged(FileChangedEvent2 event){
        // Events that arrive before edit has set a service are ignored.
        if (originalService == null)
            return;
        QualifiedName qName = originalService.getInterfaceClassName();
        QualifiedName beanName = originalService.getBeanClassName();
        String ext = originalService.getLanguage().getExt();
        // && binds tighter than ||, so the bean file is tested only when a bean class exists;
        // Path.endsWith matches whole trailing name elements, not partial names.
        if (event.getPath().endsWith(qName.toFileName(ext)) || beanName!=null && event.getPath().endsWith(beanName.toFileName(ext))){
            app.accessSynchronously(new SourceChangeRefresher(this));
        }
    }

    @Subscribe
    public void onServiceChanged(EntityListenerHistoryAction historyAction){
        Object entityPanel = historyAction.getSource();
        // Actions from any ServiceDesignPage, including the one fired by doSave, and from
        // ServicesNavigator are skipped. Other actions refresh the page only when services is
        // among their changed properties.
        if (!(entityPanel instanceof ServiceDesignPage) && !(entityPanel instanceof ServicesNavigator)) {
            if (historyAction.getChangedProperties().contains("services")) {
                //update view
                app.accessSynchronously(new ServicesChangeRefresher(this));
            }
        }
    }

    @Override
    @Nullable
    protected Path getFilePath(){
        QualifiedName beanName = editedService.getBeanClassName();
        // On the bean tab with a bean class, the bean file is resolved in the BeanSource module.
        // Every other case, including the bean tab without a bean class, resolves the interface
        // file in the CoreDependencies module.
        if (currentTab == beanPanel && beanName!=null)
            return project.getModule(BeanSource.class).resolve(beanName.toFileName(editedService.getLanguage().getExt()));
        return project.getModule(CoreDependencies.class).resolve(editedService.getInterfaceClassName().toFileName(editedService.getLanguage().getExt()));
    }

    @Override
    @Nullable
    protected String getSourceName(){
        // Labels local history entries with the original interface class name.
        return messages.formatMessage("LocalHistory.applyObject", "service", originalService.getInterfaceClassName().getFullName());
    }

    @Override
    public void reload(){
        // Before edit there is nothing to reopen; otherwise an edit event for the same descriptor,
        // carrying the creating flag, is posted.
        if (originalService != null) {
            eventBus.post(new ServiceEditEvent(originalService,false,creating));
        }
    }

    @Override
    public boolean isDirty() {
        // Only an unsaved new service counts as dirty; pending edits to an existing service do
        // not.
        return creating;
    }

    @Override
    public void setAccordion(@Nullable Accordion accordion) {
        // The navigator bean is fetched even when accordion is null, and it still selects the
        // edited service.
        ServicesNavigator servicesNavigator = app.getRequiredBean(ServicesNavigator.class);
        if (accordion!=null)
            accordion.setSelectedTab(servicesNavigator);
        servicesNavigator.selectService(originalService);
    }
}
