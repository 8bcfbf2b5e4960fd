/*
 * Rebuilds the dialog's pending item and property panel whenever the type selection changes. Each
 * type creates a fresh model item, so values typed for the previous type are dropped, together
 * with an editor bound to that new item. The editor replaces whatever was in the properties area
 * and then takes focus. Separators get no editor, and an empty selection just clears the area.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.model.MenuCommandItem;
import com.telsaria.studio.common.model.MenuItem2;
import com.telsaria.studio.common.model.MenuLinkItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.ui.common.TestIds;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;

class MenuItemTypeChangeListener implements Property.ValueChangeListener {
    final MenuItemDialog dialog;

    MenuItemTypeChangeListener(MenuItemDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        NewItemType type = (NewItemType) dialog.typeSelector.getValue();
        if (type == null) {
            // Only the layout is cleared here; newItem and propsPanel still hold the previous
            // type's objects.
            dialog.propsLayout.removeAllComponents();
            return;
        } else {
            switch (type) {
                case SCREEN:
                    dialog.newItem = new MenuScreenItem();
                    dialog.propsPanel = new MenuScreenItemEditor(dialog.app, dialog.project, dialog.model, dialog.messages,
                            dialog.context, dialog.service, (MenuScreenItem) dialog.newItem, dialog.reservedIds, dialog.baseMode,
                            dialog.reservedNames, dialog.backend, true, dialog.designPage);
                    // Gives the new panel a fixed component id for UI tests.
                    TestIds.setComponentId(dialog.propsPanel, "menuScreenItemPropsNew");

                    dialog.propsLayout.removeAllComponents();
                    dialog.propsLayout.addComponent(dialog.propsPanel);
                    dialog.propsLayout.setComponentAlignment(dialog.propsPanel, Alignment.TOP_CENTER);
                    break;
                case SEPARATOR:
                    dialog.newItem = MenuItem2.createSeparator();
                    // Null so the Add listener skips apply and getPropsPanel reports no panel.
                    dialog.propsPanel = null;

                    dialog.propsLayout.removeAllComponents();
                    break;
                case MENU:
                    dialog.newItem = new MenuItem2();
                    dialog.propsPanel = new MenuItemPage(dialog.app, dialog.project, dialog.model, dialog.messages,
                            dialog.context, dialog.service, dialog.newItem, dialog.reservedIds,
                            dialog.baseMode, dialog.reservedNames, dialog.backend, true, dialog.designPage);
                    // The menu editor gets its own fixed component id, separate from the screen
                    // one.
                    TestIds.setComponentId(dialog.propsPanel, "menuItemPropsNew");

                    dialog.propsLayout.removeAllComponents();
                    dialog.propsLayout.addComponent(dialog.propsPanel);
                    dialog.propsLayout.setComponentAlignment(dialog.propsPanel, Alignment.TOP_CENTER);
                    break;
                // Bean and class only reach this point when the dialog listed every type, which
                // happens for recognised base project groups.
                case BEAN:{
                    dialog.newItem = new MenuCommandItem();
                    dialog.propsPanel = new MenuBeanItemPanel(dialog.app, dialog.messages, (MenuCommandItem) dialog.newItem,
                            dialog.model, dialog.reservedIds, dialog.designPage);

                    dialog.propsLayout.removeAllComponents();
                    dialog.propsLayout.addComponent(dialog.propsPanel);
                    dialog.propsLayout.setComponentAlignment(dialog.propsPanel, Alignment.TOP_CENTER);
                    break;
                }
                case CLASS:{
                    dialog.newItem = new MenuLinkItem();
                    dialog.propsPanel = new MenuClassItemPanel(dialog.app, dialog.messages, (MenuLinkItem) dialog.newItem,
                            dialog.model, dialog.reservedIds, dialog.designPage);

                    dialog.propsLayout.removeAllComponents();
                    dialog.propsLayout.addComponent(dialog.propsPanel);
                    dialog.propsLayout.setComponentAlignment(dialog.propsPanel, Alignment.TOP_CENTER);
                    break;
                }
                default:
                    // No constant of NewItemType reaches this branch, since every one is handled
                    // above.
                    throw new IllegalArgumentException("Unknown menu item type:" + type.toString());

            }
        }

        // Runs after the swap so focus lands in the new panel; the separator case leaves
        // propsPanel null and skips it.
        if (dialog.propsPanel != null) {
            dialog.propsPanel.focus();
        }
    }
}
