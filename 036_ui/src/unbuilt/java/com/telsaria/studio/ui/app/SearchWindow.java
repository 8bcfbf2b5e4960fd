/*
 * Shows a small window with a single filtering combo box, filled from SearchManager.createItems,
 * and turns the entry the user picks into an action. Most entries are resolved back to a project
 * object through the item's id and posted as an open event on the event bus. Task entries run
 * through the task manager, menu entries invoke the menu item's command, and "new" entries are
 * matched by caption to creation events. An entry whose object can no longer be found is ignored
 * silently.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TaskManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NewEntityEvent;
import com.telsaria.studio.common.events.NewEntityListenerEvent;
import com.telsaria.studio.common.events.NewEnumEvent;
import com.telsaria.studio.common.events.NewPolymerComponentEvent;
import com.telsaria.studio.common.events.NewScreenEvent;
import com.telsaria.studio.common.events.NewServiceEvent;
import com.telsaria.studio.common.events.NewTransactionListenerEvent;
import com.telsaria.studio.common.events.NewViewEvent;
import com.telsaria.studio.common.events.OpenDbManagerEvent;
import com.telsaria.studio.common.events.OpenDeploymentSettingsEvent;
import com.telsaria.studio.common.events.OpenDescriptorEvent;
import com.telsaria.studio.common.events.OpenEntityEvent;
import com.telsaria.studio.common.events.OpenEntityListenerEvent;
import com.telsaria.studio.common.events.OpenEnumEvent;
import com.telsaria.studio.common.events.OpenMainMenuEvent;
import com.telsaria.studio.common.events.OpenPolymerComponentEvent;
import com.telsaria.studio.common.events.OpenProjectPropertiesEvent;
import com.telsaria.studio.common.events.OpenScreenEvent;
import com.telsaria.studio.common.events.OpenServiceEvent;
import com.telsaria.studio.common.events.OpenTransactionListenerEvent;
import com.telsaria.studio.common.events.OpenViewEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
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
        // The beans are fetched once here; getBean is used because the window has no fallback if
        // any of them is missing.
        this.eventBus = app.getBean(EventBus.class);
        this.project = app.getBean(Project.class);
        this.taskManager = app.getBean(TaskManager.class);
        this.messages = app.getBean(Messages.class);

        // Pressing Escape closes the window without choosing anything.
        addCloseShortcut(KeyCode.ESCAPE);
        setResizable(false);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        horizontalLayout.setMargin(true);
        setContent(horizontalLayout);

        setCaption("Search");

        ComboBox comboBox = createComboBox();
        horizontalLayout.addComponent(comboBox);

        // The box gets focus so that typing starts the search straight away.
        comboBox.focus();
        horizontalLayout.setWidth("400px");
    }

    private ComboBox createComboBox() {
        ComboBox comboBox = new ComboBox();
        comboBox.setIcon(FontAwesome.SEARCH);
        comboBox.setWidth("100%");
        comboBox.setStyleName("universal-search");
        comboBox.addStyleName("inline-icon");
        // Immediate mode sends a selection to the server right away, so picking an entry acts at
        // once instead of waiting for the next request.
        comboBox.setImmediate(true);
        comboBox.addValueChangeListener(new SearchValueListener(this));
        // The items are rebuilt for each new window, so they reflect the project as it is when the
        // window opens. Task names come from the manager's background cache and may lag behind.
        comboBox.setContainerDataSource(app.getBean(SearchManager.class).createItems());

        // CONTAINS filtering matches typed text anywhere in a caption; for example, "cust" finds
        // "Customer" as well as "NewCustomerScreen".
        comboBox.setFilteringMode(FilteringMode.CONTAINS);

        return comboBox;
    }

    void handleValueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // A null value means the selection was cleared, and nothing happens.
        if (value != null) {
            SearchItem item = (SearchItem) value;
            switch (item.getType()) {
                case ENTITY:
                    // The object may have been deleted or renamed since the list was built; in
                    // that case findEntity gives null and no event is posted. The other lookup
                    // cases follow the same rule.
                    Entity entity = project.findEntity(item.getId());
                    if (entity != null) {
                        eventBus.post(new OpenEntityEvent(entity));
                    }
                    break;
                case ENTITY_LISTENER:
                    EntityListener listener = project.findEntityListener(item.getId());
                    if (listener != null) {
                        eventBus.post(new OpenEntityListenerEvent(listener));
                    }
                    break;
                case TRANSACTION_LISTENER:
                    TransactionListener transactionListener = project.findTransactionListener(item.getId());
                    if (transactionListener != null) {
                        eventBus.post(new OpenTransactionListenerEvent(transactionListener));
                    }
                    break;
                case SCREEN:
                    Screen screen = project.findScreen(item.getId());
                    if (screen != null) {
                        eventBus.post(new OpenScreenEvent(screen));
                    }
                    break;
                case ENUM:
                    EnumModel enumModel = project.findEnum(item.getId());
                    if (enumModel != null) {
                        eventBus.post(new OpenEnumEvent(enumModel));
                    }
                    break;
                case VIEW:
                    if (item.getId() == null) {
                        return;
                    }
                    // The id has the form "entity-fqn view-name", so "com.acme.Customer browse"
                    // splits into the entity "com.acme.Customer" and the view "browse".
                    String[] nameParts = item.getId().split("\\s+");
                    // Any other number of parts, such as when a view name contains whitespace,
                    // opens nothing.
                    if (nameParts.length == 2) {
                        Entity ent = project.findEntity(nameParts[0]);
                        if (ent != null) {
                            View view = ent.findView(nameParts[1]);
                            if (view != null) {
                                eventBus.post(new OpenViewEvent(view));
                            }
                        }
                    }
                    break;
                case SERVICES:
                    Service service = project.findService(item.getId());
                    if (service != null) {
                        eventBus.post(new OpenServiceEvent(service, true, false));
                    }
                    break;
                case MENU:
                    MenuBar.MenuItem menuItem = item.getMenuItem();
                    // A disabled menu item shows a message instead of running. An enabled one has
                    // its command invoked directly, as if it had been clicked in the menu.
                    if (menuItem != null && !menuItem.isEnabled()) {
                        app.showMessage(messages.getMessage("ToolsPanel.enabledMenuItem"));
                        break;
                    }
                    if (menuItem != null) {
                        menuItem.getCommand().menuSelected(menuItem);
                    }
                    break;
                case TASK:
                    if (item.getId() != null) {
                        // The id of a task entry is the task name itself, as SearchManager adds
                        // it.
                        taskManager.runTasks(true, item.getId());
                    }
                    break;
                case MAIN_MENU:
                    // The event is posted only for items that carry a module.
                    if (item.getModule() != null) {
                        eventBus.post(new OpenMainMenuEvent(item.getModule()));
                    }
                    break;
                case PROJECT_PROPERTIES:
                    // The fixed actions need no lookup and always post their event.
                    eventBus.post(new OpenProjectPropertiesEvent());
                    break;
                case DB_MANAGER:
                    eventBus.post(new OpenDbManagerEvent());
                    break;
                case DEPLOYMENT_SETTINGS:
                    eventBus.post(new OpenDeploymentSettingsEvent());
                    break;
                case APP_COMPONENT_DESCRIPTOR:
                    eventBus.post(new OpenDescriptorEvent());
                    break;
                case POLYMER_COMPONENT:
                    PolymerComponent component = project.getPolymerProject().getComponentByReference(item.getId());
                    if (component != null) {
                        eventBus.post(new OpenPolymerComponentEvent(component));
                    }
                    break;
                case NEW_ITEM:
                    handleNewItem(item);
                    break;
                default:
                    // Any item type without its own case falls through to a message taken from the
                    // message bundle.
                    app.showMessage(messages.getMessage("ToolsPanel.notSearch"));
            }
        }
    }

    private void handleNewItem(SearchItem item) {
        String caption = item.getCaption();

        // An entry without a caption cannot be matched, so it does nothing.
        if (caption == null) {
            return;
        }

        // The match is exact and case-sensitive against the captions built in
        // SearchManager.addNewItems; a caption with no case here posts nothing.
        switch (caption) {
            case "entity":
                eventBus.post(new NewEntityEvent());
                break;
            case "enum":
                eventBus.post(new NewEnumEvent());
                break;
            case "entity listener":
                eventBus.post(new NewEntityListenerEvent());
                break;
            case "transaction listener":
                eventBus.post(new NewTransactionListenerEvent());
                break;
            case "service":
                eventBus.post(new NewServiceEvent());
                break;
            case "screen":
                eventBus.post(new NewScreenEvent());
                break;
            case "polymer component":
                eventBus.post(new NewPolymerComponentEvent());
                break;
            case "view":
                eventBus.post(new NewViewEvent());
        }
    }
}
