/*
 * Holds one entry of the studio's search list: an ItemType plus whichever of caption, id, menu
 * item or module that type uses. SearchManager fills a container with these entries, SearchWindow
 * dispatches on the chosen entry's type, and toString gives the text each entry is shown and found
 * by.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.MenuBar;

import javax.annotation.Nullable;

public class AppMenuItem {
    /**
     * Captions given to NEW_ITEM entries; SearchWindow.handleNewItem matches a NEW_ITEM's caption
     * against these to pick which creation event to post.
     */
    public static final String TYPE_ENTITY = "entity";
    public static final String TYPE_LISTENER = "listener";
    public static final String TYPE_ENUM = "enum";
    public static final String TYPE_SERVICE = "service";
    public static final String TYPE_SCREEN = "screen";
    private String caption;
    private String id;
    private MenuBar.MenuItem menuItem;
    private Module module;
    private ItemType type;

    public AppMenuItem(ItemType type) {
        this.type = type;
    }

    public AppMenuItem(ItemType type, String caption) {
        this.type = type;
        this.caption = caption;
    }

    /**
     * Module entries are always MAIN_MENU and carry no caption, so toString names them from the
     * module instead.
     */
    public AppMenuItem(Module module) {
        this.module = module;
        this.type = ItemType.MAIN_MENU;
    }

    public AppMenuItem(MenuBar.MenuItem menuItem) {
        this.menuItem = menuItem;
        this.type = ItemType.MENU;
    }

    public AppMenuItem(String caption, String id, ItemType type) {
        this.caption = caption;
        this.id = id;
        this.type = type;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    @Nullable
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Nullable
    public MenuBar.MenuItem getMenuItem() {
        return menuItem;
    }

    @Nullable
    public Module getModule() {
        return module;
    }

    /**
     * The search ComboBox labels entries by this text and filters on it. Branches are checked in
     * order, so a MENU with no menu item falls through to the caption branch. For example, a TASK
     * captioned build gives build - gradle task, and a SCREEN captioned main gives main - screen.
     * When nothing matches, such as an ENTITY with a blank caption, the literal text null is
     * returned.
     */
    @Override
    public String toString() {
        if (type == ItemType.MENU && menuItem != null) {
            return menuItem.getText() + " - menu";
        } else if (module != null && type == ItemType.MAIN_MENU) {
            return module.getName() + "-menu.xml";
        } else if (type == ItemType.PROJECT_PROPERTIES) {
            return "Project properties";
        } else if (type == ItemType.DB_MANAGER) {
            return "Generate DB scripts";
        } else if (type == ItemType.NEW_ITEM) {
            return "new - " + caption;
        } else if (type == ItemType.TASK) {
            return caption + " - " + "gradle task";
        } else if (!Strings.isNullOrEmpty(caption)) {
            return caption + " - " + type.toString().toLowerCase();
        }

        return "null";
    }
}
