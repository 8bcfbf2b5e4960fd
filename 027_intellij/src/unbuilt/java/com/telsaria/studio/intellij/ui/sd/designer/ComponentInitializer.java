/*
 * Creates designer components by reflection and applies default settings to them.
 * createNewComponent starts from a Class and applies the fuller set of defaults: module, sizing,
 * spacing, tab margin, initialization with the module's project, fixed initial sizes, a data map
 * holding the caption provider, and auto mode for a data load coordinator. createComponent loads a
 * class by name through the given class loader and applies a smaller set: sizing, module,
 * initialization and the data map. Both use initializeComponentContainer for the container size
 * rule and wrap reflection failures in a RuntimeException.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasModule;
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

public class ComponentInitializer {
    public static Component createNewComponent(
            @NotNull Class<?> clazz,
            @Nullable LocCaptionProvider locCaptionProvider,
            @Nullable Module module
    ) {
        try {
            // Needs an accessible no-argument constructor; otherwise the reflection exception is
            // rethrown wrapped in a RuntimeException.
            Object component = clazz.newInstance();

            if (component instanceof HasModule) {
                ((HasModule) component).setModule(module);
            }

            // Containers get only the container size rule here, not initializeComponent, so the
            // placeholder skip and the full size for InitialLayout apply only to non-container
            // components in this method.
            if (component instanceof ComponentContainer) {
                initializeComponentContainer((ComponentContainer) component);
                // The check is for Container.Spacing but the cast is to Layout.SpacingHandler, so
                // a class marked Spacing must also implement SpacingHandler or a
                // ClassCastException is thrown.
                if (component instanceof Container.Spacing) {
                    ((Layout.SpacingHandler) component).setSpacing(true);
                }
                // Tabs get a top margin only, with right, bottom and left off.
                if (component instanceof Tab) {
                    ((Tab) component).setMargin(new MarginInfo(true, false, false, false));
                }
            } else if (component instanceof Component) {
                initializeComponent((Component) component);
            }

            // A null module passes a null project to initialize.
            if (component instanceof Initializable) {
                ((Initializable) component).initialize(module == null ? null : module.getProject());
            }

            if (component instanceof FixedInitialHeight) {
                ((FixedInitialHeight) component).setFixedInitialHeight();
            }

            if (component instanceof FixedInitialWidth) {
                ((FixedInitialWidth) component).setFixedInitialWidth();
            }

            // The component's data object is replaced by a new map holding only the caption
            // provider under the key locCaptionProvider.
            if (component instanceof AbstractComponent) {
                Map<String, Object> map = new HashMap<>();
                map.put("locCaptionProvider", locCaptionProvider);

                ((AbstractComponent) component).setData(map);
            }

            if (component instanceof DataLoadCoordinator) {
                ((DataLoadCoordinator) component).setAuto(true);
            }

            // A class that is not a Component fails this cast with a ClassCastException, which the
            // catch below does not wrap.
            return (Component) component;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public static Component createComponent(String componentClazz,
                                            ClassLoader classLoader,
                                            LocCaptionProvider locCaptionProvider,
                                            Module module) {
        try {
            // Class loading and instantiation failures are both rethrown wrapped in a
            // RuntimeException.
            Object load = classLoader.loadClass(componentClazz).newInstance();

            // A non-Component class is rejected here with a message naming the class.
            if (!(load instanceof Component)) {
                throw new RuntimeException("Invalid class: " + componentClazz);
            }

            // Sizing runs before the module is set and before initialize, the reverse of the order
            // in createNewComponent.
            initializeComponent((Component) load);

            if (load instanceof HasModule) {
                ((HasModule) load).setModule(module);
            }

            if (load instanceof Initializable) {
                ((Initializable) load).initialize(module == null ? null : module.getProject());
            }

            if (load instanceof AbstractComponent) {
                Map<String, Object> map = new HashMap<>();
                map.put("locCaptionProvider", locCaptionProvider);

                ((AbstractComponent) load).setData(map);
            }

            return (Component) load;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void initializeComponent(Component component) {
        // Placeholders keep their size untouched and skip the InitialLayout rule as well.
        if (component instanceof EmptyContainerPlaceHolder) return;

        // init internal settings for layouts but for emptyContainerPlaceholder
        if (component instanceof ComponentContainer) {
            initializeComponentContainer((ComponentContainer) component);
        } else {
            component.setSizeUndefined();
        }

        // Runs after the branch above, so an InitialLayout always ends at full size.
        if (component instanceof InitialLayout) {
            component.setSizeFull();
        }
    }

    private static void initializeComponentContainer(ComponentContainer containerComponent) {
        // Classes annotated with AliasComponent keep their own size; all other containers are made
        // undefined-size so they size to their content.
        if (!containerComponent.getClass().isAnnotationPresent(AliasComponent.class)) {
            containerComponent.setSizeUndefined();
        }
    }
}
