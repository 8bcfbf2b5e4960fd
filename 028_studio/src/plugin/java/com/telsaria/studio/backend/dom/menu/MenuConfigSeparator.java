/*
 * Separator tag in a menu; isSeparator is overridden to return true, so its identifier is always
 * "-".
 */
package com.telsaria.studio.backend.dom.menu;

public abstract class MenuConfigSeparator extends MenuConfigItemBase {
    @Override
    public boolean isSeparator() {
        return true;
    }
}
