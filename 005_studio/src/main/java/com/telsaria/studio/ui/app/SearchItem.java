/*
 * Represents one entry of a search list as a Type plus whichever of caption, id, menu item or
 * module its constructor fills in; the fields it does not fill stay null. toString builds the
 * display text by checking the type and fields in a fixed order, with "caption - type name" as the
 * fallback. The result is capped at 58 characters. equals and hashCode use all five fields, so two
 * entries match only when the type and every field are equal.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.MenuBar;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SearchItem {

    /**
     * Plain kind labels; some equal the suffix toString derives from a Type name (ENTITY_LISTENER
     * gives "entity listener"), but SERVICE_ITEM and REST_QUERY differ from the "services" and
     * "rest query" derived for SERVICES and REST_QUERY.
     */
    public static final String ENTITY_ITEM = "entity";
    public static final String ENTITY_LISTENER_ITEM = "entity listener";
    public static final String TRANSACTION_LISTENER_ITEM = "transaction listener";
    public static final String ENUM_ITEM = "enum";
    public static final String SERVICE_ITEM = "service";
    public static final String SCREEN_ITEM = "screen";
    public static final String POLYMER_ITEM = "polymer component";
    public static final String VIEW_ITEM = "view";
    public static final String REST_QUERY = "REST query";

    private String caption;
    private String id;
    private MenuBar.MenuItem menuItem;
    private Module module;

    private Type type;

    /**
     * Each constant carries a default-focus flag, which is true only for TASK, MENU,
     * PROJECT_PROPERTIES, DEPLOYMENT_SETTINGS, APP_COMPONENT_DESCRIPTOR and REST_QUERY.
     */
    public enum Type {
        ENTITY,
        VIEW,
        SCREEN,
        ENUM,
        SERVICES,
        ENTITY_LISTENER,
        TRANSACTION_LISTENER,
        NEW_ITEM,
        TASK(true),
        MENU(true),
        MAIN_MENU,
        PROJECT_PROPERTIES(true),
        DB_MANAGER,
        DEPLOYMENT_SETTINGS(true),
        APP_COMPONENT_DESCRIPTOR(true),
        POLYMER_COMPONENT,
        REST_QUERY(true),
        MESSAGES_PACK,
        THEME_VARIABLES,
        APP_PROPERTIES;

        private boolean isNeededDefaultFocus;

        /**
         * Constants declared without an argument get the flag false.
         */
        Type() {
            this(false);
        }

        Type(boolean isNeededDefaultFocus) {
            this.isNeededDefaultFocus = isNeededDefaultFocus;
        }

        public boolean isNeededDefaultFocus() {
            return isNeededDefaultFocus;
        }
    }

    /**
     * Only the fixed-label types (PROJECT_PROPERTIES, DB_MANAGER, DEPLOYMENT_SETTINGS,
     * APP_COMPONENT_DESCRIPTOR, APP_PROPERTIES) display well without a caption; for example, TASK
     * shows "null - gradle task".
     */
    public SearchItem(Type type) {
        this.type = type;
    }

    public SearchItem(Type type, String caption) {
        this.type = type;
        this.caption = caption;
    }

    /**
     * Module entries are always MAIN_MENU and display as the module name followed by "-menu.xml".
     */
    public SearchItem(Module module) {
        this.module = module;
        this.type = Type.MAIN_MENU;
    }

    /**
     * Menu entries are always MENU and display as the item's text plus " - menu", e.g. "Save -
     * menu".
     */
    public SearchItem(MenuBar.MenuItem menuItem) {
        this.menuItem = menuItem;
        this.type = Type.MENU;
    }

    public SearchItem(String caption, String id, Type type) {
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

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Nullable
    public String getCaption() {
        return caption;
    }

    /**
     * StringUtils.capitalize upper-cases only the first character, e.g. "dark" becomes "Dark"; a
     * null caption gives null.
     */
    @Nullable
    public String getCaptionCapitalized() {
        return StringUtils.capitalize(caption);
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
     * Branch order matters: a MENU entry without a menu item, or a MAIN_MENU entry without a
     * module, skips its own branch and falls through to the caption-based rules further down.
     */
    @Override
    public String toString() {
        String result;
        if (type == Type.MENU && menuItem != null) {
            result = menuItem.getText() + " - menu";
        } else if (module != null && type == Type.MAIN_MENU) {
            result = module.getName() + "-menu.xml";
        } else if (type == Type.PROJECT_PROPERTIES) {
            result = "Project properties";
        } else if (type == Type.DB_MANAGER) {
            result = "Generate DB scripts";
        } else if (type == Type.DEPLOYMENT_SETTINGS) {
            result = "Deployment settings";
        } else if (type == Type.APP_COMPONENT_DESCRIPTOR) {
            result = "App component descriptor";
        } else if (type == Type.THEME_VARIABLES) {
            result = getCaptionCapitalized() + " theme variables";
        } else if (type == Type.APP_PROPERTIES) {
            result = "Application properties";
        } else if (type == Type.NEW_ITEM) {
            result = "new - " + caption;
        } else if (type == Type.TASK) {
            result = caption + " - gradle task";
        } else if (!Strings.isNullOrEmpty(caption)) {
            // The suffix comes from the enum constant name, e.g. caption "Order" with
            // ENTITY_LISTENER gives "Order - entity listener".
            result = caption + " - " + type.toString().toLowerCase().replace('_', ' ');
        } else {
            // Reached when no branch applies and the caption is null or empty.
            result = "null";
        }
        // With the offset at the string's end, text of 58 characters or fewer is returned
        // unchanged. A 70-character text becomes "..." followed by its last 55 characters, so the
        // type suffix stays visible.
        return StringUtils.abbreviate(result, result.length(), 58);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain SearchItem.
        if (o == null || getClass() != o.getClass()) return false;
        SearchItem item = (SearchItem) o;
        return Objects.equals(caption, item.caption) &&
                Objects.equals(id, item.id) &&
                Objects.equals(menuItem, item.menuItem) &&
                Objects.equals(module, item.module) &&
                type == item.type;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal items always hash alike; calling a setter
        // changes the hash of an item that is already stored.
        return Objects.hash(caption, id, menuItem, module, type);
    }
}
