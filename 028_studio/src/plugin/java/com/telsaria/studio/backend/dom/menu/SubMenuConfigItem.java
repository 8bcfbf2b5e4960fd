/*
 * Models a menu tag, which is also the root type of menu-config files. Its children are nested
 * menus, separators and items, mixed in one sequence. Each typed getter returns one kind alone,
 * while getAllItems returns all three kinds together.
 */
package com.telsaria.studio.backend.dom.menu;

import com.intellij.util.xml.SubTagList;
import com.intellij.util.xml.SubTagsList;

import java.util.List;

public abstract class SubMenuConfigItem extends MenuConfigItemBase {

    @SubTagList("menu")
    public abstract List<SubMenuConfigItem> getSubMenus();

    @SubTagList("separator")
    public abstract List<MenuConfigSeparator> getSeparators();

    @SubTagList("item")
    public abstract List<MenuConfigItem> getItems();

    /**
     * The three tag names form one mixed collection, so this list keeps the interleaving that the
     * typed lists lose.
     */
    @SubTagsList({"menu", "separator", "item"})
    public abstract List<MenuConfigItemBase> getAllItems();

    /**
     * Each add method names the mixed collection plus a tagName, so the child is created with that
     * tag. In the index overloads, the position counts across all three kinds, not within one
     * kind.
     */
    @SubTagsList(value = {"menu", "separator", "item"}, tagName = "item")
    public abstract MenuConfigItem addMenuItem();

    @SubTagsList(value = {"menu", "separator", "item"}, tagName = "item")
    public abstract MenuConfigItem addMenuItem(int index);

    @SubTagsList(value = {"menu", "separator", "item"}, tagName = "menu")
    public abstract SubMenuConfigItem addSubMenu();

    @SubTagsList(value = {"menu", "separator", "item"}, tagName = "menu")
    public abstract SubMenuConfigItem addSubMenu(int index);

    @SubTagsList(value = {"menu", "separator", "item"}, tagName = "separator")
    public abstract MenuConfigSeparator addSeparator();

    @SubTagsList(value = {"menu", "separator", "item"}, tagName = "separator")
    public abstract MenuConfigSeparator addSeparator(int index);

}
