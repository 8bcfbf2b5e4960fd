/*
 * Shows a form for creating a new menu item: the user picks an item type in an option group, and
 * the window builds a matching item and properties panel. Each type change runs
 * ItemTypeChangeListener, which replaces both the item and propertiesPanel fields and swaps the
 * panel into propertiesPanelLayout. The Add and Cancel listeners receive this window and read the
 * result through getItem and getPropertiesPanel. The constructor selects SCREEN as its last step,
 * so a screen item and its panel exist before the window is shown. Bean and class items are
 * offered only when the base project is on platform 6.5 or later.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.menunav.AddClickListener;
import com.telsaria.studio.ui.menunav.CancelClickListener;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Holds the item being built and the panel that edits it; app, msg, menuDesignPage and item are
 * public, so the listeners given this window can reach them.
 */
public class CreateItemWindow extends StudioWindow{
    public App app;
    protected Project project;
    protected Module module;
    public Messages msg;
    protected LocMessageEditor messageEditor;
    protected LocMessageLoader messageLoader;
    public MenuDesignPage menuDesignPage;
    /**
     * Passed unchanged to every properties panel built here; a separator gets no panel, so it does
     * not use them.
     */
    protected List<String> menuItemsIds;
    /**
     * Passed only to the screen and menu panels; MenuItemPropertiesPanel uses it to reject ids
     * that already exist in the tree.
     */
    protected Set<String> treeElements;

    protected VerticalLayout propertiesPanelLayout;
    protected HorizontalLayout buttonsLayout;
    protected ItemPropertiesPanel propertiesPanel;
    protected OptionGroup itemTypeOptionGroup;

    /**
     * Replaced with a new instance on every type change, so values typed for the previous type are
     * discarded.
     */
    public MenuItem item;
    /**
     * Forwarded to the screen and menu panels; in MenuItemPropertiesPanel it adds the insertBefore
     * and insertAfter fields.
     */
    protected boolean insertableInBase;
    private EventEngine eventEngine;

    public CreateItemWindow(App app, Project project, Module module, Messages msg,
                             LocMessageEditor messageEditor, LocMessageLoader messageLoader, MenuDesignPage menuDesignPage, List<String> menuItemsIds,
                             boolean insertableInBase, Set<String> treeElements, EventEngine eventEngine) {
        this.app = app;
        this.project = project;
        this.module = module;
        this.msg = msg;
        this.messageEditor = messageEditor;
        this.messageLoader = messageLoader;
        this.menuDesignPage = menuDesignPage;
        this.menuItemsIds = menuItemsIds;
        this.treeElements = treeElements;
        this.insertableInBase = insertableInBase;
        this.eventEngine = eventEngine;

        setCaption(msg.get("CreateMenuScreenItem.caption"));
        setResizable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth("400px");
        setContent(layout);

        // On 6.5 or later every NewItemType constant is offered, including BEAN and CLASS; older
        // bases get only screen, menu and separator.
        List<NewItemType> menuItemOptions =
                BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup()) ?
                        Arrays.asList(NewItemType.values()) :
                            Arrays.asList(NewItemType.SCREEN, NewItemType.MENU, NewItemType.SEPARATOR);

        itemTypeOptionGroup = new OptionGroup(null, menuItemOptions);
        itemTypeOptionGroup.addStyleName("horizontal");
        // Immediate mode sends the selection to the server at once, so the panel is swapped
        // without waiting for another request.
        itemTypeOptionGroup.setImmediate(true);
        // The listener is registered before the setValue call at the end of the constructor, so
        // that initial selection also builds a panel.
        itemTypeOptionGroup.addValueChangeListener(new ItemTypeChangeListener());
        layout.addComponent(itemTypeOptionGroup);
        layout.setComponentAlignment(itemTypeOptionGroup, Alignment.TOP_CENTER);

        propertiesPanelLayout = new VerticalLayout();
        propertiesPanelLayout.setSizeFull();
        layout.addComponent(propertiesPanelLayout);
        // An expand ratio of 1 gives the properties panel all the vertical space the option group
        // and buttons leave free.
        layout.setExpandRatio(propertiesPanelLayout, 1);

        buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(createAddButton());
        buttonsLayout.addComponent(createCancelButton());
        layout.addComponent(buttonsLayout);
        layout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        // Changing the value from null to SCREEN fires ItemTypeChangeListener, so item and
        // propertiesPanel are non-null when the constructor returns.
        itemTypeOptionGroup.setValue(NewItemType.SCREEN);
    }

    /**
     * Returns the instance for the currently selected type; for a separator this is the object
     * from MenuItem.createSeparator.
     */
    public MenuItem getItem(){
        return item;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setCaption("Cancel");
        cancelButton.addClickListener(new CancelClickListener(this));
        // Escape triggers Cancel while the window has focus; the description shows the key as a
        // hint.
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private Button createAddButton() {
        final Button addButton = new StudioButton();
        addButton.setCaption("Add");
        // A separator has no panel, so there is nothing to commit. A failed validation keeps the
        // window open, as does a separator under an inherited tree item.
        addButton.addClickListener(new AddClickListener(this));
        // The shortcut is registered as an action on the window itself, so Ctrl+Enter triggers Add
        // while focus is in any field of the window.
        addAction(new Button.ClickShortcut(addButton, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        addButton.setDescription("Ctrl+Enter");
        return addButton;
    }

    /**
     * Returns null while a separator is selected, so callers must check for null before calling
     * commit or validate.
     */
    public ItemPropertiesPanel getPropertiesPanel() {
        return propertiesPanel;
    }

    private class ItemTypeChangeListener implements Property.ValueChangeListener {
        public ItemTypeChangeListener(){
        }
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            NewItemType itemType = (NewItemType) itemTypeOptionGroup.getValue();

            // A null value empties the layout but leaves item and propertiesPanel holding the
            // previous type's objects.
            if (itemType == null) {
                propertiesPanelLayout.removeAllComponents();

                return;
            }

            switch (itemType) {
                case SCREEN:
                    item = new MenuScreenItem();
                    // The screen panel receives the full set of dependencies, including tree
                    // elements for id checks and the event engine.
                    propertiesPanel = new MenuScreenItemPropertiesPanel(app, project, module, msg, messageEditor, messageLoader,
                            (MenuScreenItem) item, menuItemsIds, insertableInBase, treeElements, eventEngine, true, menuDesignPage);
                    DebugIdHelper.setDebugId(propertiesPanel, "menuScreenItemPropsNew");
                    propertiesPanelLayout.removeAllComponents();
                    propertiesPanelLayout.addComponent(propertiesPanel);
                    propertiesPanelLayout.setComponentAlignment(propertiesPanel, Alignment.TOP_CENTER);
                    break;
                case MENU:
                    item = new MenuItem();
                    // The trailing true is createNewItem; in MenuItemPropertiesPanel it stops id
                    // edits from posting MenuItemIdChangeEvent for an item that is not yet in the
                    // tree.
                    propertiesPanel = new MenuItemPropertiesPanel(app, project, module, msg, messageEditor, messageLoader,
                            item, menuItemsIds, insertableInBase, treeElements, eventEngine, true, menuDesignPage);
                    DebugIdHelper.setDebugId(propertiesPanel, "menuItemPropsNew");
                    propertiesPanelLayout.removeAllComponents();
                    propertiesPanelLayout.addComponent(propertiesPanel);
                    propertiesPanelLayout.setComponentAlignment(propertiesPanel, Alignment.TOP_CENTER);
                    break;
                case BEAN:
                    item = new MenuBeanItem();
                    // Bean and class panels take fewer dependencies: no project, message editor,
                    // message loader, tree elements or event engine.
                    propertiesPanel = new MenuBeanItemPropertiesPanel(app, msg, (MenuBeanItem)item, module, menuItemsIds, menuDesignPage);
                    propertiesPanelLayout.removeAllComponents();
                    propertiesPanelLayout.addComponent(propertiesPanel);
                    propertiesPanelLayout.setComponentAlignment(propertiesPanel, Alignment.TOP_CENTER);
                    break;
                case CLASS:
                    item = new MenuClassItem();
                    propertiesPanel = new MenuClassItemPropertiesPanel(app, msg, (MenuClassItem)item, module, menuItemsIds, menuDesignPage);
                    propertiesPanelLayout.removeAllComponents();
                    propertiesPanelLayout.addComponent(propertiesPanel);
                    propertiesPanelLayout.setComponentAlignment(propertiesPanel, Alignment.TOP_CENTER);
                    break;
                // A separator has no editable properties, so no panel is built and the layout is
                // left empty.
                case SEPARATOR:
                    item = MenuItem.createSeparator();
                    propertiesPanel = null;
                    propertiesPanelLayout.removeAllComponents();
                    break;
                default:
                    // Reached only by a NewItemType constant that has no case above, for example a
                    // new type added without a panel.
                    throw new IllegalArgumentException("Unknown menu item type:" + itemType.toString());
            }

            // Puts the cursor in the new panel's first field; a separator has nothing to focus.
            if (propertiesPanel != null) {
                propertiesPanel.focus();
            }
        }
    }
}
