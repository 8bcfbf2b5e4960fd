/*
 * Navigator panel built as a full-size accordion holding seven built-in navigator tabs plus any
 * plugin tabs. It listens on the event bus and turns show, edit and refresh events into opening
 * the matching editor and selecting its tab. After a tab is selected it usually posts a
 * ContextHelpEvent naming that tab's help section. Handlers that open editors first set a
 * suppressed flag and record the current page, which lets onPendingEvent skip one LockChangeEvent.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.edition.Edition;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.generator.ServiceGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AppLockEvent;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.OpenViewEvent;
import com.telsaria.studio.common.events.RefreshEvent;
import com.telsaria.studio.common.events.ScreenOpenedEvent;
import com.telsaria.studio.common.events.SelectionEvent;
import com.telsaria.studio.common.events.ServiceEditEvent;
import com.telsaria.studio.common.events.ShowEnumDefinitionEvent;
import com.telsaria.studio.common.events.ShowListenerEvent;
import com.telsaria.studio.common.events.ShowNewEntityEvent;
import com.telsaria.studio.common.events.ShowNewEnumEvent;
import com.telsaria.studio.common.events.ShowNewListenerEvent;
import com.telsaria.studio.common.events.ShowNewMenuEvent;
import com.telsaria.studio.common.events.ShowNewScreenEvent;
import com.telsaria.studio.common.events.ShowOtherEvent;
import com.telsaria.studio.common.events.ShowProjectEvent;
import com.telsaria.studio.common.events.ShowScreenEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.AccordionHolder;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.common.events.LockChangeEvent;
import com.telsaria.studio.ui.common.events.PendingEvent;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.designer.EntitiesNavigatorContent;
import com.telsaria.studio.ui.designer.EntityDesignerNavigator;
import com.telsaria.studio.ui.enums.EnumsNavigator;
import com.telsaria.studio.ui.entitylisteners.EntityListenersNavigator;
import com.telsaria.studio.ui.menunav.MenuNavigatorContent;
import com.telsaria.studio.ui.plugin.NavigatorTab;
import com.telsaria.studio.ui.project.ProjectEditor;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.screennavigator.ScreensNavigator;
import com.telsaria.studio.ui.service.ServicesNavigator;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

public class NavigatorView extends VerticalLayout implements PageChangeListener {

    /**
     * Package-visible, together with messages and menuNavigator, because CaptionUpdateTask reads
     * them to rename the menu tab.
     */
    Accordion accordion;

    private EventEngine eventBus;
    private ProjectNavigatorContent projectNavigator;
    private ScreensNavigator screensNavigator;
    private EntitiesNavigatorContent entitiesNavigator;
    private EntityListenersNavigator listenersNavigator;
    private EnumsNavigator enumsNavigator;
    private ServicesNavigator servicesNavigator;
    private PluginManager pluginManager;
    private App app;

    Messages messages;
    MenuNavigatorContent menuNavigator;
    private PageNavigator pageNavigator;
    private Project project;

    /**
     * Plugin tabs from the last loadPluginTabs call. The list is empty until then, so
     * publishSelectedTab finds no plugin help before plugins load.
     */
    private List<NavigatorTab> tabs = new ArrayList<>();
    /**
     * Set by setSuppressed(true) and cleared by the next PendingEvent; see onPendingEvent.
     */
    private boolean suppressed = false;

    /**
     * Page that was open when setSuppressed last ran; null if no page was open then.
     */
    private PageView currentPage = null;
    private PluginRegistry pluginRegistry;

    public NavigatorView(EventEngine eventBus, Messages messages, PageNavigator pageNavigator,
                         ProjectNavigatorContent projectNavigator, ScreensNavigator screensNavigator,
                         EntitiesNavigatorContent entitiesNavigator,
                         EntityListenersNavigator listenersNavigator, MenuNavigatorContent menuNavigator,
                         EnumsNavigator enumsNavigator, ServicesNavigator servicesNavigator,
                         PluginManager pluginManager, App app, ServiceGenerator serviceGenerator,
                         Project project, Edition edition, PluginRegistry pluginRegistry) {
        this.eventBus = eventBus;
        this.projectNavigator = projectNavigator;
        this.screensNavigator = screensNavigator;
        this.entitiesNavigator = entitiesNavigator;
        this.listenersNavigator = listenersNavigator;
        this.menuNavigator = menuNavigator;
        this.enumsNavigator = enumsNavigator;
        this.servicesNavigator = servicesNavigator;
        this.pluginManager = pluginManager;
        this.pageNavigator = pageNavigator;
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.pluginRegistry = pluginRegistry;
        eventBus.register(this);

        setSizeFull();
        accordion = new Accordion();
        ComponentIds.assign(accordion, "NAVIGATOR_ACCORDION");
        accordion.setStyleName("navigator");
        accordion.setHeight("100%");
        accordion.setWidth("100%");
        // Tab order is fixed: properties, entities, listeners, enums, screens, services, menu. A
        // plugin tab position counts from the start of this order, so position 0 goes before the
        // properties tab.
        accordion.addTab(projectNavigator, messages.getMessage("Navigator.properties"), null);
        accordion.addTab(entitiesNavigator, messages.getMessage("Navigator.entities"), null);
        accordion.addTab(listenersNavigator, messages.getMessage("Navigator.listeners"), null);
        accordion.addTab(enumsNavigator, messages.getMessage("Navigator.enums"), null);
        accordion.addTab(screensNavigator, messages.getMessage("Navigator.screens"), null);
        accordion.addTab(servicesNavigator, messages.getMessage("Navigator.services"), null);
        // In the community edition the menu tab is captioned with the "Navigator.other" message.
        // CaptionUpdateTask later switches this caption on lock events.
        accordion.addTab(menuNavigator, edition.isCommunityEdition() ? messages.getMessage("Navigator.other") : messages.getMessage("Navigator.mainMenu"), null);
        // Registered under the same "navigatorTab" key that loadPluginTabs uses to load plugins.
        pluginRegistry.register("navigatorTab", new NavigatorTabReloader(this));

        addComponent(accordion);
        // Expand ratio 1 gives the accordion all the vertical space of this full-size layout.
        setExpandRatio(accordion, 1f);
        // The project tab starts selected, so initialize publishes the "project" help section.
        accordion.setSelectedTab(projectNavigator);

        // Both listeners are added last, after the accordion is filled and the first tab selected.
        accordion.addSelectedTabChangeListener(new NavigatorTabChangeListener(this));
        pageNavigator.addListener(this);
    }

    /**
     * Runs after construction and injection, and publishes help for the tab that starts selected.
     */
    @PostConstruct
    public void initialize() {
        publishSelectedTab();
    }

    /**
     * Selecting the screens tab here neither publishes help nor sets suppression.
     */
    @Subscribe
    public void onScreenSelectEvent(FileChangedEvent event) {
        accordion.setSelectedTab(screensNavigator);
    }

    /**
     * Maps the selected tab to a help section key by identity. For example, with the enums tab
     * selected it posts a ContextHelpEvent with "navigator" and "enums".
     */
    final void publishSelectedTab() {
        String helpSection = null;
        if (accordion.getSelectedTab() == projectNavigator) {
            helpSection = "project";
        } else if (accordion.getSelectedTab() == entitiesNavigator) {
            helpSection = "entities";
        } else if (accordion.getSelectedTab() == listenersNavigator) {
            helpSection = "listeners";
        } else if (accordion.getSelectedTab() == enumsNavigator) {
            helpSection = "enums";
        } else if (accordion.getSelectedTab() == screensNavigator) {
            helpSection = "screens";
        } else if (accordion.getSelectedTab() == servicesNavigator) {
            helpSection = "services";
        } else if (accordion.getSelectedTab() == menuNavigator) {
            helpSection = "menu";
        }

        // No built-in tab matched, so it looks for a plugin tab whose component is selected and
        // posts that tab's caption and help content instead.
        if (helpSection == null) {
            for (NavigatorTab tab : tabs) {
                if (accordion.getSelectedTab() == tab.getComponent()) {
                    eventBus.post(
                            new ContextHelpEvent(this, "navigator", tab.getCaption(), null, tab.getHelpContent()));
                    return;
                }
            }
            // A selected component that is neither a built-in tab nor a loaded plugin tab posts no
            // help at all.
            return;
        }
        eventBus.post(new ContextHelpEvent(this, "navigator", helpSection, null));
    }

    /**
     * Help is republished only when the page navigator goes to no page (newPage null). Switching
     * from one page to another posts nothing here.
     */
    @Override
    public void onViewChanged(@Nullable PageView oldPage, @Nullable PageView newPage) {
        if (newPage == null) {
            publishSelectedTab();
        }
    }

    /**
     * Replaces the tabs list with the tabs the plugin manager loads for "navigatorTab". Invisible
     * tabs stay in the list but are not added to the accordion.
     */
    protected void loadPluginTabs() {
        tabs = pluginManager.loadPlugins(app, "navigatorTab");
        for (NavigatorTab navTab : tabs) {
            if (navTab.isVisible()) {
                // A given position inserts the tab at that index among the existing tabs; without
                // one, the tab is appended after the rest.
                if (navTab.getPosition() != null) {
                    accordion.addTab(navTab.getComponent(), navTab.getCaption(), navTab.getIcon(), navTab.getPosition());
                    // A tab inserted at position 0, ahead of the project tab, also becomes the
                    // selected tab, but no help is published for it here.
                    if (navTab.getPosition() == 0)
                        accordion.setSelectedTab(navTab.getComponent());
                } else {
                    accordion.addTab(navTab.getComponent(), navTab.getCaption(), navTab.getIcon());
                }
            }
        }
    }

    /**
     * Sets suppression before opening the screen editor. It then selects the screens tab,
     * publishes its help and selects the screen in the navigator, which is fetched from the app
     * rather than from the field.
     */
    @Subscribe
    public void onShowScreenEvent(ShowScreenEvent event) {
        final Screen screen = event.getScreen();

        setSuppressed(true);
        ScreensNavigator navigator = app.getBean(ScreensNavigator.class);
        navigator.openScreenEditor(screen, false);
        accordion.setSelectedTab(navigator);
        publishSelectedTab();
        navigator.selectScreen(screen);
    }

    /**
     * Same pattern for a new screen, except the tab is selected before openItem is called with the
     * project's ProjectModule bean.
     */
    @Subscribe
    public void onShowNewScreenEvent(ShowNewScreenEvent event) {
        setSuppressed(true);
        ScreensNavigator navigator = app.getBean(ScreensNavigator.class);
        accordion.setSelectedTab(navigator);
        navigator.openItem(true, project.getBean(ProjectModule.class));
        publishSelectedTab();
    }

    @Subscribe
    public void onShowListenerEvent(ShowListenerEvent event) {
        final EntityListener listener = event.getEntityListener();

        setSuppressed(true);
        EntityListenersNavigator navigator = app.getBean(EntityListenersNavigator.class);
        navigator.showDesigner(listener, false);
        accordion.setSelectedTab(navigator);
        publishSelectedTab();
        navigator.selectEntity(listener);
    }

    @Subscribe
    public void onShowNewListenerEvent(ShowNewListenerEvent event) {
        setSuppressed(true);
        EntityListenersNavigator navigator = app.getBean(EntityListenersNavigator.class);
        accordion.setSelectedTab(navigator);
        navigator.openDesigner(true, null);
        publishSelectedTab();
    }

    /**
     * Handles ScreenOpenedEvent by opening the entity's editor in the entities tab and selecting
     * the entity there.
     */
    @Subscribe
    public void onShowEntityListEvent(ScreenOpenedEvent event) {
        Entity entity = event.getEntity();
        EntitiesNavigatorContent navigator = app.getBean(EntitiesNavigatorContent.class);

        // An entity the navigator cannot edit only gets a tray message. The return comes before
        // setSuppressed, so the next PendingEvent is not skipped.
        if (!navigator.canEditEntity(entity)) {
            app.showTrayMessage(messages.getMessage("Navigator.unsupportedEntity"));
            return;
        }

        setSuppressed(true);
        navigator.openEntityEditor(entity, false);
        accordion.setSelectedTab(navigator);
        publishSelectedTab();
        navigator.selectEntity(entity);
    }

    @Subscribe
    public void onShowNewEntityEvent(ShowNewEntityEvent event) {
        setSuppressed(true);
        EntitiesNavigatorContent navigator = app.getBean(EntitiesNavigatorContent.class);
        accordion.setSelectedTab(navigator);
        navigator.showEntityDialog(true, null);
        publishSelectedTab();
    }

    /**
     * Opens the enum definition's designer, selects the enums tab and then selects the definition
     * in it.
     */
    @Subscribe
    public void onShowMenuEvent(ShowEnumDefinitionEvent event) {
        final EnumDefinition definition = event.getDefinition();

        setSuppressed(true);
        EnumsNavigator navigator = app.getBean(EnumsNavigator.class);
        navigator.showDesigner(definition, false);
        accordion.setSelectedTab(navigator);
        publishSelectedTab();
        navigator.selectEnum(definition);
    }

    @Subscribe
    public void onShowNewMenuEvent(ShowNewMenuEvent event) {
        setSuppressed(true);
        EnumsNavigator navigator = app.getBean(EnumsNavigator.class);
        accordion.setSelectedTab(navigator);
        navigator.openDesigner(true, null);
        publishSelectedTab();
    }

    /**
     * ShowNewEnumEvent calls editOrCreate on the services navigator and selects the services tab.
     */
    @Subscribe
    public void onShowNewEnumEvent(ShowNewEnumEvent event) {
        setSuppressed(true);
        ServicesNavigator navigator = app.getBean(ServicesNavigator.class);
        accordion.setSelectedTab(navigator);
        navigator.editOrCreate(true, null);
        publishSelectedTab();
    }

    /**
     * The event's menu item is handed to the menu navigator before its tab is selected.
     */
    @Subscribe
    public void onShowOtherEvent(ShowOtherEvent event) {
        setSuppressed(true);
        MenuNavigatorContent navigator = app.getBean(MenuNavigatorContent.class);
        navigator.onMenuConfigEvent(event.getItem());
        accordion.setSelectedTab(navigator);
        publishSelectedTab();
    }

    /**
     * Opens the project editor as a page without changing the selected tab, then republishes help
     * for whichever tab is selected. Suppression runs before openPage, so currentPage records the
     * page that was open before the editor.
     */
    @Subscribe
    public void onShowProjectEvent(ShowProjectEvent event) {
        ProjectEditor projectEditor = app.getBean(ProjectEditor.class);
        setSuppressed(true);
        pageNavigator.openPage(projectEditor);
        publishSelectedTab();
    }

    /**
     * Recording the current page lets onPendingEvent tell whether a page was open when suppression
     * began.
     */
    private void setSuppressed(boolean value) {
        suppressed = value;
        currentPage = pageNavigator.getCurrentPage();
    }

    /**
     * Instead of renaming the tab directly, it hands a CaptionUpdateTask carrying the event to
     * whenUnlocked on the project's app lock.
     */
    @Subscribe
    public void onAppLockEvent(final AppLockEvent event) {
        project.getAppLock().whenUnlocked(new CaptionUpdateTask(this, event));
    }

    @Subscribe
    public void onPendingEvent(PendingEvent event) {
        // Posts LockChangeEvent unless suppression is on and a page was open when it began.
        // Example: after onShowScreenEvent with a page open, the first PendingEvent posts nothing
        // and clears the flag, and the second one posts.
        if (!suppressed || currentPage == null)
            eventBus.post(new LockChangeEvent());
        // Suppression covers only a single PendingEvent.
        suppressed = false;
    }

    /**
     * Sets suppression before refreshing the entity designer navigator, so one later PendingEvent
     * can be skipped.
     */
    @Subscribe
    public void onRefreshEvent(RefreshEvent ignored) {
        EntityDesignerNavigator designerNavigator = app.getBean(EntityDesignerNavigator.class);
        setSuppressed(true);
        designerNavigator.refresh();
    }

    @Subscribe
    public void onShowEnumEvent(ServiceEditEvent event) {
        final ServiceDescriptor service = event.getService();

        // When the event does not ask for the designer, nothing happens, not even suppression.
        if (!event.isOpenDesigner())
            return;

        setSuppressed(true);
        ServicesNavigator navigator = app.getBean(ServicesNavigator.class);
        navigator.openServiceDesigner(service, false);
        accordion.setSelectedTab(navigator);
        publishSelectedTab();
        navigator.selectService(service);
    }

    /**
     * Handles OpenViewEvent by opening the view's editor in the entities navigator and selecting
     * the view there.
     */
    @Subscribe
    public void onShowServiceEvent(OpenViewEvent event) {
        final ViewDescriptor view = event.getView();

        setSuppressed(true);
        EntitiesNavigatorContent navigator = app.getBean(EntitiesNavigatorContent.class);
        navigator.openViewEditor(view, false);
        accordion.setSelectedTab(navigator);
        publishSelectedTab();
        navigator.selectView(view);
    }

    /**
     * Selects the listeners tab only; no help is published and no suppression is set.
     */
    @Subscribe
    public void onShowFeatureEvent(EntityChangedEvent event) {
        accordion.setSelectedTab(listenersNavigator);
    }

    @Subscribe
    public void onSelectionEvent(SelectionEvent event) {
        PageView page = pageNavigator.getCurrentPage();
        // Does nothing when no page is open, when the page is not an AccordionHolder, or when it
        // is dirty; otherwise the page is given this accordion.
        if (page == null) return;
        if (!(page instanceof AccordionHolder)) return;
        if (((AccordionHolder) page).isDirty()) return;
        ((AccordionHolder) page).setAccordion(accordion);
    }


}
