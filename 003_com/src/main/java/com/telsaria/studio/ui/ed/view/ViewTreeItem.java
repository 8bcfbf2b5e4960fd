/*
 * Tree node that wraps one view property. Creating a node recursively creates nodes for all of its
 * sub-properties. A node is marked system when its name is a system attribute name or an id
 * attribute of the given entity. Its name is rendered as HTML spans that highlight every
 * case-insensitive match of the search text, and nodes sort by property name.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.CubaConstants;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ViewTreeItem implements Comparable {
    private View.Property property;
    private List<ViewTreeItem> children;
    private ViewTreeItem parent;
    /**
     * Entries have the form entityName.propertyName. The same list is handed down to every child
     * node.
     */
    private List<String> idAttributes;
    private boolean system;
    /**
     * Null means no highlighting, so toString returns the plain property name.
     */
    private String searchText;

    ViewTreeItem(View.Property property, ViewTreeItem parent, List<String> idAttributes, @Nullable Entity entity) {
        this.property = property;
        this.parent = parent;
        // Sized to the sub-property count; rebuildChildren fills it.
        this.children = new ArrayList<>(property.getSubProperties().size());
        this.idAttributes = idAttributes;
        // This call is recursive, so the whole sub-property tree below this property is built
        // here.
        rebuildChildren();

        // For an entity named Order and a property named id, system is true if idAttributes
        // contains Order.id. With a null entity, only the system attribute name list counts.
        system = CubaConstants.SYSTEM_ATTR_NAMES.contains(property.getName()) || entity != null &&
                (idAttributes.contains(entity.getName() + "." + property.getName()));
    }

    public View.Property getProperty() {
        return property;
    }

    public void setProperty(View.Property property) {
        this.property = property;
    }

    public void rebuildChildren() {
        // The list is cleared first so nodes for removed sub-properties disappear. Each child is
        // checked against this property's entity, not the entity this node was built with.
        children.clear();
        for (View.Property subProperty : property.getSubProperties()) {
            children.add(new ViewTreeItem(subProperty, this, idAttributes, property.getEntity()));
        }
    }

    public List<ViewTreeItem> getChildren() {
        return children;
    }

    public ViewTreeItem getParent() {
        return parent;
    }

    public void setParent(ViewTreeItem parent) {
        this.parent = parent;
    }

    /**
     * A null own name sorts before everything. Otherwise String.compareTo is used, which throws if
     * the other property's name is null.
     */
    public int compareByName(View.Property property) {
        return this.property.getName() != null ? this.property.getName().compareTo(property.getName()) : -1;
    }

    @Override
    public String toString() {
        String viewProperty = property.getName();
        String viewPropertyHtml;
        if (searchText == null) {
            viewPropertyHtml = viewProperty;
        } else {
            viewPropertyHtml = highlight(viewProperty);
        }
        return viewPropertyHtml;
    }

    /**
     * Collects boundaries: 0, then the start and end of each match, then the name length. The text
     * between consecutive boundaries alternates between plain and highlighted spans.
     */
    private String highlight(String viewProperty) {
        List<Integer> indexes = new ArrayList<>();
        indexes.add(0);

        int start = 0;
        do {
            // Each search starts at the end of the previous match, so matches never overlap.
            int idx = StringUtils.indexOfIgnoreCase(viewProperty, searchText, start);
            if (idx != -1) {
                int end = idx + searchText.length();
                start = end;

                indexes.add(idx);
                indexes.add(end);
            } else {
                break;
            }
        } while (true);
        // For the name orderItem and the search text item, the boundaries are 0, 5, 9, 9. This
        // gives a plain span for order, a highlighted span for Item, and an empty plain span.
        indexes.add(viewProperty.length());

        StringBuilder sb = new StringBuilder();
        int i = 1;
        do {
            int fromIdx = indexes.get(i - 1);
            int toIdx = indexes.get(i);

            // An odd i covers text before a match or after the last one; an even i covers a match.
            if (i % 2 != 0) {
                sb.append("<span>").append(viewProperty.substring(fromIdx, toIdx)).append("</span>");

            } else {
                sb.append("<span class=\"highlighted\">").append(viewProperty.substring(fromIdx, toIdx)).append("</span>");
            }

            i++;
        } while (i < indexes.size());

        return sb.toString();
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isNonSystem() {
        return !system;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be a ViewTreeItem. Ordering follows compareByName on its property.
        return compareByName(((ViewTreeItem) o).getProperty());
    }
}
