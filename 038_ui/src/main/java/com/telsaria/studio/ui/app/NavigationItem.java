/*
 * Describes one entry of the studio navigator. Each entry has a kind from NavigationType and,
 * depending on the constructor, a caption and id, a menu bar item or a module. The module and menu
 * item constructors fix the kind to MAIN_MENU and MENU, while the other constructors take the kind
 * from the caller. toString builds the display text from the kind and its payload. equals and
 * hashCode compare all five fields, so two separately built items with the same values match.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.MenuBar;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class NavigationItem {

    /**
     * Kind labels for display. toString does not use them; it lower-cases the enum name instead,
     * so SERVICES yields "services" where this constant says "service".
     */
    public static final String ENTITY_LABEL = "entity";
    public static final String ENTITY_LISTENER_LABEL = "entity listener";
    public static final String TRANSACTION_LISTENER_LABEL = "transaction listener";
    public static final String ENUM_LABEL = "enum";
    public static final String SERVICE_LABEL = "service";
    public static final String SCREEN_LABEL = "screen";
    public static final String POLYMER_COMPONENT_LABEL = "polymer component";
    public static final String VIEW_LABEL = "view";
    public static final String REST_QUERY_LABEL = "REST query";

    private String caption;
    private String id;

    private NavigationType type;
    private MenuBar.MenuItem menuItem;
    private Module module;

    public NavigationItem(NavigationType type) {
        this.type = type;
    }

    public NavigationItem(NavigationType type, String caption) {
        this.type = type;
        this.caption = caption;
    }

    public NavigationItem(Module module) {
        this.module = module;
        this.type = NavigationType.MAIN_MENU;
    }

    public NavigationItem(MenuBar.MenuItem menuItem) {
        this.menuItem = menuItem;
        this.type = NavigationType.MENU;
    }

    public NavigationItem(String caption, String id, NavigationType type) {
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

    public NavigationType getType() {
        return type;
    }

    public void setType(NavigationType type) {
        this.type = type;
    }

    @Nullable
    public String getCaption() {
        return caption;
    }

    /**
     * Upper-cases only the first character, e.g. "entity" becomes "Entity", and a null caption
     * gives null.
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
     * Uses a fixed caption for several settings kinds and builds one from the payload for the
     * rest. The last branch joins the caption with the lower-cased kind, with underscores turned
     * into spaces: caption "Customer" with ENTITY_LISTENER gives "Customer - entity listener". An
     * empty or null caption gives the literal text "null".
     */
    @Override
    public String toString() {
        String caption;
        if (type == NavigationType.MENU && menuItem != null) {
            caption = menuItem.getText() + " - menu";
        } else if (module != null && type == NavigationType.MAIN_MENU) {
            caption = module.getName() + "-menu.xml";
        } else if (type == NavigationType.PROJECT_PROPERTIES) {
            caption = "Project properties";
        } else if (type == NavigationType.DB_MANAGER) {
            caption = "Generate DB scripts";
        } else if (type == NavigationType.DEPLOYMENT_SETTINGS) {
            caption = "Deployment settings";
        } else if (type == NavigationType.APP_COMPONENT_DESCRIPTOR) {
            caption = "App component descriptor";
        } else if (type == NavigationType.THEME_VARIABLES) {
            caption = "Theme variables";
        } else if (type == NavigationType.APP_PROPERTIES) {
            caption = "Application properties";
        } else if (type == NavigationType.NEW_ITEM) {
            caption = "new - " + this.caption;
        } else if (type == NavigationType.TASK) {
            caption = this.caption + " - gradle task";
        } else {
            caption = !Strings.isNullOrEmpty(this.caption)
                    ? this.caption + " - " + type.toString().toLowerCase().replace('_', ' ')
                    : "null";
        }
        // Texts of up to 58 characters pass unchanged. Because the offset is the full length,
        // longer texts keep their end: a 70-character text becomes "..." plus its last 55
        // characters.
        return StringUtils.abbreviate(caption, caption.length(), 58);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NavigationItem that = (NavigationItem) o;
        return Objects.equals(caption, that.caption) &&
                Objects.equals(id, that.id) &&
                Objects.equals(menuItem, that.menuItem) &&
                Objects.equals(module, that.module) &&
                type == that.type;
    }

    /**
     * The setters change caption, id and type, and with them this value, so an item must not be
     * changed while it is held in a hash-based set or used as a map key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(caption, id, menuItem, module, type);
    }
}
