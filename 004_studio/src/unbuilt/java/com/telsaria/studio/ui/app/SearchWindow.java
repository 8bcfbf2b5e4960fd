/*
 * Modal search dialog with a filtering ComboBox bound to SearchManager's shared container, where
 * the user types part of an entry's text and picks one. On selection, onValueChange looks up the
 * current project object behind the entry's id and posts the matching event on the EventBus. For
 * menu and task entries it runs the menu command or Gradle task directly instead. Entries whose
 * object no longer exists are ignored, so stale entries do nothing.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TaskManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.EntityListenerOpenedEvent;
import com.telsaria.studio.common.event.ModuleMenuEvent;
import com.telsaria.studio.common.event.NewEntityEvent;
import com.telsaria.studio.common.event.NewEnumEvent;
import com.telsaria.studio.common.event.NewListenerEvent;
import com.telsaria.studio.common.event.NewScreenEvent;
import com.telsaria.studio.common.event.NewServiceEvent;
import com.telsaria.studio.common.event.OpenViewEvent;
import com.telsaria.studio.common.event.ProjectPropertiesEvent;
import com.telsaria.studio.common.event.DbManagerEvent;
import com.telsaria.studio.common.event.EnumEditEvent;
import com.telsaria.studio.common.event.ScreenEditEvent;
import com.telsaria.studio.common.event.ScreenOpenedEvent;
import com.telsaria.studio.common.event.ServiceEditEvent;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.MenuBar;

public class SearchWindow extends StudioWindow {
    private App app;
    private EventBus eventBus;
    private Project project;
    private TaskManager taskManager;
    private Messages messages;

    public SearchWindow(App app) {
        this.app = app;

        // Collaborators come from the App's bean lookup rather than the constructor, so
        // SearchClickListener only needs the App.
        this.eventBus = app.getRequiredBean(EventBus.class);
        this.project = app.getRequiredBean(Project.class);
        this.taskManager = app.getRequiredBean(TaskManager.class);
        this.messages = app.getRequiredBean(Messages.class);

        addCloseShortcut(KeyCode.ESCAPE);

        setResizable(false);

        HorizontalLayout content = new HorizontalLayout();
        content.setSpacing(true);
        content.setMargin(true);
        setContent(content);

        setCaption("Search");

        ComboBox searchField = createSearchBox();
        content.addComponent(searchField);
        // Focus goes straight to the field so the user can type at once.
        searchField.focus();
        content.setWidth("400px");
    }

    private ComboBox createSearchBox() {
        ComboBox searchField = new ComboBox();
        searchField.setIcon(FontAwesome.SEARCH);
        searchField.setWidth("100%");
        searchField.setStyleName("universal-search");
        searchField.addStyleName("inline-icon");
        searchField.setImmediate(true);
        // Both listeners fire on each selection: one dispatches the chosen entry, the other is a
        // ValueChangeCloseListener for this window.
        searchField.addValueChangeListener(this::onValueChange);
        searchField.addValueChangeListener(new ValueChangeCloseListener(this));

        // Uses SearchManager's container directly, not a copy, so entries it rebuilds later show
        // up in the open list.
        searchField.setContainerDataSource(app.getRequiredBean(SearchManager.class).getItems());
        // CONTAINS matches typed text anywhere in an entry's toString text; for example, typing
        // gradle finds every task entry.
        searchField.setFilteringMode(FilteringMode.CONTAINS);

        return searchField;
    }

    private void onValueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // Null arrives when the selection is cleared, and is ignored.
        if (value != null) {
            AppMenuItem item = (AppMenuItem) value;
            switch (item.getType()) {
                case LISTENER:
                    // Listener, entity, enum, service and screen entries keep the model object's
                    // key as id; if the lookup fails, nothing is posted.
                    EntityListener listener = project.getEntityListener(item.getId());
                    if (listener != null) {
                        eventBus.post(new EntityListenerOpenedEvent(listener));
                    }
                    break;
                case ENTITY:
                    Entity entity = project.getEntity(item.getId());
                    if (entity != null) {
                        eventBus.post(new ScreenOpenedEvent(entity));
                    }
                    break;
                case ENUM:
                    EnumDefinition enumDefinition = project.getEnum(item.getId());
                    if (enumDefinition != null) {
                        eventBus.post(new EnumEditEvent(enumDefinition));
                    }
                    break;
                case SERVICES:
                    ServiceDescriptor serviceDescriptor = project.getService(item.getId());
                    if (serviceDescriptor != null) {
                        eventBus.post(new ServiceEditEvent(serviceDescriptor, true, false));
                    }
                    break;
                case SCREEN:
                    Screen screen = project.getScreen(item.getId());
                    if (screen != null) {
                        eventBus.post(new ScreenEditEvent(screen));
                    }
                    break;
                case VIEW:
                    // VIEW ids hold the entity fqn and the view name, so a.b.Order order-edit
                    // splits into a.b.Order and order-edit. Ids that do not split into exactly two
                    // whitespace-separated parts, such as one whose view name contains a space,
                    // are ignored.
                    if (item.getId() == null) {
                        break;
                    }
                    String[] entityView = item.getId().split("\\s+");
                    if (entityView.length == 2) {
                        Entity ent = project.getEntity(entityView[0]);
                        if (ent != null) {
                            ViewDescriptor view = ent.getView(entityView[1]);
                            if (view != null) {
                                eventBus.post(new OpenViewEvent(view));
                            }
                        }
                    }
                    break;
                case MENU:
                    MenuBar.MenuItem menuItem = item.getMenuItem();
                    // A disabled menu item is not run, and the user gets a tray message instead.
                    // An enabled one has its command invoked as if it were clicked in the menu
                    // bar.
                    if (menuItem != null && !menuItem.isEnabled()) {
                        app.showTrayMessage(messages.getMessage("ToolsPanel.enabledMenuItem"));
                    } else if (menuItem != null) {
                        menuItem.getCommand().menuSelected(menuItem);
                    }
                    break;
                case TASK:
                    if (item.getId() != null){
                        taskManager.runTasks(true, item.getId());
                    }
                    break;
                case MAIN_MENU:
                    if(item.getModule() != null){
                        eventBus.post(new ModuleMenuEvent(item.getModule()));
                    }
                    break;
                case PROJECT_PROPERTIES:
                    // Project properties and DB manager entries carry no data; the event alone
                    // says what to open.
                    eventBus.post(new ProjectPropertiesEvent());
                    break;
                case DB_MANAGER:
                    eventBus.post(new DbManagerEvent());
                    break;
                case NEW_ITEM:
                    handleNewItem(item);
                    break;
                default:
                    // Every current ItemType has a case above, so this message appears only for a
                    // type without one.
                    app.showTrayMessage(messages.getMessage("ToolsPanel.notSearch"));
                    break;
            }
        }
    }

    /**
     * Creation entries are told apart by caption, which SearchManager sets to the AppMenuItem
     * TYPE_ constants. The null check comes first because switching on a null String throws
     * NullPointerException. Unknown captions post nothing.
     */
    private void handleNewItem(AppMenuItem item) {
        String caption = item.getCaption();
        if (caption == null) {
            return;
        }

        switch (caption) {
            case (AppMenuItem.TYPE_ENTITY):
                eventBus.post(new NewEntityEvent());
                break;
            case (AppMenuItem.TYPE_ENUM):
                eventBus.post(new NewEnumEvent());
                break;
            case (AppMenuItem.TYPE_LISTENER):
                eventBus.post(new NewListenerEvent());
                break;
            case (AppMenuItem.TYPE_SERVICE):
                eventBus.post(new NewServiceEvent());
                break;
            case (AppMenuItem.TYPE_SCREEN):
                eventBus.post(new NewScreenEvent());
                break;
            default:
                break;
        }
    }
}
