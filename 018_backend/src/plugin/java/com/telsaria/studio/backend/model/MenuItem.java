/*
 * Wraps one element of a menu configuration XML (a submenu, a separator or a leaf entry) and
 * forwards every read and write to that DOM element, so edits go straight into the file. create
 * picks the concrete wrapper class from the element's kind and caches it per XML element, and
 * getSubmenus and getParent build their wrappers through it. addSubMenu copies a source item into
 * a new child element at a position, removeSubMenu undefines a direct child, and traverse walks
 * the tree depth-first in pre-order.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.menu.MenuConfigItem;
import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase;
import com.telsaria.studio.backend.dom.menu.MenuConfigSeparator;
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;
import com.intellij.util.xml.DomElement;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuItem {
    protected MenuConfigItemBase configItem;

    protected MenuItem(MenuConfigItemBase configItem) {
        this.configItem = configItem;
    }

    /**
     * The order of checks matters: submenus and separators get the base class, and for a leaf a
     * bean attribute wins over a class name, while an entry with neither becomes a MenuScreenItem.
     * Any other element is cast to MenuConfigItem and must be one, or a ClassCastException is
     * thrown. The result is cached against the XML element through MetadataUtil.raPsiCached.
     */
    public static MenuItem create(MenuConfigItemBase configItem) {
        return MetadataUtil.raPsiCached(configItem.getXmlElement(), () -> {
            if (configItem instanceof SubMenuConfigItem || configItem.isSeparator()) {
                return new MenuItem(configItem);
            } else {
                MenuConfigItem menuConfigItem = (MenuConfigItem) configItem;
                if (menuConfigItem.getBean().exists()) {
                    return new MenuBeanItem(menuConfigItem);
                } else if (menuConfigItem.getClassName().exists()) {
                    return new MenuClassItem(menuConfigItem);
                } else {
                    return new MenuScreenItem(menuConfigItem);
                }
            }
        });
    }

    public boolean isSeparator() {
        return configItem.isSeparator();
    }

    public boolean isSubMenu() {
        return configItem instanceof SubMenuConfigItem;
    }

    public String getDescription() {
        return configItem.getDescription().getValue();
    }

    public void setDescription(String description) {
        // Blank input (null, empty or whitespace-only) removes the attribute instead of writing
        // it; the icon, style name and id setters follow the same rule.
        if (StringUtils.isBlank(description)) {
            configItem.getDescription().undefine();
        } else {
            configItem.getDescription().setValue(description);
        }
    }

    public String getIcon() {
        return configItem.getIcon().getValue();
    }

    public void setIcon(String icon) {
        if (StringUtils.isBlank(icon)) {
            configItem.getIcon().undefine();
        } else {
            configItem.getIcon().setValue(icon);
        }
    }

    public String getStylename() {
        return configItem.getStyleName().getValue();
    }

    public void setStylename(String stylename) {
        if (StringUtils.isBlank(stylename)) {
            configItem.getStyleName().undefine();
        } else {
            configItem.getStyleName().setValue(stylename);
        }
    }

    /**
     * Null when the id attribute is absent, unlike getItemIdentifier below, which is declared
     * non-null and is taken from the element itself.
     */
    @Nullable
    public String getId() {
        return configItem.getId().getValue();
    }

    public void setId(String id) {
        if (StringUtils.isBlank(id)) {
            configItem.getId().undefine();
        } else {
            configItem.getId().setValue(id);
        }
    }

    @NotNull
    public String getItemIdentifier() {
        return configItem.getItemIdentifier();
    }

    public String getInsertBefore() {
        return configItem.getInsertBefore().getValue();
    }

    /**
     * Unlike the setters above, insert-before and insert-after pass the value through with no
     * blank check.
     */
    public void setInsertBefore(String insertBefore) {
        configItem.getInsertBefore().setValue(insertBefore);
    }

    public String getInsertAfter() {
        return configItem.getInsertAfter().getValue();
    }

    public void setInsertAfter(String insertAfter) {
        configItem.getInsertAfter().setValue(insertAfter);
    }

    /**
     * Builds fresh wrappers from the submenu's children on every call, in getAllItems order, and
     * drops any null result. Items that are not submenus have no children and get an immutable
     * empty list.
     */
    public List<MenuItem> getSubmenus() {
        if (configItem instanceof SubMenuConfigItem) {
            return ((SubMenuConfigItem) configItem).getAllItems().stream()
                    .map(MenuItem::create)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public MenuItem getParent() {
        // Returns null when the enclosing DOM element is not itself a menu item.
        DomElement parent = configItem.getParent();
        if (parent instanceof MenuConfigItemBase)
            return create((MenuConfigItemBase) parent);
        else return null;
    }

    public MenuConfigItemBase getConfigItem() {
        return configItem;
    }

    @Override
    public String toString() {
        // Returns null for items without an id.
        return getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a MenuBeanItem never equals a MenuClassItem or a plain
        // MenuItem, even when every attribute matches.
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem item = (MenuItem) o;

        // Compares the separator flag and six string attributes with null-aware checks. hashCode
        // uses exactly the same set, which keeps equals and hashCode consistent.
        if (isSeparator() != item.isSeparator()) return false;
        if (getDescription() != null ? !getDescription().equals(item.getDescription()) : item.getDescription() != null)
            return false;
        if (getIcon() != null ? !getIcon().equals(item.getIcon()) : item.getIcon() != null) return false;
        if (getStylename() != null ? !getStylename().equals(item.getStylename()) : item.getStylename() != null)
            return false;
        if (getId() != null ? !getId().equals(item.getId()) : item.getId() != null) return false;
        if (getInsertAfter() != null ? !getInsertAfter().equals(item.getInsertAfter()) : item.getInsertAfter() != null)
            return false;
        return getInsertBefore() != null ? getInsertBefore().equals(item.getInsertBefore()) : item.getInsertBefore() == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the multiplier 31 in int arithmetic, which wraps on overflow.
        // For example, an item with only id set and no separator flag yields id.hashCode() times
        // 31 to the sixth power, since the six later terms each add 0.
        int result = getId() != null ? getId().hashCode() : 0;
        result = 31 * result + (getInsertBefore() != null ? getInsertBefore().hashCode() : 0);
        result = 31 * result + (getInsertAfter() != null ? getInsertAfter().hashCode() : 0);
        result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
        result = 31 * result + (getIcon() != null ? getIcon().hashCode() : 0);
        result = 31 * result + (getStylename() != null ? getStylename().hashCode() : 0);
        result = 31 * result + (isSeparator() ? 1 : 0);
        return result;
    }

    public MenuItem addSubMenu(MenuItem source) {
        // Appends the new child, because the current child count is the index just past the last
        // child. This item must wrap a submenu, or the casts in the overload throw
        // ClassCastException.
        return addSubMenu(source, getSubmenus().size());
    }

    public MenuItem addSubMenu(MenuItem source, int index) {
        // Creates an empty child of the same kind at index and copies the source element's content
        // into it with XmlHelper.copyFrom. It returns a wrapper for the new element, and this
        // method does not remove source. The kind is chosen in the same order as in create:
        // separator, then submenu, then leaf.
        if (source.isSeparator()) {
            MenuConfigSeparator newSeparator = ((SubMenuConfigItem) configItem).addSeparator(index);
            XmlHelper.copyFrom(newSeparator, source.configItem);
            return create(newSeparator);
        } else if (source.isSubMenu()) {
            SubMenuConfigItem menu = ((SubMenuConfigItem) configItem).addSubMenu(index);
            XmlHelper.copyFrom(menu, source.getConfigItem());
            return create(menu);
        } else {
            MenuConfigItem newMenuConfigItem = ((SubMenuConfigItem) configItem).addMenuItem(index);
            XmlHelper.copyFrom(newMenuConfigItem, source.getConfigItem());
            return create(newMenuConfigItem);
        }
    }

    private Project getProject() {
        return configItem.getXmlTag().getProject();
    }

    public void removeSubMenu(MenuItem menuItem) {
        // Only a direct child of this submenu is undefined. A grandchild, an item from another
        // menu, or any call on a non-submenu leaves the XML untouched. The containment check
        // relies on equality of the child DOM elements.
        if (configItem instanceof SubMenuConfigItem
                && ((SubMenuConfigItem) configItem).getAllItems().contains(menuItem.configItem)) {
            menuItem.configItem.undefine();
        }
    }

    /**
     * The walk is pre-order and depth-first, and a false return from the processor stops it
     * entirely. The public method discards that stop signal.
     */
    public void traverse(Processor<MenuItem> processor) {
        traverseInternal(processor);
    }

    private boolean traverseInternal(Processor<MenuItem> processor) {
        if (!processor.process(this)) {
            return false;
        }
        // getSubmenus runs at every level, so child wrappers are obtained afresh as the walk
        // descends.
        for (MenuItem submenu : getSubmenus()) {
            if (!submenu.traverseInternal(processor)) {
                return false;
            }
        }
        return true;
    }
}
