/*
 * Builds the navigator column: a full-size accordion holding fixed sections for project
 * properties, data model, generic UI, polymer, middleware and "other", plus tabs that plugins
 * contribute. Section visibility follows the project's flags and the entity filter. The instance
 * registers on the event bus in its constructor and unregisters before destruction; in between,
 * its subscriber methods react to open, refresh and show events by selecting the matching section
 * and telling its content to open, select or rebuild an item, or by showing a page in the sidebar.
 * Every change of the selected section, the initial state and the closing of a page post a
 * help-context event naming the section.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.filter.EntityFilter;
import com.telsaria.studio.backend.plugin.ExtensionPointRegistry;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.service.ServiceFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ProjectEventSource;
import com.telsaria.studio.common.events.AppLockChangedEvent;
import com.telsaria.studio.common.events.AppPropertiesShownEvent;
import com.telsaria.studio.common.events.AppShownEvent;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.CloudDeploymentShownEvent;
import com.telsaria.studio.common.events.DataModelShownEvent;
import com.telsaria.studio.common.events.EntityRefreshEvent;
import com.telsaria.studio.common.events.EntitySelectedEvent;
import com.telsaria.studio.common.events.EnumItemOpenedEvent;
import com.telsaria.studio.common.events.EnumItemRefreshEvent;
import com.telsaria.studio.common.events.FileOpenedEvent;
import com.telsaria.studio.common.events.GenericItemOpenedEvent;
import com.telsaria.studio.common.events.GenericUiResetEvent;
import com.telsaria.studio.common.events.ListenerAddedEvent;
import com.telsaria.studio.common.events.ListenerOpenEvent;
import com.telsaria.studio.common.events.ModelRefreshEvent;
import com.telsaria.studio.common.events.NotificationEvent2;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.PathOpenedEvent;
import com.telsaria.studio.common.events.PolymerComponentOpenedEvent;
import com.telsaria.studio.common.events.PolymerSelectedEvent;
import com.telsaria.studio.common.events.PolymerTemplateRequestedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ProjectRequestedEvent;
import com.telsaria.studio.common.events.RefreshTabEvent;
import com.telsaria.studio.common.events.ScreenOpenedEvent;
import com.telsaria.studio.common.events.ScreenRefreshEvent;
import com.telsaria.studio.common.events.ServiceOpenedEvent;
import com.telsaria.studio.common.events.ServiceRefreshEvent;
import com.telsaria.studio.common.events.ThemeVariablesShownEvent;
import com.telsaria.studio.common.events.TransactionListenerOpenedEvent;
import com.telsaria.studio.common.events.TransactionListenerRefreshEvent;
import com.telsaria.studio.common.events.ViewOpenedEvent;
import com.telsaria.studio.common.events.ViewRefreshEvent;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.AccordionAware;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.Refreshable;
import com.telsaria.studio.ui.appconfig.AppConfigPage;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.explorer.GenerateDbUpdatesController;
import com.telsaria.studio.ui.md.FtsNavigatorPanel;
import com.telsaria.studio.ui.plugin.NavigatorTab;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.polymer.PolymerNavigatorContent;
import com.telsaria.studio.ui.polymer.template.PolymerTemplatePage;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;

public class NavigatorLayout extends VerticalLayout implements PageChangeListener {
    /**
     * Single container for every section; tab positions in it drive selectNextTab and help-context
     * matching is done against its selected component.
     */
    private Accordion accordion;
    private EventEngine eventBus;
    private ProjectNavigatorContent propertiesTab;
    private GenericUiNavigatorContent genericUiTab;
    private DataModelNavigatorContent dataModelTab;
    private MiddlewareNavigatorContent middlewareTab;
    private PolymerNavigatorContent polymerTab;
    private TabSheet.Tab uiTabSheet;
    private TabSheet.Tab coreTabSheet;
    private TabSheet.Tab polymerTabSheet;
    /**
     * Handle of the "other" section, whose visibility starts from the entity filter and is later
     * changed under the app lock.
     */
    TabSheet.Tab otherTab;
    private PluginRegistry pluginRegistry;
    private App app;
    private Messages messages;
    private FtsNavigatorPanel otherComponent;
    private PageNavigator sidebar;
    private Project appInfo;
    private ExtensionPointRegistry pluginBus;

    /**
     * Starts empty so fireNavigatorSelection can loop over it before any plugin tab is loaded;
     * addPluginTabs replaces the whole list.
     */
    private List<NavigatorTab> navigatorTabs = new ArrayList<>();

    public NavigatorLayout(EventEngine eventBus,
                           Messages messages,
                           PageNavigator sidebar,
                           ProjectNavigatorContent propertiesTab,
                           GenericUiNavigatorContent genericUiTab,
                           DataModelNavigatorContent dataModelTab,
                           FtsNavigatorPanel otherComponent,
                           MiddlewareNavigatorContent middlewareTab,
                           PolymerNavigatorContent polymerTab,
                           PluginRegistry pluginRegistry,
                           App app,
                           ServiceFactory serviceFactory,
                           Project appInfo,
                           EntityFilter entityFilter,
                           ExtensionPointRegistry pluginBus) {
        this.eventBus = eventBus;

        this.propertiesTab = propertiesTab;
        this.genericUiTab = genericUiTab;
        this.dataModelTab = dataModelTab;
        this.otherComponent = otherComponent;
        this.middlewareTab = middlewareTab;
        this.polymerTab = polymerTab;
        this.pluginRegistry = pluginRegistry;
        this.sidebar = sidebar;
        this.app = app;
        this.appInfo = appInfo;
        this.messages = messages;
        this.pluginBus = pluginBus;

        // Subscribes every @Subscribe method below; onDestroy undoes this, so events stop reaching
        // a destroyed layout.
        eventBus.register(this);

        setSizeFull();

        accordion = new Accordion();
        TestIds.setComponentId(accordion, "NAVIGATOR_ACCORDION");
        accordion.setStyleName("navigator");
        accordion.setHeight("100%");
        accordion.setWidth("100%");

        // Sections are added in this fixed order, which is the order selectNextTab cycles through;
        // hidden sections stay in the accordion, so positions do not shift when visibility
        // changes.
        accordion.addTab(propertiesTab, messages.getMessage("Navigator.properties"), null);
        accordion.addTab(dataModelTab, messages.getMessage("Navigator.dataModel"), null);
        uiTabSheet = accordion.addTab(genericUiTab, messages.getMessage("Navigator.genericUI"), null);
        // Visibility of the generic UI, polymer and middleware sections comes from project flags
        // here and is recomputed in onPluginsChanged when those flags change.
        uiTabSheet.setVisible(appInfo.isUi());

        polymerTabSheet = accordion.addTab(polymerTab, messages.getMessage("Navigator.polymer"));
        polymerTabSheet.setVisible(appInfo.isPolymerClient());

        coreTabSheet = accordion.addTab(middlewareTab, messages.getMessage("Navigator.middleware"), null);
        coreTabSheet.setVisible(appInfo.isCore());

        otherTab = accordion.addTab(otherComponent, messages.getMessage("Navigator.other"), null);
        // The "other" section is shown only while the entity filter is enabled.
        otherTab.setVisible(entityFilter.isEnabled());
        // Plugin tabs are added later, when the "navigatorTab" extension point reports
        // construction, so without an explicit position they land after the built-in sections.
        pluginBus.addListener("navigatorTab", new PluginTabLoader(this));

        addComponent(accordion);
        setExpandRatio(accordion, 1);

        // Selected before the change listener is attached, so this first selection posts no help
        // event; onInit posts it instead.
        accordion.setSelectedTab(propertiesTab);
        accordion.addSelectedTabChangeListener(new TabSelectionForwarder(this));

        // Lets the layout restore the navigator help context when the sidebar closes its page.
        sidebar.addPageListener(this);
    }

    @PostConstruct
    public void onInit() {
        // Posts the help context for whatever section is selected once construction is done,
        // normally "project".
        fireNavigatorSelection();
    }

    @PreDestroy
    public void onDestroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onGenericUiRequested(NotificationEvent2 event) {
        accordion.setSelectedTab(genericUiTab);
    }

    /**
     * Posts a HelpContextChangeEvent naming the selected section. Built-in tabs use fixed names; a
     * plugin tab sends its caption and help content. When the selection matches neither, nothing
     * is posted.
     */
    void fireNavigatorSelection() {
        String eventName = null;
        // Sections are matched by identity against the content components held in the fields, not
        // by caption.
        if (accordion.getSelectedTab() == propertiesTab) {
            eventName = "project";
        } else if (accordion.getSelectedTab() == dataModelTab) {
            eventName = "data_model";
        } else if (accordion.getSelectedTab() == genericUiTab) {
            eventName = "generic_ui";
        } else if (accordion.getSelectedTab() == polymerTab) {
            eventName = "polymer_ui";
        } else if (accordion.getSelectedTab() == middlewareTab) {
            eventName = "middleware";
        } else if (accordion.getSelectedTab() == otherComponent) {
            eventName = "other";
        }

        // Plugin tabs are matched the same way; the first tab whose component is selected wins and
        // only one event is posted.
        if (eventName == null) {
            for (NavigatorTab tab : navigatorTabs) {
                if (accordion.getSelectedTab() == tab.getComponent()) {
                    eventBus.post(new HelpContextChangeEvent(this, "navigator", tab.getCaption(), null,
                        tab.getHelpContent()));
                    break;
                }
            }
        } else {
            // Built-in sections post the event without help content, unlike plugin tabs.
            eventBus.post(new HelpContextChangeEvent(this, "navigator", eventName, null));
        }
    }

    @Override
    public void onPageChanged(@Nullable PageView previous, @Nullable PageView current) {
        // Only when no page remains open does the help context fall back to the navigator section;
        // switching between pages posts nothing here.
        if (current == null)
            fireNavigatorSelection();
    }

    /**
     * Replaces the plugin tab list with the registered extensions; tabs that report themselves
     * invisible stay in the list but are never added to the accordion.
     */
    protected void addPluginTabs() {
        navigatorTabs = pluginRegistry.getExtensions(app, "navigatorTab");
        for (NavigatorTab navigatorTab : navigatorTabs) {
            if (navigatorTab.isVisible()) {
                // A tab with a position is inserted at that index; a tab without one is appended
                // after the existing sections.
                if (navigatorTab.getPosition() != null) {
                    accordion.addTab(navigatorTab.getComponent(), navigatorTab.getCaption(),
                        navigatorTab.getIcon(), navigatorTab.getPosition());
                    // Position 0 puts the tab first and also selects it, which fires the selection
                    // listener and posts that tab's help context.
                    if (navigatorTab.getPosition() == 0) {
                        accordion.setSelectedTab(navigatorTab.getComponent());
                    }
                } else {
                    accordion.addTab(navigatorTab.getComponent(), navigatorTab.getCaption(),
                        navigatorTab.getIcon());
                }
            }
        }
    }

    @Subscribe
    public void onScreenOpened(ScreenOpenedEvent event) {
        Screen screen = event.getScreen();
        GenericUiNavigatorContent genericUi = app.getBean(GenericUiNavigatorContent.class);
        accordion.setSelectedTab(genericUi);
        genericUi.openScreenDesigner(screen);

        if (event.isPaletteRequested()) {
            if (sidebar.getCurrentPage() instanceof ScreenDesignPage) {
                ((ScreenDesignPage) sidebar.getCurrentPage()).togglePalette(true);
            }
        }

        genericUi.selectScreen(screen);
    }

    @Subscribe
    public void onScreenRefresh(ScreenRefreshEvent event) {
        GenericUiNavigatorContent genericUi = app.getBean(GenericUiNavigatorContent.class);
        Object selectScreen = null;
        if (accordion.getSelectedTab() == genericUi) {
            selectScreen = genericUi.getSelectedValue();
        } else {
            accordion.setSelectedTab(genericUi);
        }
        genericUi.createScreen(selectScreen);
    }

    @Subscribe
    public void onEntityOpened(EntitySelectedEvent event) {
        Entity entity = event.getEntity();
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        if (!dataModel.isEditableEntity(entity)) {
            app.showNotification(messages.getMessage("Navigator.unsupportedEntity"));
        } else {
            accordion.setSelectedTab(dataModel);
            dataModel.openEntity(entity, false);
            dataModel.selectEntity(entity);
        }
    }

    @Subscribe
    public void onEntityRefresh(EntityRefreshEvent event) {
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        Object selectEntity = null;
        if (accordion.getSelectedTab() == dataModel) {
            selectEntity = dataModel.getSelectedValue();
        } else {
            accordion.setSelectedTab(dataModel);
        }
        dataModel.editEntity(true, selectEntity);
    }

    @Subscribe
    public void onModelOpened(ListenerOpenEvent event) {
        EntityListener listener = event.getEntityListener();
        MiddlewareNavigatorContent middleware = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(middleware);
        middleware.openEntityListener(listener, false);
        middleware.showEntityListener(listener);
    }

    @Subscribe
    public void onModelRefresh(ModelRefreshEvent event) {
        MiddlewareNavigatorContent middleware = app.getBean(MiddlewareNavigatorContent.class);
        Object entityListener = null;
        if (accordion.getSelectedTab() == middleware) {
            entityListener = middleware.getSelectedValue();
        } else {
            accordion.setSelectedTab(middleware);
        }
        middleware.editEntityListener(true, entityListener);
    }

    @Subscribe
    public void onEnumOpened(TransactionListenerOpenedEvent event) {
        TransactionListener listener = event.getTransactionListener();
        MiddlewareNavigatorContent middleware = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(middleware);
        middleware.openTransactionListener(listener, false);
        middleware.showTransactionListener(listener);
    }

    @Subscribe
    public void onEnumRefresh(TransactionListenerRefreshEvent event) {
        MiddlewareNavigatorContent middleware = app.getBean(MiddlewareNavigatorContent.class);
        Object selectTransaction = null;
        if (accordion.getSelectedTab() == middleware) {
            selectTransaction = middleware.getSelectedValue();
        } else {
            accordion.setSelectedTab(middleware);
        }
        middleware.editTransactionListener(true, selectTransaction);

    }

    @Subscribe
    public void onViewOpened(ViewOpenedEvent event) {
        View view = event.getView();
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModel);
        dataModel.openView(view, false);
        dataModel.selectView(view);
    }

    @Subscribe
    public void onViewRefresh(ViewRefreshEvent event) {
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        Object selectedView = null;
        if (accordion.getSelectedTab() == dataModel) {
            selectedView = dataModel.getSelectedValue();
        } else {
            accordion.setSelectedTab(dataModel);
        }
        dataModel.editView(true, selectedView);
    }

    @Subscribe
    public void onGenericItemOpened(GenericItemOpenedEvent event) {
        ComponentDescriptor path = event.getDescriptor();

        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModel);
        dataModel.openRestQuery(path, false);
        dataModel.onRestQueryRemoved(path);
    }

    @Subscribe
    public void onDataModelShown(DataModelShownEvent event) {
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModel);
        dataModel.editRestQuery(true, null);
    }

    @Subscribe
    public void onPropertyOpened(ServiceOpenedEvent event) {
        Service def = event.getService();
        if (event.isShowInNavigator()) {
            MiddlewareNavigatorContent middleware = app.getBean(MiddlewareNavigatorContent.class);
            accordion.setSelectedTab(middleware);
            middleware.openService(def, false);
            middleware.showService(def);
        }
    }

    @Subscribe
    public void onPropertyRefresh(ServiceRefreshEvent event) {
        MiddlewareNavigatorContent middleware = app.getBean(MiddlewareNavigatorContent.class);
        Object selectService = null;
        if (accordion.getSelectedTab() == middleware) {
            selectService = middleware.getSelectedValue();
        } else {
            accordion.setSelectedTab(middleware);
        }
        middleware.editService(true, selectService);
    }

    @Subscribe
    public void onEnumItemOpened(EnumItemOpenedEvent event) {
        Enum e = event.getEnum();
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModel);
        dataModel.openEnum(e, false);
        dataModel.selectEnum(e);
    }

    @Subscribe
    public void onEnumItemRefresh(EnumItemRefreshEvent event) {
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        Object selectEnum = null;
        if (accordion.getSelectedTab() == dataModel) {
            selectEnum = dataModel.getSelectedValue();
        } else {
            accordion.setSelectedTab(dataModel);
        }
        dataModel.editEnum(true, selectEnum);
    }

    @Subscribe
    public void onPathOpened(PathOpenedEvent event) {
        Path path = event.getPath();

        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        if (dataModel.selectPath(path)) {
            accordion.setSelectedTab(dataModel);
            dataModel.openResourceFile(path);
        }

        GenericUiNavigatorContent genericUiNavigator = app.getBean(GenericUiNavigatorContent.class);
        if (genericUiNavigator.selectPath(path)) {
            accordion.setSelectedTab(genericUiNavigator);
            genericUiNavigator.openPathEditor(path);
        }
    }

    @Subscribe
    public void onFileOpened(FileOpenedEvent event) {
        GenericUiNavigatorContent genericUiNavigator = app.getBean(GenericUiNavigatorContent.class);
        accordion.setSelectedTab(genericUiNavigator);
        genericUiNavigator.openPathEditor(event.getPath());
    }

    @Subscribe
    public void onProjectRequested(ProjectRequestedEvent event) {
        ProjectPropertiesPage page = app.getBean(ProjectPropertiesPage.class);
        sidebar.showPage(page);
    }

    @Subscribe
    public void onGenericUiReset(GenericUiResetEvent event) {
        GenerateDbUpdatesController generateDbUpdatesController = app.getBean(GenerateDbUpdatesController.class);
        generateDbUpdatesController.startGeneration();
    }

    @Subscribe
    public void onCloudDeploymentShown(CloudDeploymentShownEvent event) {
        DeploymentDesignPage deploymentDesignPage = app.getBean(DeploymentDesignPage.class);
        sidebar.showPage(deploymentDesignPage);
    }

    @Subscribe
    public void onAppShown(AppShownEvent event) {
        AppConfigPage appPage = app.getBean(AppConfigPage.class);
        appPage.reload();
        sidebar.showPage(appPage);
    }

    @Subscribe
    public void onPmShown(ThemeVariablesShownEvent event) {
        ThemeVariablesPage themeVariables = app.getBean(ThemeVariablesPage.class);
        themeVariables.setThemeName(event.getThemeName());
        sidebar.showPage(themeVariables);
    }

    @Subscribe
    public void onPmAppShown(AppPropertiesShownEvent event) {
        AppPropertiesEditPage appPropertiesEditPage = app.getBean(AppPropertiesEditPage.class);
        sidebar.showPage(appPropertiesEditPage);
    }

    @Subscribe
    public void onAppLockChanged(AppLockChangedEvent event) {
        appInfo.getAppLock().runLocked(new DeferredVisibility(this, event));
    }

    @Subscribe
    public void onMiddlewareSelected(ListenerAddedEvent event) {
        accordion.setSelectedTab(middlewareTab);
    }

    @Subscribe
    public void onRefreshTab(RefreshTabEvent event) {
        PageView currentPage = sidebar.getCurrentPage();
        if (currentPage == null)
            return;
        if (!(currentPage instanceof AccordionAware))
            return;
        if (((AccordionAware) currentPage).hasUnsavedChanges())
            return;
        ((AccordionAware) currentPage).setAccordion(accordion);
    }

    @Subscribe
    public void onPluginsChanged(ProjectChangeEvent event) {
        // changes made by the project itself are ignored
        if (event.getOrigin() instanceof ProjectEventSource)
            return;
        // Only the flags named in the change set are rechecked; for example a change set holding
        // just "webClient" recomputes the generic UI section from isUi and leaves the polymer and
        // middleware sections as they were.
        ChangeSet changeSet = event.getChanges();
        if (changeSet.contains("polymerClient")) {
            polymerTabSheet.setVisible(appInfo.isPolymerClient());
        }
        if (changeSet.contains("core")) {
            coreTabSheet.setVisible(appInfo.isCore());
        }
        if (changeSet.contains("gui") || changeSet.contains("webClient") || changeSet.contains("desktopClient")) {
            uiTabSheet.setVisible(appInfo.isUi());
        }
    }

    @Subscribe
    public void onPolymerRequested(PolymerTemplateRequestedEvent event) {
        PolymerTemplatePage polymerTemplatePage = app.getBean(PolymerTemplatePage.class);
        if (polymerTemplatePage.prepare("", null, null)) {
            sidebar.showPage(polymerTemplatePage);
        }
    }

    @Subscribe
    public void onPolymerComponentOpened(PolymerComponentOpenedEvent event) {
        PolymerComponent component = event.getComponent();

        PolymerNavigatorContent polymerContent = app.getBean(PolymerNavigatorContent.class);
        accordion.setSelectedTab(polymerContent);
        polymerContent.setComponent(component);
        polymerContent.selectComponent(component);
    }

    @Subscribe
    public void onPolymerSelected(PolymerSelectedEvent event) {
        accordion.setSelectedTab(polymerTabSheet);
    }

    /**
     * Refreshes the selected section when it supports refresh and returns true; otherwise returns
     * false and changes nothing.
     */
    public boolean hasSelectedTabFocus() {
        if (accordion.getSelectedTab() instanceof Refreshable) {
            ((Refreshable) accordion.getSelectedTab()).refresh();
            return true;
        }
        return false;
    }

    /**
     * Moves the selection one section forward or back, skipping hidden ones, then refreshes or
     * focuses the new section's content.
     */
    public void selectNextTab(boolean forward) {
        int position = accordion.getTabPosition(accordion.getTab(accordion.getSelectedTab()));

        // cycle through the tabs, wrapping around and skipping hidden ones
        do {
            // Wraps at both ends: with 6 sections, stepping forward from 5 gives 6, which equals
            // the count and becomes 0; stepping back from 0 gives -1, which becomes -1 + 6 = 5.
            // The count includes plugin tabs.
            position = forward ? position + 1 : position - 1;
            if (position == -1) {
                position += accordion.getComponentCount();
            } else if (position == accordion.getComponentCount()) {
                position = 0;
            }
        } while (!accordion.getTab(position).isVisible());

        // Selecting by position fires the change listener, so a help-context event is posted for
        // the new section.
        accordion.setSelectedTab(position);

        Component selectedTab = accordion.getSelectedTab();
        // The refresh check comes first, so content that supports refresh is refreshed and not
        // focused; project content gets its edit button focused, the search panel its first field,
        // and any other content gets neither.
        if (selectedTab instanceof Refreshable) {
            ((Refreshable) selectedTab).refresh();
        } else if (selectedTab instanceof ProjectNavigatorContent) {
            ((ProjectNavigatorContent) selectedTab).focusEditButton();
        } else if (selectedTab instanceof FtsNavigatorPanel) {
            ((FtsNavigatorPanel) selectedTab).focusFirstField();
        }
    }
}
