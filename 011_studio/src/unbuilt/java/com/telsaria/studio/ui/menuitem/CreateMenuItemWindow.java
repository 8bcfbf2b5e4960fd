/*
 * Dialog for creating a menu item. A horizontal option group selects the item type, and
 * MenuItemTypeListener replaces the content area with a matching editor and a fresh MenuItem
 * whenever the type changes. The listener reads and writes this window's fields directly, so
 * menuItem and editor reflect the last selected type. The Add and Cancel buttons hand this window
 * to AddClickListener and CancelClickListener, which reach the result through getMenuItem and
 * getEditor.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class CreateMenuItemWindow extends StudioWindow {

    protected App app;
    protected Project project;
    protected Module context;
    protected Messages messages;
    protected LocMessageEditor window;
    protected EnumService backend;
    protected MenuEditor menuHelper;
    protected List<String> names;
    protected Set<String> reserved;
    protected VerticalLayout contentLayout;
    protected HorizontalLayout buttonBar;
    /**
     * Null while the separator type is selected, because separators have no editor.
     */
    protected ItemEditor editor;
    protected OptionGroup typeGroup;
    protected MenuItem menuItem;
    protected boolean creatable;
    /**
     * Package-private so MenuItemTypeListener can pass it to the screen and menu panels.
     */
    EventEngine parent;

    public CreateMenuItemWindow(App app, Project project, Module context,
                                Messages messages, LocMessageEditor window, EnumService backend, MenuEditor menuHelper,
                                List<String> names, boolean creatable, Set<String> reserved, EventEngine parent) {
        this.app = app;
        this.project = project;
        this.context = context;
        this.messages = messages;
        this.window = window;
        this.backend = backend;
        this.menuHelper = menuHelper;
        this.names = names;
        this.reserved = reserved;
        this.creatable = creatable;
        this.parent = parent;

        setCaption(messages.getMessage("CreateMenuScreenItem.caption"));

        setResizable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth("400px");
        setContent(layout);

        List<MenuItemType> types;
        // Only a base project group is offered every MenuItemType; any other project gets just
        // SCREEN, MENU and SEPARATOR.
        if (ProjectGroups.isBaseProjectGroup(project.getBaseProjectsGroup())) {
            types = Arrays.asList(MenuItemType.values());
        } else {
            types = Arrays.asList(MenuItemType.SCREEN, MenuItemType.MENU, MenuItemType.SEPARATOR);
        }
        typeGroup = new OptionGroup(null, types);
        typeGroup.addStyleName("horizontal");
        typeGroup.setImmediate(true);
        // The listener is registered before the value is set at the end of the constructor, so
        // that first selection builds the initial editor.
        typeGroup.addValueChangeListener(new MenuItemTypeListener(this));
        layout.addComponent(typeGroup);
        layout.setComponentAlignment(typeGroup, Alignment.TOP_CENTER);

        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        layout.addComponent(contentLayout);
        // An expand ratio of 1 gives the editor area all the vertical space the type group and
        // button bar do not use.
        layout.setExpandRatio(contentLayout, 1);

        buttonBar = new HorizontalLayout();
        buttonBar.setSpacing(true);
        buttonBar.addComponent(createAddButton());
        buttonBar.addComponent(createCancelButton());
        layout.addComponent(buttonBar);
        layout.setComponentAlignment(buttonBar, Alignment.BOTTOM_RIGHT);

        // This must come last, because it fires the listener, which uses contentLayout. Selecting
        // SCREEN here means menuItem and editor are set before the window is shown.
        typeGroup.setValue(MenuItemType.SCREEN);
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    private Button createCancelButton() {
        @SuppressWarnings({"serial"})
        Button button = new StudioButton();
        button.setCaption("Cancel");
        button.addClickListener(new CancelClickListener(this));
        // Escape is bound on the button itself, so pressing it clicks Cancel.
        button.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        button.setDescription("Esc");
        return button;
    }

    private Button createAddButton() {
        @SuppressWarnings({"serial"})
        Button button = new StudioButton();
        button.setCaption("Add");
        button.addClickListener(new AddClickListener(this));
        // The Ctrl+Enter shortcut is added to the window's actions and clicks the Add button;
        // Enter alone is not bound.
        addAction(new Button.ClickShortcut(button, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        button.setDescription("Ctrl+Enter");
        return button;
    }

    public ItemEditor getEditor() {
        return editor;
    }
}
