/*
 * Static helpers for the layout designer. Captions are localized through a LocCaptionProvider
 * stored in a component's data map and then shortened for display. Component trees are walked
 * depth-first. A dotted path is built from a component up to its nearest enclosing Layout. Each
 * name in that path is the component's id when it is not blank, and otherwise its simple type
 * name.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ModelHelper {

    /**
     * Callback for acceptChildrenRecursively. It receives every descendant of the starting
     * container, but never the container itself.
     */
    public interface ComponentVisitor {
        void visit(Component component);
    }

    /**
     * Localizes the caption with the LocCaptionProvider kept in the component's data map, if any,
     * and shortens the result.
     */
    @Nullable
    public static String captionLocalized(@Nullable String caption, Object userData) {
        if (caption == null) {
            return null;
        }
        // If userData is not a Map, or the map holds no provider, the caption is returned
        // untranslated but still shortened.
        if (userData instanceof Map) {
            LocCaptionProvider loc = (LocCaptionProvider) ((Map) userData).get(LocCaptionProvider.NAME);
            if (loc != null) {
                caption = loc.getLocCaption(caption);
            }
        }
        return shortCaption(caption);
    }

    /**
     * An explicit caption is localized; without one the attribute caption is looked up through the
     * datasource. With neither, the raw attribute name is returned.
     */
    public static String attributeNameLocalized(@Nullable String caption, String attributeName,
                                                String datasource, Object userData) {
        if (userData instanceof Map) {
            LocCaptionProvider loc = (LocCaptionProvider) ((Map) userData).get(LocCaptionProvider.NAME);
            if (loc != null) {
                caption = caption != null ?
                        loc.getLocCaption(caption) :
                        loc.getAttributeCaptionById(attributeName, datasource);
            }
        }
        // Reached when the provider's attribute lookup returns null, or when there is no provider
        // and no caption. In both cases the raw attribute name comes back without shortening.
        if (caption == null) {
            return attributeName;
        }
        return shortCaption(caption);
    }
    public static void acceptChildrenRecursively(HasComponents container, ComponentVisitor componentVisitor) {
        if (container == null) {
            return;
        }
        // Pre-order walk: each component is visited before its children. A null container is a
        // no-op.
        for (Component component : container) {
            componentVisitor.visit(component);
            if (component instanceof HasComponents) {
                acceptChildrenRecursively((HasComponents) component, componentVisitor);
            }
        }
    }

    @Nullable
    public static Layout findLayout(Component component) {
        Component parent = component;
        // The search starts with the component itself, so a Layout passed in is returned as is.
        // Null means there is no Layout anywhere up the parent chain.
        while (parent != null && !(parent instanceof Layout)) {
            parent = parent.getParent();
        }
        return parent == null ? null : (Layout) parent;
    }

    @Nullable
    public static String shortCaption(@Nullable String caption) {
        if (caption == null) {
            return null;
        }
        int l = caption.length();
        // Captions up to 29 characters pass unchanged. Example: a 40-character caption becomes its
        // first 12 characters, "..", and its last 12, which is 26 characters in all. A
        // 30-character caption also becomes 26.
        if (l < 30) {
            return caption;
        }

        return caption.substring(0, 12) + ".." + caption.substring(l - 12, l);
    }

    public static String getPath(@Nonnull Component component) {
        List<String> list = new ArrayList<>();
        list.add(getComponentName(component));
        Component parent = component.getParent();
        // Names are collected from the leaf upward, stopping at the first Layout, which is
        // included. Reversing the list gives root-first order. Example: Layout "main" holding box
        // "box" holding button "ok" gives "main.box.ok". Without a Layout ancestor, the path runs
        // to the top of the hierarchy.
        while (parent != null && !(parent instanceof Layout)) {
            list.add(getComponentName(parent));
            parent = parent.getParent();
        }
        if (parent != null) {
            list.add(getComponentName(parent));
        }

        Collections.reverse(list);
        return Joiner.on(".").join(list);
    }

    private static String getComponentName(Component component) {
        // A null, empty or whitespace-only id falls back to the simple name from
        // ComponentModelMapper.
        if (component instanceof Identifiable) {
            if (StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
                return ((Identifiable) component).getComponentId();
            }
        }
        return ComponentModelMapper.getComponentSimpleName(component);
    }
}
