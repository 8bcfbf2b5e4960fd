/*
 * Holds one entry that the studio UI lists: a kind from the nested Type enum plus a caption and
 * id, a menu item or a module, depending on the constructor used. toString turns the entry into a
 * display line chosen by its type. equals and hashCode compare all five fields, so two entries
 * match only when kind, caption, id, menu item and module all agree. Type also carries a per-kind
 * default-focus flag.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.MenuBar;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SearchItem {

    public static final String ENTITY = "entity";
    public static final String ENTITY_LISTENER = "entity listener";
    public static final String TRANSACTION_LISTENER = "transaction listener";
    public static final String ENUM = "enum";
    public static final String SERVICE = "service";
    public static final String SCREEN = "screen";
    public static final String POLYMER_COMPONENT = "polymer component";
    public static final String VIEW = "view";
    public static final String REST_QUERY = "REST query";

    private String caption;
    private String id;
    private Type type;
    private MenuBar.MenuItem menuItem;
    private Module module;

    public SearchItem(Type type) {
        this.type = type;
    }

    public SearchItem(Type type, String caption) {
        this.type = type;
        this.caption = caption;
    }

    /**
     * Module-based entries are always typed MAIN_MENU.
     */
    public SearchItem(Module module) {
        this.module = module;
        this.type = Type.MAIN_MENU;
    }

    /**
     * Menu-item entries are always typed MENU.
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
     * NewItemWindow's list reads this getter through the bean property "captionCapitalized", so
     * renaming it changes those captions; a null caption gives null.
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

    @Override
    public String toString() {
        String result;
        // The branches run in order, so the MENU and MAIN_MENU texts apply only when their menu
        // item or module is set. Otherwise those entries fall through to the caption-based
        // branches below.
        if (type == Type.MENU && menuItem != null) {
            result = menuItem.getText() + " - menu";
        } else if (module != null && (type == Type.MAIN_MENU)) {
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
        } else if (!Strings.isNullOrEmpty(caption))
            result = caption + " - " + type.toString().toLowerCase().replace('_', ' ');
        else {
            // Reached when no earlier type case applies and the caption is null or empty. The
            // branch just above builds its suffix from the enum name, so caption "Order" with
            // ENTITY_LISTENER gives "Order - entity listener".
            result = "null";
        }
        // Lines of up to 58 characters are kept as they are. Because the offset is the full
        // length, longer lines keep their end: a 70-character line becomes "..." plus its last 55
        // characters, so suffixes such as " - gradle task" stay visible.
        return StringUtils.abbreviate(result, result.length(), 58);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchItem that = (SearchItem) o;
        return Objects.equals(caption, that.caption) &&
                Objects.equals(id, that.id) &&
                Objects.equals(menuItem, that.menuItem) &&
                Objects.equals(module, that.module) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries get equal hash codes.
        return Objects.hash(caption, id, menuItem, module, type);
    }

    public enum Type {
        ENTITY, VIEW, SCREEN, ENUM, SERVICES, ENTITY_LISTENER, TRANSACTION_LISTENER, NEW_ITEM, TASK(true),
        MENU(true), MAIN_MENU, PROJECT_PROPERTIES(true), DB_MANAGER, DEPLOYMENT_SETTINGS(true),
        APP_COMPONENT_DESCRIPTOR(true), POLYMER_COMPONENT, REST_QUERY(true), MESSAGES_PACK, THEME_VARIABLES, APP_PROPERTIES;

        /**
         * This flag is true only for kinds built with true: TASK, MENU, PROJECT_PROPERTIES,
         * DEPLOYMENT_SETTINGS, APP_COMPONENT_DESCRIPTOR and REST_QUERY.
         */
        private boolean isNeededDefaultFocus;

        /**
         * Every other kind sets the flag to false.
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
}
