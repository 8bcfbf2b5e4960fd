/*
 * A navigator panel bound to one module that has a menu config: its caption is that config's path,
 * its edit and source buttons act on the same module, and getItem returns it.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.Module;

class MenuConfigNavigator extends NavigatorPanel {

    private Module item;
    final MenuNavigatorContent navigator3;

    MenuConfigNavigator(final MenuNavigatorContent outer, final Module item) {
        super(outer, item.getMenuConfig().getPath(),
                new MenuEditClickListener(outer, item),
                new MenuSettingsClickListener(outer, item));
        this.navigator3 = outer;
        this.item = item;
    }

    public Module getItem() {
        return item;
    }
}
