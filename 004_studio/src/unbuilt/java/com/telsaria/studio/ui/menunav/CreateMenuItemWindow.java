/*
 * Dialog for creating one menu item, with a horizontal type selector (screen, menu, separator)
 * above a details area and the Add and Cancel buttons. Choosing a type runs
 * MenuTypeChangeListener, which replaces menuItem and itemEditor and puts the new editor into
 * detailsLayout. The constructor selects SCREEN as its last step, so the listener first runs once
 * every field and component exists. Most constructor arguments are only kept in fields and handed
 * on to the editors that the listener builds.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.MenuDesignPage;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.MessageService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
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
    protected Project menuModel;
    protected Module project;
    protected Messages messages;
    protected LocMessageEditor selector;
    protected MessageService backend;
    protected MenuDesignPage controller;
    /**
     * These names are passed to every editor the type listener builds, which may offer them as
     * position choices.
     */
    protected List<String> menuItemNames;
    protected Set<String> existingNames;

    protected VerticalLayout detailsLayout;
    protected HorizontalLayout buttonLayout;
    protected ItemEditor itemEditor;
    protected OptionGroup typeSelector;

    protected MenuItem menuItem;

    protected boolean expanded;

    EventEngine backendContext;

    public CreateMenuItemWindow(App app, Project menuModel, Module project, Messages messages,
                                LocMessageEditor selector, MessageService backend,
                                MenuDesignPage controller, List<String> menuItemNames, boolean expanded,
                                Set<String> existingNames, EventEngine backendContext) {
        this.app = app;
        this.menuModel = menuModel;
        this.project = project;
        this.messages = messages;
        this.selector = selector;
        this.backend = backend;
        this.controller = controller;
        this.menuItemNames = menuItemNames;
        this.existingNames = existingNames;
        this.expanded = expanded;
        this.backendContext = backendContext;

        setCaption(messages.getMessage("CreateMenuScreenItem.caption"));

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setSizeFull();

        setContent(layout);
        setWidth("380px");
        // In expanded mode the window is 80 px taller, 590 instead of 510.
        setHeight(expanded ? 590 : 510, Unit.PIXELS);

        // The option values are the MenuItemType constants themselves, shown through their
        // toString labels.
        typeSelector = new OptionGroup(null, Arrays.asList(MenuItemType.values()));
        typeSelector.addStyleName("horizontal");
        // Immediate mode sends each selection to the server at once, so the details area changes
        // as soon as a type is picked.
        typeSelector.setImmediate(true);
        typeSelector.addValueChangeListener(new MenuTypeChangeListener(this));
        layout.addComponent(typeSelector);
        layout.setComponentAlignment(typeSelector, Alignment.TOP_CENTER);

        detailsLayout = new VerticalLayout();
        layout.addComponent(detailsLayout);
        // An expand ratio of 1 gives the details area all spare height and pushes the button row
        // to the bottom.
        layout.setExpandRatio(detailsLayout, 1);

        buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.addComponent(createAddButton());
        buttonLayout.addComponent(createCancelButton());

        layout.addComponent(buttonLayout);
        layout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

        // Setting the value fires MenuTypeChangeListener, which reads detailsLayout and the stored
        // arguments, so this call must stay after they are assigned.
        typeSelector.setValue(MenuItemType.SCREEN);
    }

    /**
     * Returns the item the type listener created for the current type; each type change replaces
     * it with a new object.
     */
    public MenuItem getMenuItem() {
        return menuItem;
    }

    private Button createCancelButton() {

        Button cancelButton = new StudioButton();
        cancelButton.setCaption("Cancel");
        cancelButton.addClickListener(new CancelClickListener(this));
        // Esc acts as a click on Cancel.
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");

        return cancelButton;
    }

    private Button createAddButton() {

        Button addButton = new StudioButton();
        addButton.setCaption("Add");
        addButton.addClickListener(new AddClickListener(this));
        // The Ctrl+Enter shortcut is registered on the window, not on the button, so it fires
        // while focus is on any field inside the window.
        addAction(new Button.ClickShortcut(addButton, KeyCode.ENTER, ModifierKey.CTRL));
        addButton.setDescription("Ctrl+Enter");

        return addButton;
    }

    /**
     * Returns null while SEPARATOR is selected, because a separator has no editor.
     */
    public ItemEditor getItemEditor() {
        return this.itemEditor;
    }
}
