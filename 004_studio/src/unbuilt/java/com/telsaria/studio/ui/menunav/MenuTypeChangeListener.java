/*
 * Rebuilds CreateMenuItemWindow's state each time its type selector changes. For the chosen type
 * it creates a new item and the matching editor, or no editor for a separator, and swaps that
 * editor into detailsLayout. Each change starts from a new item, so values entered under the
 * previous type are dropped. It writes the window's menuItem, itemEditor and detailsLayout
 * directly, so getMenuItem and getItemEditor reflect the latest selection.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.ui.common.ComponentIds;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Layout;
import com.vaadin.ui.VerticalLayout;

class MenuTypeChangeListener implements Property.ValueChangeListener {
    final CreateMenuItemWindow window;

    MenuTypeChangeListener(CreateMenuItemWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        MenuItemType type = (MenuItemType) window.typeSelector.getValue();

        // A cleared selection empties the details area but keeps the previous menuItem and
        // itemEditor.
        if (type == null) {
            window.detailsLayout.removeAllComponents();
            return;
        }

        switch (type) {
            case MENU:
                window.menuItem = new MenuItem();
                window.itemEditor = new SubmenuItemEditor(window.app, window.project, window.messages,
                        window.selector, window.backend, window.menuItem,
                        window.menuItemNames, window.expanded, window.existingNames,
                        window.backendContext, true, window.controller);
                // The editor is cast to VerticalLayout here and to Layout below, so each editor
                // class must be a Vaadin vertical layout as well as an ItemEditor.
                ComponentIds.setId((VerticalLayout) window.itemEditor, "menuItemPropsNew");

                window.detailsLayout.removeAllComponents();
                window.detailsLayout.addComponent(
                        (Layout) window.itemEditor);
                window.detailsLayout.setComponentAlignment(
                        (Layout) window.itemEditor,
                        Alignment.TOP_CENTER);
                break;

            case SCREEN:
                // A SCREEN item is a ScreenMenuItem, so the cast passed to MenuItemEditor holds.
                window.menuItem = new ScreenMenuItem();
                window.itemEditor = new MenuItemEditor(window.app, window.menuModel,
                        window.project, window.messages, window.selector,
                        window.backend, (ScreenMenuItem) window.menuItem,
                        window.menuItemNames, window.expanded, window.existingNames,
                        window.backendContext, true, window.controller);
                ComponentIds.setId((VerticalLayout) window.itemEditor, "menuScreenItemPropsNew");

                window.detailsLayout.removeAllComponents();
                window.detailsLayout.addComponent(
                        (Layout) window.itemEditor);
                window.detailsLayout.setComponentAlignment(
                        (Layout) window.itemEditor,
                        Alignment.TOP_CENTER);
                break;
            case SEPARATOR:
                // A separator has no editor, so itemEditor becomes null and the details area is
                // left empty.
                window.menuItem = MenuItem.createSeparator();
                window.itemEditor = null;

                window.detailsLayout.removeAllComponents();
                break;
            default:
                // Reached only by a MenuItemType constant that has no case above.
                throw new IllegalArgumentException("Unknown menu item type:" + type.toString());
        }
        // Focus moves to the new editor after it is attached, and the null check covers SEPARATOR.
        if (window.itemEditor != null) {
            window.itemEditor.focus();
        }
    }
}
