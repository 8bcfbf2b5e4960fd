/*
 * Static helpers for a designer's Vaadin component tree: walking children depth-first, climbing to
 * ancestors, finding the designed RootWindow, building dotted names for messages, and producing
 * localized, shortened captions. Several helpers share one convention: a component's data slot,
 * when it is a Map, holds per-component entries, such as the RootWindow under ROOT_WINDOW_DATA_KEY
 * and a LocCaptionProvider under "locCaptionProvider". putUserData creates that map on first write
 * and getUserData reads it. Captions go through the provider when one is present and then through
 * shorten.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ModelHelper {

    /**
     * Key under which a component's map-valued data stores its RootWindow; findRootWindow checks
     * it before climbing to the parent.
     */
    public static final String ROOT_WINDOW_DATA_KEY = "RootWindowDataKey";

    public interface ComponentVisitor {
        void visit(Component component);
    }

    /**
     * Visits every descendant depth-first in pre-order, so each child is visited before its own
     * children; the container itself is never visited. A null container does nothing.
     */
    public static void acceptChildrenRecursively(HasComponents container, ComponentVisitor visitor) {
        if (container == null)
            return;
        for (Iterator<Component> iterator = container.iterator(); iterator.hasNext(); ) {
            Component component = iterator.next();
            visitor.visit(component);
            if (component instanceof HasComponents) {
                acceptChildrenRecursively((HasComponents) component, visitor);
            }
        }
    }

    @Nullable
    public static <T> T findParentComponent(Component component, Class<T> klass) {
        // The starting component counts as a candidate, so a match on it returns it unchanged;
        // null is returned once the parent chain runs out.
        while (component != null && !klass.isAssignableFrom(component.getClass())) {
            component = component.getParent();
        }
        return component == null ? null : klass.cast(component);
    }

    @Nullable
    public static HasComponents getParent(@NotNull Component component) {
        if (component instanceof GridRow) {
            return ((GridRow) component).getParent();
        }
        if (component instanceof FormColumn) {
            return ((FormColumn) component).getForm();
        }
        return component.getParent();
    }


    @Nullable
    public static RootWindow findRootWindow(@NotNull Component component) {
        if (component instanceof RootWindow) {
            return (RootWindow) component;
        }
        if (component instanceof AbstractComponent) {
            RootWindow rootWindow = (RootWindow) getUserData((AbstractComponent) component, ROOT_WINDOW_DATA_KEY);
            if (rootWindow != null) {
                return rootWindow;
            }
        }

        HasComponents parent = getParent(component);
        return parent == null ? null : findRootWindow(parent);
    }

    /**
     * Whether the grid layout is a component of the layout being designed, that is, it stands
     * under a designed window. ComponentHierarchy asks this of the grid layouts that its
     * selected-component events name.
     */
    public static boolean isDesignLayoutComponent(@NotNull GridLayout gridLayout) {
        return findRootWindow(gridLayout) != null;
    }

    @NotNull
    public static RootWindow findRootWindowNN(@NotNull Component component) {
        RootWindow root = findRootWindow(component);
        if (root == null) {
            throw new IllegalStateException("RootWindow component for '" + getPath(component) + "' must be not null");
        }
        return root;
    }

    /**
     * Get localized caption based on caption text or {@link LocCaptionProvider} instance in
     * {@link AbstractComponent#getData()}.  If data is {@link Map} then provider retrieved from map.
     */
    @Nullable
    public static String captionLocalized(@Nullable String caption, Object userData) {
        // A null caption stays null and skips both the provider and shortening.
        if (caption == null) return null;
        // Only map-valued data can carry a provider; otherwise the caption is just shortened.
        if (userData instanceof Map) {
            LocCaptionProvider provider = (LocCaptionProvider) ((Map) userData).get("locCaptionProvider");
            if (provider != null) {
                caption = provider.getLocCaption(caption);
            }
        }
        return shorten(caption);
    }

    public static void setCaptionLocalized(AbstractComponent component) {
        String caption = null;
        if (component instanceof HasCaption) {
            caption = ((HasCaption) component).getComponentCaption();
        }
        setCaptionLocalized(caption, component);
    }

    public static void setCaptionLocalized(@Nullable String caption, AbstractComponent component) {
        // Data-aware fields placed directly in a Form take their caption from attribute metadata;
        // every other component goes through captionLocalized.
        String locCaption;
        if (component.getParent() instanceof Form && component instanceof AttributeDataAware) {
            // An empty caption becomes null, so attributeNameLocalized looks up the attribute's
            // caption instead of translating "".
            caption = Strings.emptyToNull(caption);
            Form form = (Form) component.getParent();
            AttributeDataAware dataAwareComponent = (AttributeDataAware) component;
            String name = dataAwareComponent.getProperty();
            String dataContainerName = dataAwareComponent.getDataContainer();
            //noinspection ConstantConditions
            dataContainerName = dataContainerName != null ? dataContainerName : form.getDataContainer();
            locCaption = attributeNameLocalized(caption, name, dataContainerName, component);
        } else {
            locCaption = captionLocalized(caption, component.getData());
        }
        component.setCaption(locCaption);
    }

    @SuppressWarnings("unchecked")
    public static void putUserData(AbstractComponent component, String key, Object value) {
        Object userData = component.getData();
        Map<String, Object> data;
        // An existing map is reused so other keys stored in it survive.
        if (userData instanceof Map) {
            data = (Map<String, Object>) userData;
        } else {
            // Non-map data, including null, is replaced by a fresh map and the earlier value is
            // dropped.
            data = new HashMap<>();
            component.setData(data);
        }
        data.put(key, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static Object getUserData(AbstractComponent component, String key) {
        Object userData = component.getData();
        if (userData instanceof Map) {
            return ((Map<String, Object>) userData).get(key);
        }
        return null;
    }

    /**
     * Uses the provider's action-caption lookup, which also receives the component; without a
     * provider the caption is only shortened.
     */
    public static String actionCaptionLocalized(String caption, AbstractComponent component) {
        String locCaption = caption;
        Object userData = component.getData();
        if (userData instanceof Map) {
            LocCaptionProvider provider = (LocCaptionProvider) ((Map) userData).get("locCaptionProvider");
            if (provider != null) {
                locCaption = provider.getLocActionCaption(caption, component);
            }
        }
        return shorten(locCaption);
    }

    /**
     * An explicit caption is translated with getLocCaption; with no caption the provider looks up
     * the attribute's caption by attribute name and data container.
     */
    public static String attributeNameLocalized(@Nullable String caption, String attributeName, String dataContainerName, AbstractComponent component) {
        String locCaption = caption;
        Object userData = component.getData();
        if (userData instanceof Map) {
            LocCaptionProvider provider = (LocCaptionProvider) ((Map) userData).get("locCaptionProvider");
            if (provider != null) {
                locCaption = caption != null ?
                        provider.getLocCaption(caption) :
                        provider.getAttributeCaptionById(component, attributeName, dataContainerName);
            }
        }
        // If nothing resolved, because there is no provider and no caption or the provider
        // returned null, the raw attribute name is returned without shortening.
        return locCaption == null ? attributeName : shorten(locCaption);
    }

    @Nullable
    public static String shortCaption(@Nullable String caption) {
        return caption == null ? null : shorten(caption);
    }

    /**
     * Strings under 30 characters are returned as they are. Longer ones keep the first 12 and last
     * 12 characters joined by "..", giving 26. For example, a 40-character caption becomes
     * characters 0–11, "..", characters 28–39.
     */
    private static String shorten(String source) {
        int length = source.length();
        if (length < 30) return source;
        return source.substring(0, 12) + ".." + source.substring(length - 12, length);
    }

    /**
     * Names are gathered child-first and then reversed. For example, a component with id "field"
     * inside one with id "box" at the top of the tree gives "box.field".
     */
    public static String getPath(@Nonnull Component component) {
        List<String> parts = new ArrayList<>();
        parts.add(getComponentName(component));
        Component parent = component.getParent();
        // Uses Vaadin's getParent, not this class's getParent, so the GridRow and FormColumn
        // shortcuts are not followed. The climb stops at the first RootComponent.
        while (parent != null && !(parent instanceof RootComponent)) {
            parts.add(getComponentName(parent));
            parent = parent.getParent();
        }
        // A non-null parent here can only be the RootComponent that ended the loop, so it becomes
        // the outermost segment.
        if (parent != null) {
            parts.add(getComponentName(parent));
        }
        Collections.reverse(parts);
        return Joiner.on(".").join(parts);
    }

    /**
     * The component's id, or the name of its XML tag when it has none.
     */
    public static String getComponentIdOrTag(Component component) {
        if (component instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
            return ((Identifiable) component).getComponentId();
        }
        return ComponentModelMapper.getComponentName(component);
    }

    /**
     * Same id-first rule as getComponentIdOrTag, but the fallback is the mapper's simple name;
     * getPath uses this for every segment.
     */
    public static String getComponentName(Component component) {
        if (component instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
            return ((Identifiable) component).getComponentId();
        } else {
            return ComponentModelMapper.getComponentSimpleName(component);
        }
    }
}
