/*
 * Builds designer components by reflection, from a class or from a class name, and prepares them
 * for the layout canvas. Both factory methods create the instance with its no-arg constructor,
 * hand it the module, call initialize with the module's project, and attach a data map that holds
 * the caption provider under "locCaptionProvider". createNewComponent also turns on container
 * spacing, gives tabs a top margin, applies fixed initial sizes and switches on automatic data
 * loading. Reflection failures are rethrown wrapped in RuntimeException.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.intellij.openapi.module.Module;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common methods for calling initialize methods for components.
 */
public class ComponentInitializer {
    /**
     * setModule runs before initialize, so initialize can already see the module. The data map is
     * set after initialize, so it replaces any data the component set for itself during
     * initialize.
     */
    public static Component createNewComponent(@NotNull Class<?> clazz,
                                               @Nullable LocCaptionProvider locCaptionProvider,
                                               @Nullable Module module) {
        try {
            // Requires an accessible no-arg constructor; otherwise an InstantiationException or
            // IllegalAccessException is thrown and caught below.
            Object component = clazz.newInstance();
            if (component instanceof GuiComponent.HasModule) {
                ((GuiComponent.HasModule) component).setModule(module);
            }
            if (component instanceof ComponentContainer) {
                ComponentContainer container = (ComponentContainer) component;
                // Alias-annotated containers keep their default size; every other container
                // becomes undefined-size so it shrinks to fit its content.
                if (!container.getClass().isAnnotationPresent(AliasComponent.class)) {
                    container.setSizeUndefined();
                }
                // Spacing-marked containers start with spacing turned on.
                if (component instanceof Container.Spacing) {
                    ((Layout.SpacingHandler) component).setSpacing(true);
                }
                // MarginInfo(true, false, false, false) gives a tab a top margin only, with right,
                // bottom and left turned off.
                if (component instanceof Tab) {
                    ((Tab) component).setMargin(new MarginInfo(true, false, false, false));
                }
            } else if (component instanceof Component) {
                // Only non-container components go through initializeComponent here. A container
                // that is also an InitialLayout is therefore not set to full size on this path.
                initializeComponent((Component) component);
            }
            // With no module, initialize receives a null project.
            if (component instanceof Initializable) {
                ((Initializable) component).initialize(module == null ? null : module.getProject());
            }
            if (component instanceof FixedInitialHeight) {
                ((FixedInitialHeight) component).setFixedInitialHeight();
            }
            if (component instanceof FixedInitialWidth) {
                ((FixedInitialWidth) component).setFixedInitialWidth();
            }
            // Each component gets its own fresh map, and the provider stored in it may be null.
            if (component instanceof AbstractComponent) {
                final Map<String, Object> data = new HashMap<>();
                data.put("locCaptionProvider", locCaptionProvider);
                ((AbstractComponent) component).setData(data);
            }
            if (component instanceof DataLoadCoordinator) {
                ((DataLoadCoordinator) component).setAuto(true);
            }
            // The caller must pass a Component subclass, or this cast fails.
            return (Component) component;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the class by name through the given loader and rejects anything that is not a
     * Component. Unlike createNewComponent, it sizes the component before setting the module, and
     * it skips the spacing, margin, fixed-size and auto-load steps.
     */
    @NotNull
    public static Component createComponent(String className, ClassLoader classLoader, LocCaptionProvider locCaptionProvider,
                                            Module module) {
        try {
            Class<?> clazz = classLoader.loadClass(className);
            Object object = clazz.newInstance();
            if (!(object instanceof Component)) {
                throw new RuntimeException("Invalid class: " + className);
            }
            Component component = (Component) object;
            initializeComponent(component);
            if (component instanceof GuiComponent.HasModule) {
                ((GuiComponent.HasModule) component).setModule(module);
            }

            if (component instanceof Initializable) {
                ((Initializable) component).initialize(module == null ? null : module.getProject());
            }
            if (component instanceof AbstractComponent) {
                final Map<String, Object> data = new HashMap<>();
                data.put("locCaptionProvider", locCaptionProvider);
                ((AbstractComponent) component).setData(data);
            }
            return component;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // ClassNotFoundException means the loader could not resolve className.
            throw new RuntimeException(e);
        }
    }

    /**
     * Placeholders are left at their current size. setSizeFull runs after the undefined sizing, so
     * it overrides it. For example, an InitialLayout container with no alias annotation is first
     * made undefined-size and ends up full-size.
     */
    private static void initializeComponent(Component component) {
        if (component instanceof EmptyContainerPlaceHolder) {
            return;
        }
        if (component instanceof ComponentContainer) {
            ComponentContainer container = (ComponentContainer) component;
            if (!container.getClass().isAnnotationPresent(AliasComponent.class)) {
                container.setSizeUndefined();
            }
        } else {
            component.setSizeUndefined();
        }
        if (component instanceof InitialLayout) {
            component.setSizeFull();
        }
    }
}
