/*
 * Builds an accordion of navigator tabs (project, data model, generic UI, Polymer, middleware and
 * other) plus tabs contributed by plugins, and keeps it in step with the rest of the studio
 * through the event bus. Most subscribed events select a tab; many then fetch that tab's content
 * bean from the app and ask it to open, show or create an item, while a few show a full page
 * through the shared PageNavigator instead. The panel is also a page listener: when PageNavigator
 * reports that no page is shown any more, it posts an ActivePageEvent naming the selected tab.
 * PageNavigator in turn calls handleSelectedTab to move focus into the navigator after a page
 * closes.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.plugin.ActionRegistry;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.sd.ControllerLookup;
import com.telsaria.studio.backend.settings.AppSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ProjectChangeSource;
import com.telsaria.studio.common.events.ActivePageEvent;
import com.telsaria.studio.common.events.AppLockWaitEvent;
import com.telsaria.studio.common.events.BrowsePolymerTemplatesEvent;
import com.telsaria.studio.common.events.CreateEntityEvent;
import com.telsaria.studio.common.events.CreateEntityListenerEvent;
import com.telsaria.studio.common.events.CreateEnumEvent;
import com.telsaria.studio.common.events.CreateNamedItemEvent;
import com.telsaria.studio.common.events.CreateScreenEvent;
import com.telsaria.studio.common.events.CreateServiceEvent;
import com.telsaria.studio.common.events.CreateTransactionListenerEvent;
import com.telsaria.studio.common.events.CreateViewEvent;
import com.telsaria.studio.common.events.GenerateDbUpdatesEvent;
import com.telsaria.studio.common.events.OpenEntityEvent;
import com.telsaria.studio.common.events.OpenEntityListenerEvent;
import com.telsaria.studio.common.events.OpenEnumEvent;
import com.telsaria.studio.common.events.OpenFileEvent;
import com.telsaria.studio.common.events.OpenMenuEvent;
import com.telsaria.studio.common.events.OpenNamedItemEvent;
import com.telsaria.studio.common.events.OpenPolymerComponentEvent;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.events.OpenServiceEvent;
import com.telsaria.studio.common.events.OpenTransactionListenerEvent;
import com.telsaria.studio.common.events.OpenViewEvent;
import com.telsaria.studio.common.events.PropertyChangedEvent;
import com.telsaria.studio.common.events.RefreshCurrentPageEvent;
import com.telsaria.studio.common.events.ShowAppComponentDescriptorEvent;
import com.telsaria.studio.common.events.ShowDeploymentSettingsEvent;
import com.telsaria.studio.common.events.ShowGenericUiEvent;
import com.telsaria.studio.common.events.ShowMiddlewareEvent;
import com.telsaria.studio.common.events.ShowPolymerEvent;
import com.telsaria.studio.common.events.ShowProjectPropertiesEvent;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.NamedItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.ContentHost;
import com.telsaria.studio.ui.EditablePage;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.appcomponent.AppComponentDescriptorPage;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.datamodel.DataModelNavigatorContent;
import com.telsaria.studio.ui.datamodel.DbUpdateGenerator;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.telsaria.studio.ui.polymer.PolymerNavigatorContent;
import com.telsaria.studio.ui.polymer.template.PolymerTemplateBrowse;
import com.telsaria.studio.ui.plugin.NavigatorTab;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.dialogs.TemplateCreateDialog;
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

public class NavigatorPanel extends VerticalLayout implements Focusable {

    /**
     * Holds every navigator tab in display order; its tab positions count hidden tabs too, which
     * selectAdjacentTab has to skip.
     */
    private Accordion accordion;

    private EventEngine eventBus;
    
    private ProjectNavigatorContent projectView;
    private GenericUiNavigatorContent genericUiView;
    private DataModelNavigatorContent dataModelView;
    private MiddlewareNavigatorContent middlewareView;
    private PolymerNavigatorContent polymerView;
    /**
     * Kept so the Polymer tab's visibility can follow the project's polymerClient property after
     * construction, and so showPolymer can select it.
     */
    private TabSheet.Tab polymerTab;
    /**
     * Its visibility is set once from AppSettings in the constructor and is not changed anywhere
     * else in this class.
     */
    TabSheet.Tab otherTab;
    private PluginManager pluginManager;

    /**
     * Serves as the bean lookup for the content and page objects the event handlers open, and is
     * passed to the plugin manager when plugin tabs are built.
     */
    private App app;
    private Messages messages;

    private OtherNavigatorContent otherView;

    /**
     * Shared page host; this panel registers as its listener and shows full pages such as dialogs,
     * project properties and deployment settings through it.
     */
    private PageNavigator pageNavigator;
    private Project project;
    /**
     * Used only in the constructor, to learn through NavigatorTabsLoader when navigatorTab
     * extensions have been constructed.
     */
    private ActionRegistry extensionRegistry;

    /**
     * Stores the collaborators, builds the accordion with the built-in tabs in a fixed order, and
     * hooks up plugin tab loading, tab change handling and page change notices. The order of the
     * addTab calls is the order selectAdjacentTab walks.
     */
    public NavigatorPanel(EventEngine eventBus, Messages messages, PageNavigator pageNavigator, ProjectNavigatorContent projectView,
                          GenericUiNavigatorContent genericUiView, DataModelNavigatorContent dataModelView,
                          OtherNavigatorContent otherView, MiddlewareNavigatorContent middlewareView,
                          PolymerNavigatorContent polymerView, PluginManager pluginManager, App app, BackendContext backendContext,
                          Project project, AppSettings appSettings, ActionRegistry extensionRegistry) {
        this.eventBus = eventBus;
        this.projectView = projectView;
        this.genericUiView = genericUiView;
        this.dataModelView = dataModelView;
        this.otherView = otherView;
        this.middlewareView = middlewareView;
        this.polymerView = polymerView;
        this.pluginManager = pluginManager;
        this.pageNavigator = pageNavigator;
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.extensionRegistry = extensionRegistry;
        // Paired with the unregister in dispose.
        eventBus.register(this);

        setSizeFull();

        accordion = new Accordion();
        DebugIdHelper.setDebugId(accordion, "NAVIGATOR_ACCORDION");
        accordion.setStyleName("navigator");
        accordion.setHeight("100%");
        accordion.setWidth("100%");
        // The null third argument adds the tab with no icon.
        accordion.addTab(projectView, messages.getMessage("Navigator.properties"), null);
        accordion.addTab(dataModelView, messages.getMessage("Navigator.dataModel"), null);
        accordion.addTab(genericUiView, messages.getMessage("Navigator.genericUI"), null);
        polymerTab = accordion.addTab(this.polymerView, messages.getMessage("Navigator.polymer"));
        // Hidden rather than left out for non-Polymer projects, so onPropertyChanged can show it
        // later without adding it again.
        polymerTab.setVisible(project.isPolymerClient());
        accordion.addTab(middlewareView, messages.getMessage("Navigator.middleware"), null);
        otherTab = accordion.addTab(otherView, messages.getMessage("Navigator.other"), null);
        otherTab.setVisible(appSettings.isOtherNavigatorVisible());

        // Plugin tabs are not added here; they arrive when the registry reports that navigatorTab
        // extensions were constructed, which ends in loadPluginTabs.
        extensionRegistry.addExtensionListener("navigatorTab", new NavigatorTabsLoader(this));

        addComponent(accordion);
        // Lets the accordion take all the space this layout has.
        setExpandRatio(accordion, 1.0f);

        // Selected before the change listener is attached, so this initial choice does not reach
        // NavigatorTabChangeListener; init posts it instead.
        accordion.setSelectedTab(projectView);
        accordion.addSelectedTabChangeListener(new NavigatorTabChangeListener(this));

        // From here on PageNavigator calls onPageChanged on every page switch and release.
        pageNavigator.addListener(this);
    }

    /**
     * Runs after construction and posts an ActivePageEvent for the tab selected at that moment.
     */
    @PostConstruct
    public void init() {
        postSelection();
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void showGenericUi(ShowGenericUiEvent event) {
        accordion.setSelectedTab(genericUiView);
    }

    /**
     * Maps the selected tab to a page id and posts it as the navigator's ActivePageEvent. Built-in
     * tabs are matched by identity against the fields, so the data model tab gives "data_model";
     * plugin tabs report their caption and help content instead. If the selected tab matches
     * neither, nothing is posted.
     */
    final void postSelection() {
        String page = null;
        if (accordion.getSelectedTab() == this.projectView) {
            page = "project";
        } else if (accordion.getSelectedTab() == this.dataModelView) {
            page = "data_model";
        } else if (accordion.getSelectedTab() == this.genericUiView) {
            page = "generic_ui";
        } else if (accordion.getSelectedTab() == this.polymerView) {
            page = "polymer_ui";
        } else if (accordion.getSelectedTab() == middlewareView) {
            page = "middleware";
        } else if (accordion.getSelectedTab() == otherView) {
            page = "other";
        }
        if (page == null)
            // the selected tab may be contributed by a plugin
            for (NavigatorTab tab : navigatorTabs) {
                if (accordion.getSelectedTab() == tab.getComponent()) {
                    eventBus.post(new ActivePageEvent(this, "navigator", tab.getCaption(),
                            null, tab.getHelpContent()));
                    // Only the first plugin tab whose component is selected is reported.
                    return;
                }
            }
        else
            eventBus.post(new ActivePageEvent(this, "navigator", page, null));
    }

    /**
     * A null new page means a page was released without a successor, so the selected navigator tab
     * becomes the active page again; switching from one page to another posts nothing here.
     */
    @Override
    public void onPageChanged(@Nullable ViewContent oldPage, @Nullable ViewContent newPage) {
        if (newPage == null)
            postSelection();
    }

    /**
     * Replaces the plugin tab list with the extensions the plugin manager builds for the app and
     * adds each visible one to the accordion. A tab with a position is inserted at that index,
     * shifting later tabs along, and one at position 0 is also selected; a tab without a position
     * is appended. Invisible tabs stay in navigatorTabs but are never added to the accordion.
     */
    protected void loadPluginTabs() {
        navigatorTabs = pluginManager.getExtensions(app, "navigatorTab");
        for (NavigatorTab tab : navigatorTabs) {
            if (tab.isVisible()) {
                if (tab.getPosition() != null) {
                    accordion.addTab(tab.getComponent(), tab.getCaption(), tab.getIcon(), tab.getPosition());
                    if (tab.getPosition() == 0) {
                        accordion.setSelectedTab(tab.getComponent());
                    }
                } else
                    accordion.addTab(tab.getComponent(), tab.getCaption(), tab.getIcon());
            }
        }
    }

    /**
     * Opens the screen's editor first and only then selects the screen in the generic UI
     * navigator.
     */
    @Subscribe
    public void onGenericUiOpen(OpenScreenEvent event) {
        Screen screen = event.getScreen();
        GenericUiNavigatorContent view = app.getBean(GenericUiNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.openScreenEditor(screen);
        view.selectScreen(screen);
    }

    @Subscribe
    public void onWebClientGenerate(CreateScreenEvent event) {
        // The second argument is the root package with ".web" appended, so a root package "app"
        // passes "app.web" to resolveWebPackage together with the project.
        String basePackage = ControllerLookup.resolveWebPackage(project, project.getRootPackage() + "." + "web");
        TemplateCreateDialog dialog = app.getBean(TemplateCreateDialog.class);
        // The dialog is filled for the application menu before it becomes the current page; the
        // boolean from showPage is not checked.
        dialog.showTemplate(project.getMenu(ApplicationMenu.class), basePackage, null, null);
        pageNavigator.showPage(dialog);
    }

    /**
     * An unsupported entity only raises a tray notification and leaves the selected tab unchanged;
     * a supported one selects the data model tab and goes through both showEntity overloads, the
     * flagged one first.
     */
    @Subscribe
    public void onDataModelEntityOpen(OpenEntityEvent event) {
        EntityModel entity = event.getEntity();
        DataModelNavigatorContent view = app.getBean(DataModelNavigatorContent.class);
        if (!view.isSupported(entity)) {
            app.showTrayNotification(messages.getMessage("Navigator.unsupportedEntity"));
            return;
        }
        accordion.setSelectedTab(view);
        view.showEntity(entity, false);
        view.showEntity(entity);
    }

    @Subscribe
    public void onDataModelCreate(CreateEntityEvent event) {
        DataModelNavigatorContent view = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.createEntity(true, null);
    }

    /**
     * Same select, open-with-false, then show order as the data model handlers, applied to an
     * entity listener in the middleware tab.
     */
    @Subscribe
    public void onMiddlewareOpen(OpenEntityListenerEvent event) {
        EntityListener entityListener = event.getEntityListener();
        MiddlewareNavigatorContent view = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.openEntityListenerTab(entityListener, false);
        view.showEntityListener(entityListener);
    }

    @Subscribe
    public void onMiddlewareCreate(CreateEntityListenerEvent event) {
        MiddlewareNavigatorContent view = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.editEntityListener(true, null);
    }

    @Subscribe
    public void onMiddlewareEntityOpen(OpenTransactionListenerEvent event) {
        TransactionListener transactionListener = event.getTransactionListener();
        MiddlewareNavigatorContent view = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.openTransactionListenerTab(transactionListener, false);
        view.showTransactionListener(transactionListener);
    }

    @Subscribe
    public void onMiddlewareNewWizard(CreateTransactionListenerEvent event) {
        MiddlewareNavigatorContent view = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.editTransactionListener(true, null);
    }

    /**
     * Nothing happens unless the event asks for the service to open in a tab; only then is the
     * middleware tab selected.
     */
    @Subscribe
    public void onMiddlewareOpenIfRequested(OpenServiceEvent event) {
        Service service = event.getService();
        if (event.isOpenInTab()) {
            MiddlewareNavigatorContent view = app.getBean(MiddlewareNavigatorContent.class);
            accordion.setSelectedTab(view);
            view.openServiceTab(service, false);
            view.showService(service);
        }
    }

    @Subscribe
    public void onMiddlewareImport(CreateServiceEvent event) {
        MiddlewareNavigatorContent view = app.getBean(MiddlewareNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.editService(true, null);
    }

    @Subscribe
    public void onDataModelFieldOpen(OpenEnumEvent event) {
        Enum enumDescriptor = event.getEnum();
        DataModelNavigatorContent view = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.showEnum(enumDescriptor, false);
        view.showEnum(enumDescriptor);
    }

    @Subscribe
    public void onDataModelImportWizard(CreateEnumEvent event) {
        DataModelNavigatorContent view = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.createEnum(true, null);
    }

    /**
     * Offers the path to the data model and generic UI navigators in turn. The checks are
     * independent, so a path both accept is opened in both and the generic UI tab ends up
     * selected; a path neither accepts changes nothing. selectScreenByPath is itself the check, so
     * it is called for every path.
     */
    @Subscribe
    public void onFileOpened(OpenFileEvent event) {
        Path path = event.getPath();

        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        if (dataModel.isPathSupported(path)) {
            accordion.setSelectedTab(dataModel);
            dataModel.openPath(path);
        }

        GenericUiNavigatorContent genericUi = app.getBean(GenericUiNavigatorContent.class);
        if (genericUi.selectScreenByPath(path)) {
            accordion.setSelectedTab(genericUi);
            genericUi.openModuleView(path);
        }
    }

    @Subscribe
    public void onGenericUiFileOpen(OpenMenuEvent event) {
        GenericUiNavigatorContent view = app.getBean(GenericUiNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.selectMenu(event.getMenu());
    }

    /**
     * showPage can refuse when the current page will not close; its result is not checked here.
     */
    @Subscribe
    public void onPageNavigate(ShowProjectPropertiesEvent event) {
        ProjectPropertiesPage page = app.getBean(ProjectPropertiesPage.class);
        pageNavigator.showPage(page);
    }

    /**
     * Runs DB update generation straight away, without selecting a tab or showing a page.
     */
    @Subscribe
    public void onGenerateRun(GenerateDbUpdatesEvent event) {
        DbUpdateGenerator dlg = app.getBean(DbUpdateGenerator.class);
        dlg.generateUpdates();
    }

    @Subscribe
    public void onPageShow(ShowDeploymentSettingsEvent event) {
        DeploymentDesignPage page = app.getBean(DeploymentDesignPage.class);
        pageNavigator.showPage(page);
    }

    /**
     * reload runs before showPage, so the page's content is refreshed even when it is already
     * current and showPage returns false.
     */
    @Subscribe
    public void onEditorRun(ShowAppComponentDescriptorEvent event) {
        AppComponentDescriptorPage page = app.getBean(AppComponentDescriptorPage.class);
        page.reload();
        pageNavigator.showPage(page);
    }

    @Subscribe
    public void onDataModelEntityEdit(OpenViewEvent event) {
        View view = event.getView();
        DataModelNavigatorContent dataModel = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(dataModel);
        dataModel.showView(view, false);
        dataModel.showView(view);
    }

    @Subscribe
    public void onDataModelViewOpen(OpenNamedItemEvent event) {
        NamedItem item = event.getItem();
        DataModelNavigatorContent view = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.showItem(item, false);
        view.showItem(item);
    }

    @Subscribe
    public void onDataModelImport(CreateNamedItemEvent event) {
        DataModelNavigatorContent view = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.createRestQuery(true, null);
    }

    @Subscribe
    public void onDataModelNewWizard(CreateViewEvent event) {
        DataModelNavigatorContent view = app.getBean(DataModelNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.createView(true, null);
    }

    /**
     * Hands the work to an AppLockWaitCallback registered on the project's app lock, carrying this
     * panel and the event.
     */
    @Subscribe
    public void onAppLockWait(final AppLockWaitEvent event) {
        project.getAppLock().addListener(new AppLockWaitCallback(this, event));
    }

    @Subscribe
    public void showMiddleware(ShowMiddlewareEvent type) {
        accordion.setSelectedTab(middlewareView);
    }

    /**
     * Only a current page that is an EditablePage and not locked is attached to the accordion
     * again; no page, other page types and locked pages are left as they are.
     */
    @Subscribe
    public void onCurrentPageRefresh(final RefreshCurrentPageEvent type) {
        ViewContent currentPage = pageNavigator.getCurrentPage();
        if (currentPage == null)
            return;
        if (!(currentPage instanceof EditablePage))
            return;
        if (((EditablePage) currentPage).isLocked()) {
            return;
        }
        ((EditablePage) currentPage).attachTo(accordion);
    }

    /**
     * Changes whose source is a ProjectChangeSource are ignored; for the rest, the Polymer tab's
     * visibility is read again from the project whenever the change set names polymerClient.
     */
    @Subscribe
    public void onPropertyChanged(PropertyChangedEvent event) {
        if (event.getSource() instanceof ProjectChangeSource)
            return;
        if (event.getChanges().contains("polymerClient")) {
            this.polymerTab.setVisible(project.isPolymerClient());
        }
    }

    @Subscribe
    public void onPolymerTemplateOpen(BrowsePolymerTemplatesEvent event) {
        // browse runs on the bean before it is handed to PageNavigator to be shown.
        PolymerTemplateBrowse browse = app.getBean(PolymerTemplateBrowse.class);
        browse.browse("", null, null);
        pageNavigator.showPage(browse);
    }

    /**
     * Same select, open, then select-item order as onGenericUiOpen, for a Polymer component.
     */
    @Subscribe
    public void onPolymerComponentOpen(OpenPolymerComponentEvent event) {
        PolymerComponent component = event.getComponent();
        PolymerNavigatorContent view = app.getBean(PolymerNavigatorContent.class);
        accordion.setSelectedTab(view);
        view.openComponentPage(component);
        view.selectComponent(component);
    }

    @Subscribe
    public void showPolymer(ShowPolymerEvent event) {
        // Selects through the stored Tab object rather than through the content component.
        accordion.setSelectedTab(polymerTab);
    }

    /**
     * Activates the selected tab when it is a ContentHost and reports whether it did;
     * PageNavigator.loadNavigatorState moves focus to the tools search when this returns false.
     */
    public boolean handleSelectedTab() {
        if (accordion.getSelectedTab() instanceof ContentHost) {
            ((ContentHost) accordion.getSelectedTab()).activate();
            return true;
        } else
            return false;
    }

    /**
     * With left true the selection steps to the next higher index, with false to the next lower
     * one, wrapping at both ends and skipping hidden tabs. With six tabs, index 0 selected and
     * left false, position becomes -1, wraps to 5, and if tab 5 is hidden the loop steps on to 4.
     * The new tab then gets focus: a ContentHost is activated, the project tab focuses its edit
     * button, and the other tab calls focusFirst.
     */
    public void selectAdjacentTab(boolean left) {
        int position = accordion.getTabPosition(accordion.getTab(accordion.getSelectedTab()));
        // skip hidden tabs, wrapping around at both ends
        do {
            position = left ? position + 1 : position - 1;
            // -1 wraps to the last index, getComponentCount() - 1, and getComponentCount() wraps
            // to 0; hidden tabs are included in that count.
            if (position == -1)
                position = position + accordion.getComponentCount();
            else if (position == accordion.getComponentCount())
                position = 0;
        } while (!accordion.getTab(position).isVisible());
        accordion.setSelectedTab(position);
        Component tab = accordion.getSelectedTab();
        if (tab instanceof ContentHost)
            ((ContentHost) tab).activate();
        else if (tab instanceof ProjectNavigatorContent) {
            ((ProjectNavigatorContent) tab).focusEditButton();
        } else if (tab instanceof OtherNavigatorContent) {
            ((OtherNavigatorContent) tab).focusFirst();
        }
    }

    /**
     * Plugin tabs from the last loadPluginTabs call, visible or not, and empty until then. The
     * initializer runs before the constructor body, so the list exists even though it is declared
     * last.
     */
    private List<NavigatorTab> navigatorTabs = new ArrayList<>();

}
