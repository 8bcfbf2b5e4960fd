/*
 * Builds the studio navigator as a full-size Vaadin accordion. It has one tab per project area
 * (project, data model, generic UI, frontend, middleware, other) plus any tabs contributed by
 * plugins, and each built-in tab is shown or hidden from project flags. The constructor registers
 * the navigator on the event engine. Its @Subscribe handlers turn go-to and new-item events into a
 * tab switch followed by calls on that tab's content, or into opening a page in the page
 * container. When the active tab changes or the page container closes its page, it posts a
 * help-context event naming the selected tab, and stop undoes the registration.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.fts.FtsConfigLoader;
import com.telsaria.studio.backend.plugin.ExtensionConstructedListener;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.plugin.ProjectExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FtsToggleEvent;
import com.telsaria.studio.common.events.GoToAppComponentDescriptorEvent;
import com.telsaria.studio.common.events.GoToAppPropertiesSourceEvent;
import com.telsaria.studio.common.events.GoToDbManager;
import com.telsaria.studio.common.events.GoToDeploymentSettingsEvent;
import com.telsaria.studio.common.events.GoToEntityEvent;
import com.telsaria.studio.common.events.GoToEntityListenerEvent;
import com.telsaria.studio.common.events.GoToEnumEvent;
import com.telsaria.studio.common.events.GoToMainMenuEvent;
import com.telsaria.studio.common.events.GoToMessagesPackEvent;
import com.telsaria.studio.common.events.GoToPolymerComponentEvent;
import com.telsaria.studio.common.events.GoToProjectProperties;
import com.telsaria.studio.common.events.GoToRestQueryEvent;
import com.telsaria.studio.common.events.GoToScreenEvent;
import com.telsaria.studio.common.events.GoToServiceEvent;
import com.telsaria.studio.common.events.GoToThemeVariablesEvent;
import com.telsaria.studio.common.events.GoToTransactionListenerEvent;
import com.telsaria.studio.common.events.GoToViewEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ListenersNavigatorPositioningEvent;
import com.telsaria.studio.common.events.NewEntityEvent;
import com.telsaria.studio.common.events.NewEntityListenerEvent;
import com.telsaria.studio.common.events.NewEnumEvent;
import com.telsaria.studio.common.events.NewPolymerComponentEvent;
import com.telsaria.studio.common.events.NewRestQueryEvent;
import com.telsaria.studio.common.events.NewScreenEvent;
import com.telsaria.studio.common.events.NewServiceEvent;
import com.telsaria.studio.common.events.NewTransactionListenerEvent;
import com.telsaria.studio.common.events.NewViewEvent;
import com.telsaria.studio.common.events.PolymerComponentCreatedEvent;
import com.telsaria.studio.common.events.PolymerLoadedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreensNavigatorPositioningEvent;
import com.telsaria.studio.common.events.SelectActiveNodeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.NavigablePage;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.TreeNavigatorContent;
import com.telsaria.studio.ui.appcomponent.AppComponentDescriptorPage;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.GenerateDbUpdatesButtonFactory;
import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.telsaria.studio.ui.plugin.NavigatorTab;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.polymer.PolymerNavigatorContent;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowse;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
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

public class Navigator extends VerticalLayout implements PageContainer.Listener {

    /**
     * Single accordion holding every navigator tab; tab identity checks throughout compare its
     * selected component against the content fields below.
     */
    private Accordion accordion;

    private EventEngine eventEngine;

    private ProjectNavigatorContent projectContent;
    private GenericUiNavigatorContent genericUiContent;
    private DataModelNavigatorContent dataModelContent;
    private MiddlewareNavigatorContent middlewareContent;
    private PolymerNavigatorContent polymerContent;
    /**
     * Tab handles kept only for the tabs whose visibility can change after construction, so
     * handlers can toggle them without looking them up again.
     */
    private TabSheet.Tab genericUiTab;
    private TabSheet.Tab middlewareTab;
    private TabSheet.Tab polymerTab;
    TabSheet.Tab otherTab;
    private PluginsRepository pluginsRepository;
    private App app;
    private Messages msg;
    private OtherNavigatorContent otherContent;
    private PageContainer pageContainer;
    private Project project;
    private ProjectExtensionConstructedListenerHolder projectExtensionPointListenerHolder;
    /**
     * Replaced wholesale by addTabsFromPlugins; postHelpContextChangeEvent scans it when the
     * selected tab is none of the built-in contents, and it starts empty so that scan finds
     * nothing.
     */
    private List<NavigatorTab> pluginNavigatorTabs = new ArrayList<>();

    public Navigator(EventEngine eventEngine, Messages msg, PageContainer pageContainer, ProjectNavigatorContent projectContent,
                     GenericUiNavigatorContent genericUiContent, DataModelNavigatorContent dataModelContent,
                     OtherNavigatorContent otherContent, MiddlewareNavigatorContent middlewareContent,
                     PolymerNavigatorContent polymerContent,
                     PluginsRepository pluginsRepository, App app, ServiceLoader serviceLoader, Project project,
                     FtsConfigLoader ftsLoader, ProjectExtensionConstructedListenerHolder projectExtensionPointListenerHolder) {
        this.eventEngine = eventEngine;
        this.projectContent = projectContent;
        this.genericUiContent = genericUiContent;
        this.dataModelContent = dataModelContent;
        this.otherContent = otherContent;
        this.middlewareContent = middlewareContent;
        this.polymerContent = polymerContent;
        this.pluginsRepository = pluginsRepository;
        this.pageContainer = pageContainer;
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.projectExtensionPointListenerHolder = projectExtensionPointListenerHolder;
        // Registration must come before any event can target this instance; stop is the only place
        // it is undone.
        eventEngine.register(this);

        setSizeFull();

        accordion = new Accordion();
        DebugIdHelper.setDebugId(accordion, "NAVIGATOR_ACCORDION");

        accordion.setStyleName("navigator");
        accordion.setHeight("100%");
        accordion.setWidth("100%");

        // Tabs are appended in this order, which is also the cycling order used by changeTab:
        // project, data model, generic UI, frontend, middleware, other.
        accordion.addTab(projectContent, msg.get("Navigator.properties"), null);
        accordion.addTab(dataModelContent, msg.get("Navigator.dataModel"), null);

        genericUiTab = accordion.addTab(genericUiContent, msg.get("Navigator.genericUI"), null);
        // The generic UI, frontend and middleware tabs start hidden when the project lacks the
        // matching module; onProjectChange re-evaluates them later.
        genericUiTab.setVisible(project.isUi());

        // The caption depends on the frontend technology and is recomputed in onPolymerLoaded once
        // the frontend project is loaded.
        polymerTab = accordion.addTab(polymerContent, getFrontTabCaption());
        polymerTab.setVisible(project.isPolymerClient());

        middlewareTab = accordion.addTab(middlewareContent, msg.get("Navigator.middleware"), null);
        middlewareTab.setVisible(project.isCore());

        otherTab = accordion.addTab(otherContent, msg.get("Navigator.other"), null);
        // Visibility of the other tab follows the full-text-search setting; it is changed
        // afterwards only through onFtsToggle, not onProjectChange.
        otherTab.setVisible(ftsLoader.isFts());

        // Registered under the same extension key, navigatorTab, that addTabsFromPlugins uses to
        // fetch plugin tabs.
        projectExtensionPointListenerHolder.addListener("navigatorTab", new NavigatorTabReloader(this));

        addComponent(accordion);
        // Expand ratio 1 gives the accordion all spare vertical space in this layout.
        setExpandRatio(accordion, 1);

        // The project tab is the initial selection.
        accordion.setSelectedTab(projectContent);

        // The change listener is added only after the initial selection above, so that selection
        // does not reach it; the first help context is posted by start instead.
        accordion.addSelectedTabChangeListener(new NavigatorTabChangeListener(this));

        // Lets pageChanged react when the page container switches or closes its page.
        pageContainer.addListener(this);
    }

    /**
     * Runs after construction; with the project content still selected, the first help context
     * posted is project unless the selection has changed in between.
     */
    @PostConstruct
    public void start() {
        postHelpContextChangeEvent();
    }

    /**
     * Unregistering stops a destroyed navigator from still receiving bus events.
     */
    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }


    @Subscribe
    public void onScreensNavigatorPositioning(ScreensNavigatorPositioningEvent event) {
        accordion.setSelectedTab(genericUiContent);
    }

    /**
     * Maps the selected built-in content to a fixed help key. For example, a selected
     * dataModelContent posts data_model. If no built-in content matches, the plugin tabs are
     * searched and the first one whose component is selected posts its caption and help content.
     * When nothing matches at all, no event is posted.
     */
    void postHelpContextChangeEvent() {
        String tab = null;
        if (accordion.getSelectedTab() == projectContent) {
            tab = "project";
        } else if (accordion.getSelectedTab() == dataModelContent) {
            tab = "data_model";
        } else if (accordion.getSelectedTab() == genericUiContent) {
            tab = "generic_ui";
        } else if (accordion.getSelectedTab() == polymerContent) {
            tab = "polymer_ui";
        } else if (accordion.getSelectedTab() == middlewareContent) {
            tab = "middleware";
        } else if (accordion.getSelectedTab() == otherContent) {
            tab = "other";
        }
        if (tab == null) {
            for (NavigatorTab pluginNavigatorTab : pluginNavigatorTabs) {
                if (accordion.getSelectedTab() == pluginNavigatorTab.getComponent()) {
                    eventEngine.post(new HelpContextChangeEvent(
                            this,
                            "navigator",
                            pluginNavigatorTab.getCaption(),
                            null, pluginNavigatorTab.getHelpContent()));
                    // Return stops the scan at the first matching plugin tab.
                    return;
                }
            }
        } else {
            eventEngine.post(new HelpContextChangeEvent(this, "navigator", tab, null));
        }

    }

    /**
     * Only a closed page (null current page) hands help context back to the navigator; switching
     * to another page leaves it to that page.
     */
    @Override
    public void pageChanged(@Nullable Page prevPage, @Nullable Page currPage) {
        if (currPage == null) {
            postHelpContextChangeEvent();
        }
    }

    /**
     * Fetches the plugin navigator tabs and adds only the visible ones. A tab with a position is
     * inserted at that index, so position 0 puts it before the project tab and also selects it. A
     * tab without a position is appended after the built-in tabs. The cast is unchecked, so each
     * bean is assumed to be a NavigatorTab.
     */
    protected void addTabsFromPlugins() {
        pluginNavigatorTabs = (List<NavigatorTab>) pluginsRepository.getExtensionBeans(app, "navigatorTab");
        for (NavigatorTab navaigatorTab : pluginNavigatorTabs) {
            if (navaigatorTab.isVisible()) {
                if (navaigatorTab.getPosition() != null) {
                    accordion.addTab(navaigatorTab.getComponent(), navaigatorTab.getCaption(),
                            navaigatorTab.getIcon(), navaigatorTab.getPosition());
                    if (navaigatorTab.getPosition() == 0) {
                        accordion.setSelectedTab(navaigatorTab.getComponent());
                    }
                } else {
                    accordion.addTab(navaigatorTab.getComponent(), navaigatorTab.getCaption(),
                            navaigatorTab.getIcon());
                }
            }
        }
    }

    /**
     * Opens the screen designer, then selects the screen in the generic UI tree; the content is
     * taken from app rather than from the injected field.
     */
    @Subscribe
    public void onGoToScreen(GoToScreenEvent event) {
        Screen screen = event.getScreen();

        GenericUiNavigatorContent genericUiNavigatorContent = app.getBean(GenericUiNavigatorContent.class);

        accordion.setSelectedTab(genericUiNavigatorContent);

        genericUiNavigatorContent.designScreen(screen);

        // The palette is moved only when the event asks for it and the page current after
        // designScreen is a ScreenDesignPage; any other page leaves the palette untouched.
        if (event.isPaletteToLeft() && pageContainer.getPage() instanceof ScreenDesignPage) {
            ScreenDesignPage screenPage = (ScreenDesignPage) pageContainer.getPage();
            screenPage.togglePalette(true);
        }

        genericUiNavigatorContent.selectScreen(screen);
    }

    /**
     * Same pattern as the other new-item handlers: when the generic UI tab is already selected,
     * its current tree value is passed as context to the template designer. Otherwise the tab is
     * selected first and the designer gets null.
     */
    @Subscribe
    public void onNewScreenEvent(NewScreenEvent event) {
        GenericUiNavigatorContent navigatorContent = app.getBean(GenericUiNavigatorContent.class);

        Object value = null;

        if (accordion.getSelectedTab() == navigatorContent)
            value = navigatorContent.getTreeValue();
        else
            accordion.setSelectedTab(navigatorContent);

        navigatorContent.openTemplateDesigner(value);
    }

    /**
     * Unsupported entities only raise a notification and return before any tab switch, so the
     * navigator stays where it was.
     */
    @Subscribe
    public void onGoToEntity(GoToEntityEvent event) {
        Entity entity = event.getEntity();
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        if (!dataModelNavigatorContent.isSupportedEntity(entity)) {
            app.showWrapNotification(msg.get("Navigator.unsupportedEntity"));
            return;
        }
        accordion.setSelectedTab(dataModelNavigatorContent);

        // Designer is opened before the tree selection, in the same order as the other go-to
        // handlers.
        dataModelNavigatorContent.designEntity(entity, false);
        dataModelNavigatorContent.selectEntity(entity);
    }

    /**
     * The tree value is taken only when the data model tab was already active, so the new entity
     * can use the user's current tree selection; after a tab switch the designer receives null.
     */
    @Subscribe
    public void onNewEntity(NewEntityEvent event) {
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);

        Object value = null;

        if (accordion.getSelectedTab() == dataModelNavigatorContent)
            value = dataModelNavigatorContent.getTreeValue();
        else
            accordion.setSelectedTab(dataModelNavigatorContent);
        dataModelNavigatorContent.openEntityDesigner(true, value);
    }

    /**
     * Go-to handlers for listeners, views, REST queries and enums all follow one sequence: select
     * the owning tab, open the designer with false, then select the item in that tab's tree.
     */
    @Subscribe
    public void onGoToEntityListener(GoToEntityListenerEvent event) {
        EntityListener listener = event.getListener();
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(navigatorContent);
        navigatorContent.designEntityListener(listener, false);
        navigatorContent.selectEntityListener(listener);
    }

    /**
     * Entity listeners live under the middleware tab; the tree value is forwarded only when that
     * tab was already selected.
     */
    @Subscribe
    public void onNewEntityListener(NewEntityListenerEvent event) {
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);

        Object value = null;

        if (accordion.getSelectedTab() == navigatorContent)
            value = navigatorContent.getTreeValue();
        else
            accordion.setSelectedTab(navigatorContent);

        navigatorContent.openEntityListenerDesigner(true, value);
    }

    @Subscribe
    public void onGoToTransactionListener(GoToTransactionListenerEvent event) {
        TransactionListener listener = event.getListener();
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(navigatorContent);
        navigatorContent.designTransactionListener(listener, false);
        navigatorContent.selectTransactionListener(listener);
    }

    /**
     * Same context rule as onNewEntityListener, applied to transaction listeners in the middleware
     * tab.
     */
    @Subscribe
    public void onNewTransactionListener(NewTransactionListenerEvent event) {
        MiddlewareNavigatorContent navigatorContent = app.getBean(MiddlewareNavigatorContent.class);

        Object value = null;

        if (accordion.getSelectedTab() == navigatorContent)
            value = navigatorContent.getTreeValue();
        else
            accordion.setSelectedTab(navigatorContent);

        navigatorContent.openTransactionListenerDesigner(true, value);
    }

    @Subscribe
    public void onGoToView(GoToViewEvent event) {
        View view = event.getView();
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModelNavigatorContent);
        dataModelNavigatorContent.designView(view, false);
        dataModelNavigatorContent.selectView(view);
    }

    /**
     * Same context rule as onNewEntity, applied to views in the data model tab.
     */
    @Subscribe
    public void onNewView(NewViewEvent event) {
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);

        Object value = null;

        if (accordion.getSelectedTab() == dataModelNavigatorContent)
            value = dataModelNavigatorContent.getTreeValue();
        else
            accordion.setSelectedTab(dataModelNavigatorContent);

        dataModelNavigatorContent.openViewDesigner(true, value);
    }

    @Subscribe
    public void onGoToRestQuery(GoToRestQueryEvent event) {
        RestQuery restQuery = event.getRestQuery();
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModelNavigatorContent);
        dataModelNavigatorContent.designRestQuery(restQuery, false);
        dataModelNavigatorContent.selectRestQuery(restQuery);
    }

    /**
     * Unlike the other new-item handlers, a new REST query always gets null context, even when the
     * data model tab is already selected.
     */
    @Subscribe
    public void onNewRestQuery(NewRestQueryEvent event) {
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModelNavigatorContent);
        dataModelNavigatorContent.openRestQueryDesigner(true, null);
    }

    /**
     * Services are only navigated to when the event's select flag is set; otherwise the event is
     * ignored.
     */
    @Subscribe
    public void onGoToService(GoToServiceEvent event) {
        Service service = event.getService();
        if (event.isSelect()) {
            MiddlewareNavigatorContent middlewareNavigatorContent = app.getBean(MiddlewareNavigatorContent.class);
            accordion.setSelectedTab(middlewareNavigatorContent);
            middlewareNavigatorContent.designService(service, false);
            middlewareNavigatorContent.selectService(service);
        }
    }

    /**
     * When middleware is already the active tab its tree value becomes the context for the new
     * service, otherwise null.
     */
    @Subscribe
    public void onNewService(NewServiceEvent event) {
        MiddlewareNavigatorContent middlewareNavigatorContent = app.getBean(MiddlewareNavigatorContent.class);
        Object value = null;
        if (accordion.getSelectedTab() == middlewareNavigatorContent)
            value = middlewareNavigatorContent.getTreeValue();
        else
            accordion.setSelectedTab(middlewareNavigatorContent);
        middlewareNavigatorContent.openServiceDesigner(true, value);

    }

    @Subscribe
    public void onGoToEnum(GoToEnumEvent event) {
        // The fully qualified name keeps the studio model Enum apart from java.lang.Enum.
        com.telsaria.studio.common.model.Enum projectEnum = event.getProjectEnum();
        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModelNavigatorContent);
        dataModelNavigatorContent.designEnum(projectEnum, false);
        dataModelNavigatorContent.selectEnum(projectEnum);
    }

    /**
     * Enums are created in the data model tab, with the same tree-value rule as the other new-item
     * handlers.
     */
    @Subscribe
    public void onNewEnum(NewEnumEvent event) {
        DataModelNavigatorContent enumsNavigatorContent = app.getBean(DataModelNavigatorContent.class);
        Object value = null;
        if (accordion.getSelectedTab() == enumsNavigatorContent)
            value = enumsNavigatorContent.getTreeValue();
        else
            accordion.setSelectedTab(enumsNavigatorContent);
        enumsNavigatorContent.openEnumDesigner(true, value);
    }

    /**
     * Each tab is asked in turn whether it holds the message pack; only a tab whose selectMessage
     * returns true is selected and opens the messages designer. If both return true, generic UI
     * ends up as the selected tab.
     */
    @Subscribe
    public void onGoToMessagesPack(GoToMessagesPackEvent event) {
        Path msgPackDir = event.getMsgPackDir();

        DataModelNavigatorContent dataModelNavigatorContent = app.getBean(DataModelNavigatorContent.class);

        if (dataModelNavigatorContent.selectMessage(msgPackDir)) {
            accordion.setSelectedTab(dataModelNavigatorContent);
            dataModelNavigatorContent.designMessages(msgPackDir);
        }

        GenericUiNavigatorContent genericUiNavigatorContent = app.getBean(GenericUiNavigatorContent.class);

        if (genericUiNavigatorContent.selectMessage(msgPackDir)) {
            accordion.setSelectedTab(genericUiNavigatorContent);
            genericUiNavigatorContent.designMessages(msgPackDir);
        }

    }

    /**
     * The main menu designer belongs to the generic UI tab and is opened for the event's module.
     */
    @Subscribe
    public void onGoToMainMenu(GoToMainMenuEvent event) {
        GenericUiNavigatorContent genericUiNavigatorContent = app.getBean(GenericUiNavigatorContent.class);
        accordion.setSelectedTab(genericUiNavigatorContent);

        genericUiNavigatorContent.openMenuDesigner(event.getModule());
    }

    /**
     * Project properties open as a page in the page container without changing the accordion tab.
     */
    @Subscribe
    public void onGoToProjectProperties(GoToProjectProperties event) {
        ProjectPropertiesPage page = app.getBean(ProjectPropertiesPage.class);

        pageContainer.openPage(page);
    }

    /**
     * Database management is delegated to the DB-updates button factory; the navigator selection
     * is not touched.
     */
    @Subscribe
    public void onGoToDbManager(GoToDbManager event) {
        GenerateDbUpdatesButtonFactory dbUpdatesButtonFactory = app.getBean(GenerateDbUpdatesButtonFactory.class);

        dbUpdatesButtonFactory.openDbManager();
    }

    @Subscribe
    public void onGoToDeploymentSettings(GoToDeploymentSettingsEvent event) {
        DeploymentDesignPage deploymentPage = app.getBean(DeploymentDesignPage.class);

        pageContainer.openPage(deploymentPage);
    }

    /**
     * The descriptor page is activated before it is opened.
     */
    @Subscribe
    public void onGoToAppComponentDescriptors(GoToAppComponentDescriptorEvent event) {
        AppComponentDescriptorPage appComponentDescriptorPage = app.getBean(AppComponentDescriptorPage.class);
        appComponentDescriptorPage.activate();

        pageContainer.openPage(appComponentDescriptorPage);
    }

    /**
     * The theme info from the event is passed to init before the page is opened, so it is in place
     * when the page shows.
     */
    @Subscribe
    public void onGoToThemeVariables(GoToThemeVariablesEvent event) {
        ThemeVariablesPage themeVariablesPage = app.getBean(ThemeVariablesPage.class);
        themeVariablesPage.init(event.getThemeInfo());

        pageContainer.openPage(themeVariablesPage);
    }

    @Subscribe
    public void onGoToAppPropertiesSource(GoToAppPropertiesSourceEvent event) {
        AppPropertiesEditPage appPropertiesEditPage = app.getBean(AppPropertiesEditPage.class);

        pageContainer.openPage(appPropertiesEditPage);
    }

    /**
     * The visibility change is not applied here; it is run through the project's app lock as a
     * DeferredVisibility built from this navigator and the event.
     */
    @Subscribe
    public void onFtsToggle(final FtsToggleEvent event) {
        project.getAppLock().execute(new DeferredVisibility(this, event));
    }

    @Subscribe
    public void onListenersNavigatorPositioning(ListenersNavigatorPositioningEvent event) {
        accordion.setSelectedTab(middlewareContent);
    }


    /**
     * Only an existing object on a navigable page is highlighted. A missing page, a page that is
     * not navigable, or one editing a new object returns early, because a new object may not yet
     * have a node to select.
     */
    @Subscribe
    public void onSelectActiveNode(SelectActiveNodeEvent event) {
        Page currPage = pageContainer.getPage();
        if (currPage == null) {
            return;
        }
        if (!(currPage instanceof NavigablePage)) {
            return;
        }
        if (((NavigablePage) currPage).isNew()) {
            return;
        }
        ((NavigablePage) currPage).selectEditableObject(accordion);
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Changes reported by the file watcher are ignored; only other sources can change tab
        // visibility here.
        if (event.getSource() instanceof FileWatcher)
            return;

        Changes changes = event.getChanges();

        // Each tab is re-evaluated only when one of its own flags changed. For example, a change
        // to webClient alone re-evaluates the generic UI tab and leaves the frontend and
        // middleware tabs as they are.
        if (changes.isChanged("polymerClient"))
            polymerTab.setVisible(project.isPolymerClient());
        if (changes.isChanged("core"))
            middlewareTab.setVisible(project.isCore());
        if (changes.isChanged("gui") || changes.isChanged("webClient") || changes.isChanged("desktopClient"))
            genericUiTab.setVisible(project.isUi());
    }


    /**
     * The template browser page is opened only when activate succeeds with an empty string and no
     * other arguments.
     */
    @Subscribe
    public void onNewPolymerComponent(NewPolymerComponentEvent event) {
        PolymerTemplateBrowse templateBrowse = app.getBean(PolymerTemplateBrowse.class);
        if (templateBrowse.activate("", null, null)) {
            pageContainer.openPage(templateBrowse);
        }
    }

    /**
     * Opens the frontend component designer and then highlights the component in the frontend
     * tree.
     */
    @Subscribe
    public void onGoToPolymerComponent(GoToPolymerComponentEvent event) {
        PolymerComponent component = event.getComponent();
        PolymerNavigatorContent polymerNavigatorContent = app.getBean(PolymerNavigatorContent.class);
        accordion.setSelectedTab(polymerNavigatorContent);
        polymerNavigatorContent.openDesigner(component);
        polymerNavigatorContent.selectComponentInTree(component);
    }

    /**
     * Selects by tab handle rather than by component, so the frontend tab becomes active once a
     * component is created.
     */
    @Subscribe
    public void onComponentCreated(PolymerComponentCreatedEvent event) {
        accordion.setSelectedTab(polymerTab);
    }

    /**
     * Refreshes the frontend caption once its project is loaded, since the base technology feeds
     * getFrontTabCaption.
     */
    @Subscribe
    public void onPolymerLoaded(PolymerLoadedEvent event) {
        polymerTab.setCaption(getFrontTabCaption());
    }

    /**
     * Returns true only when the selected tab is a tree-based content, after focusing its tree;
     * other tabs are left unfocused and false is returned.
     */
    public boolean focusTreeIfOpened() {
        if (accordion.getSelectedTab() instanceof TreeNavigatorContent) {
            ((TreeNavigatorContent) accordion.getSelectedTab()).focusTree();
            return true;
        }
        return false;
    }

    /**
     * Moves the selection one tab forward or back with wrap-around, skipping hidden tabs. With 6
     * tabs and position 5 selected, going forward gives 6, which equals the count and wraps to 0.
     * Going back from 0 gives -1, and adding 6 wraps it to 5. The loop repeats until it reaches a
     * visible tab.
     */
    public void changeTab(boolean next) {
        // Current position of the selected tab, the starting point for the step.
        int nextIdx = accordion.getTabPosition(accordion.getTab(accordion.getSelectedTab()));
        do {
            nextIdx = next ? ++nextIdx : --nextIdx;
            if (nextIdx == -1)
                nextIdx += accordion.getComponentCount();
            else if (nextIdx == accordion.getComponentCount())
                nextIdx = 0;
        } while (!accordion.getTab(nextIdx).isVisible());
        // Focus then goes to the natural control of the new tab: a tree for tree-based contents,
        // otherwise the edit button of the project or other content.
        accordion.setSelectedTab(nextIdx);
        Component selected = accordion.getSelectedTab();
        if (selected instanceof TreeNavigatorContent) {
            ((TreeNavigatorContent) selected).focusTree();
        } else if (selected instanceof ProjectNavigatorContent) {
            ((ProjectNavigatorContent) selected).focusEditBtn();
        } else if (selected instanceof OtherNavigatorContent) {
            ((OtherNavigatorContent) selected).focusEditBtn();
        }
    }

    /**
     * For a frontend client that is not Polymer-based, the caption is formatted with the base
     * technology. In every other case, including projects without a frontend client, the plain
     * polymer caption is used.
     */
    private String getFrontTabCaption() {
        String frontendTabCaption;
        if (project.isPolymerClient() && !project.getPolymerProject().isPolymerBased())
            frontendTabCaption =msg.format("Navigator.frontend", project.getPolymerProject().getBaseTechnology());
        else
            frontendTabCaption = msg.get("Navigator.polymer");
        return frontendTabCaption;
    }
}
