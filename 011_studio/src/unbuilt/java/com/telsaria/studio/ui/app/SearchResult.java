/*
 * Holds one entry of the search list: a type plus, depending on the constructor used, a caption
 * and id, a tools menu item or a main menu module. The string constants are the captions of 'new'
 * entries and the keys createNewItem switches on. toString builds a text label from the type and
 * fields, and equals and hashCode compare all five fields, so two entries with the same values
 * count as the same item.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.MenuBar.MenuItem;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Class represents object which we are searching by pattern in search field
 */
public class SearchResult {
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

    private MenuItem menuItem;

    private Module module;

    /**
     * Set by every constructor; open and toString choose their behaviour from it.
     */
    private ObjectType type;

    public SearchResult(ObjectType type) {
        this.type = type;
    }

    public SearchResult(ObjectType type, String caption) {
        this.type = type;
        this.caption = caption;
    }

    public SearchResult(Module module) {
        this.module = module;
        this.type = ObjectType.MAIN_MENU;
    }

    public SearchResult(MenuItem menuItem) {
        this.menuItem = menuItem;
        this.type = ObjectType.MENU;
    }

    public SearchResult(String caption, String id, ObjectType type) {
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

    public ObjectType getType() {
        return type;
    }

    public void setType(ObjectType type) {
        this.type = type;
    }

    @Nullable
    public String getCaption() {
        return caption;
    }

    @Nullable
    public String getCaptionCapitalized() {
        // Upper-cases only the first letter, e.g. 'entity listener' becomes 'Entity listener'; a
        // null caption gives null.
        return StringUtils.capitalize(caption);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Nullable
    public MenuItem getMenuItem() {
        return menuItem;
    }

    @Nullable
    public Module getModule(){
        return module;
    }

    @Override
    public String toString() {
        String result;

        // Checks run in order, so the first matching type wins; a MENU or MAIN_MENU entry without
        // its object falls through to the caption branch.
        if (type == ObjectType.MENU && menuItem != null) {
            result = menuItem.getText() + " - menu";
        } else if (module != null && type == ObjectType.MAIN_MENU) {
            result = module.getName() + "-menu.xml";
        } else if (type == ObjectType.PROJECT_PROPERTIES) {
            result = "Project properties";
        } else if (type == ObjectType.DB_MANAGER) {
            result = "Generate DB scripts";
        } else if (type == ObjectType.DEPLOYMENT_SETTINGS) {
            result = "Deployment settings";
        } else if (type == ObjectType.APP_COMPONENT_DESCRIPTOR) {
            result = "App component descriptor";
        } else if (type == ObjectType.NEW_ITEM) {
            result = "new - " + caption;
        } else if (type == ObjectType.TASK) {
            result = caption + " - gradle task";
        } else if (!Strings.isNullOrEmpty(caption)) {
            // Generic label from the enum name, e.g. caption 'Order' with type ENTITY_LISTENER
            // gives 'Order - entity listener'.
            result = caption + " - " + type.toString().toLowerCase().replace('_', ' ');
        } else {
            // Reached when the caption is null or empty for a type not handled above.
            result = "null";
        }

        // Text up to 58 characters is kept; because the offset is the full length, a 70-character
        // text becomes '...' plus its last 55 characters, while a 59-character text keeps its
        // first 55 characters plus '...'.
        return StringUtils.abbreviate(result, result.length(), 58);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResult that = (SearchResult) o;
        return Objects.equals(caption, that.caption) &&
                Objects.equals(id, that.id) &&
                Objects.equals(menuItem, that.menuItem) &&
                Objects.equals(module, that.module) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(caption, id, menuItem, module, type);
    }
}
