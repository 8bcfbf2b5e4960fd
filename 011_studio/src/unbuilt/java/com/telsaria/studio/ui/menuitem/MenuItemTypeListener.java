/*
 * Rebuilds the create-menu-item dialog whenever its type option changes. It reads the selected
 * MenuItemType from the window, creates a new empty model object of the matching class, builds the
 * editor panel for it and swaps that panel into the content layout. Every switch replaces the
 * previous item and editor, so values entered under one type are discarded when the user picks
 * another. SEPARATOR sets a separator item with no editor.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.MenuScreenItemPropertiesPanel;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuLink;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;

class MenuItemTypeListener implements Property.ValueChangeListener {
    final CreateMenuItemWindow window;

    MenuItemTypeListener(CreateMenuItemWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The selection is read from the window's option group, not from the event, so the result
        // is the same whichever property fired.
        MenuItemType type = (MenuItemType) window.typeGroup.getValue();
        // A cleared selection only empties the content area; menuItem and editor keep their
        // previous values.
        if (type == null) {
            window.contentLayout.removeAllComponents();
            return;
        }

        switch (type) {
            case SCREEN:
                window.menuItem = new MenuLink();
                // The screen and menu panels receive the window's full context (project, message
                // editor, backend, reserved names, creatable flag, parent) plus a literal true.
                window.editor = new MenuScreenItemPropertiesPanel(window.app, window.project, window.context,
                        window.messages, window.window, window.backend, (MenuLink) window.menuItem,
                        window.names, window.creatable, window.reserved, window.parent, true,
                        window.menuHelper);
                // Debug ids are set only for the SCREEN and MENU panels.
                DebugIdHelper.setDebugId(window.editor, "menuScreenItemPropsNew");
                window.contentLayout.removeAllComponents();
                window.contentLayout.addComponent(window.editor);
                window.contentLayout.setComponentAlignment(window.editor, Alignment.TOP_CENTER);
                break;
            case MENU:
                window.menuItem = new MenuItem();
                window.editor = new CommonItemPropertiesPanel(window.app, window.project, window.context,
                        window.messages, window.window, window.backend,
                        window.menuItem, window.names,
                        window.creatable, window.reserved, window.parent, true, window.menuHelper);
                DebugIdHelper.setDebugId(window.editor, "menuItemPropsNew");
                window.contentLayout.removeAllComponents();
                window.contentLayout.addComponent(window.editor);
                window.contentLayout.setComponentAlignment(window.editor, Alignment.TOP_CENTER);
                break;
            case BEAN:
                window.menuItem = new MenuBeanItem();
                // The bean and class panels take the shorter constructor, and each may append the
                // item's stored insert values to the shared names list.
                window.editor = new BeanMenuItemPropertiesPanel(window.app, window.messages,
                        (MenuBeanItem) window.menuItem, window.context, window.names, window.menuHelper);
                window.contentLayout.removeAllComponents();
                window.contentLayout.addComponent(window.editor);
                window.contentLayout.setComponentAlignment(window.editor, Alignment.TOP_CENTER);
                break;
            case CLASS:
                window.menuItem = new MenuClassItem();
                window.editor = new ClassMenuItemPropertiesPanel(window.app, window.messages,
                        (MenuClassItem) window.menuItem, window.context, window.names, window.menuHelper);
                window.contentLayout.removeAllComponents();
                window.contentLayout.addComponent(window.editor);
                window.contentLayout.setComponentAlignment(window.editor, Alignment.TOP_CENTER);
                break;
            case SEPARATOR:
                // Separators get no editor, so getEditor returns null and the focus call below is
                // skipped.
                window.menuItem = MenuItem.separator();
                window.editor = null;
                window.contentLayout.removeAllComponents();
                break;
            default:
                // Reached only for a type constant that has no case above.
                throw new IllegalArgumentException("Unknown menu item type:" + type.toString());
        }
        if (window.editor != null) {
            // Focus is requested after the editor has been added to the layout.
            window.editor.focus();
        }
    }
}
