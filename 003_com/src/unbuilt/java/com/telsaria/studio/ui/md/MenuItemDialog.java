/*
 * Window for creating one new menu item. The user picks a type in an option group; a change
 * listener replaces the pending item and its property panel, the Add listener commits the panel
 * and hands the item to the design page, and Cancel clears the item before closing. Those
 * listeners read and write the package-visible fields directly, so the fields are their shared
 * state.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem2;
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

public class MenuItemDialog extends StudioWindow {
    protected App app;
    protected Project project;
    protected Module model;
    protected Messages messages;
    /**
     * Passed to the screen and menu property panels only.
     */
    protected LocMessageEditor context;
    protected DataService service;
    protected MenuDesignPage designPage;
    protected List<String> reservedIds;
    protected Set<String> reservedNames;
    protected VerticalLayout propsLayout;
    protected HorizontalLayout buttonsLayout;
    /**
     * Null while the separator type is selected, since separators have no properties.
     */
    protected MenuItemPanel propsPanel;
    protected OptionGroup typeSelector;
    /**
     * Replaced on each type change and set to null on cancel; callers read it through getNewItem.
     */
    protected MenuItem2 newItem;
    protected boolean baseMode;
    EventEngine backend;

    public MenuItemDialog(App app, Project project, Module model, Messages messages,
                          LocMessageEditor context, DataService service, MenuDesignPage designPage,
                          List<String> reservedIds, boolean baseMode, Set<String> reservedNames,
                          EventEngine backend) {
        this.app = app;
        this.project = project;
        this.model = model;
        this.messages = messages;
        this.context = context;
        this.service = service;
        this.designPage = designPage;
        this.reservedIds = reservedIds;
        this.reservedNames = reservedNames;
        this.baseMode = baseMode;
        this.backend = backend;

        setCaption(messages.getMessage("CreateMenuScreenItem.caption"));
        setResizable(false);

        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        content.setMargin(true);
        content.setWidth("400px");
        setContent(content);

        // Bean and class items are offered only when BaseProjectVersions recognises the project's
        // base projects group; otherwise only screen, menu and separator are listed.
        List types = BaseProjectVersions.isBaseProjectsGroup(project.getBaseProjectsGroup()) ?
                Arrays.asList(NewItemType.values()) :
                Arrays.asList(NewItemType.SCREEN, NewItemType.MENU, NewItemType.SEPARATOR);
        typeSelector = new OptionGroup(null, types);
        typeSelector.addStyleName("horizontal");
        // Immediate mode sends each selection to the server at once, so the property panel swaps
        // as soon as the type is picked.
        typeSelector.setImmediate(true);
        // The listener is attached before the default type is set at the end of the constructor,
        // so that setValue builds the initial screen panel.
        typeSelector.addValueChangeListener(new MenuItemTypeChangeListener(this));
        content.addComponent(typeSelector);
        content.setComponentAlignment(typeSelector, Alignment.TOP_CENTER);

        propsLayout = new VerticalLayout();
        propsLayout.setSizeFull();
        content.addComponent(propsLayout);
        // Giving the property area an expand ratio of one lets it take the spare height while the
        // buttons stay at the bottom.
        content.setExpandRatio(propsLayout, 1);

        buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(createAddButton());
        buttonsLayout.addComponent(createCancelButton());

        content.addComponent(buttonsLayout);
        content.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        // default value
        typeSelector.setValue(NewItemType.SCREEN);
    }

    public MenuItem2 getNewItem() {
        return newItem;
    }

    private Button createCancelButton() {
        Button btnCancel = new StudioButton();
        btnCancel.setCaption("Cancel");
        btnCancel.addClickListener(new CancelClickListener(this));
        // Esc triggers Cancel from anywhere in the dialog.
        btnCancel.setClickShortcut(KeyCode.ESCAPE);
        btnCancel.setDescription("Esc");
        return btnCancel;
    }

    private Button createAddButton() {
        Button btnAdd = new StudioButton();
        btnAdd.setCaption("Add");
        btnAdd.addClickListener(new AddClickListener(this));
        // Bound as a window action with the Ctrl modifier, so plain Enter does not trigger Add.
        addAction(new Button.ClickShortcut(btnAdd, KeyCode.ENTER, new int[]{ModifierKey.CTRL}));
        btnAdd.setDescription("Ctrl+Enter");
        return btnAdd;
    }


    public MenuItemPanel getPropsPanel() {
        return propsPanel;
    }
}
