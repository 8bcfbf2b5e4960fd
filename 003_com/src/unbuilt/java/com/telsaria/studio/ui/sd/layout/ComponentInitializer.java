/*
 * Instantiates designer components, either from a class or from a class name plus a class loader,
 * and prepares each one according to the types and marker interfaces it implements. For
 * containers, createNewComponent leaves their size undefined unless they carry the alias
 * annotation, and wraps accordions and tab sheets in a placeholder. It also turns on spacing for
 * Spacing types and gives tabs a top margin. Both creation paths then run the Initializable hook
 * and store a fresh data map holding the caption provider under "locCaptionProvider". Drop
 * handlers are attached through reflection because DropTarget itself only exposes getDropHandler.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.CaptionProvider;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.dd.GenericComponentDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout.SpacingHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates components and initializes them depending on their type.
 */
public class ComponentInitializer {
    /**
     * Matched by exact class equality against the requested class, so subclasses of these two are
     * not matched.
     */
    private static final Class<?>[] needsEmptyContainerPlaceHolder = {
            EditableAccordion.class, EditableTabSheet.class
    };

    /**
     * Uses the public no-argument constructor, and instantiation failures are rethrown unchecked.
     * An instance that is not a Component reaches the final cast and fails there.
     */
    public static Component createNewComponent(Class<?> componentClass, CaptionProvider captionProvider) {
        try {
            Object instance = componentClass.newInstance();
            // Containers take this branch and skip initializeComponent, so only the placeholder
            // created below receives a generic drop handler on this path.
            if (instance instanceof ComponentContainer) {
                ComponentContainer component = (ComponentContainer) instance;
                initializeComponentContainer(component);

                if (Arrays.asList(needsEmptyContainerPlaceHolder).contains(componentClass)) {
                    ComponentContainer dummyContainer = new EmptyContainerPlaceHolder(component);
                    addGenericDropHandlerIfNeeded(dummyContainer);
                }
                if (instance instanceof Spacing) {
                    ((SpacingHandler)instance).setSpacing(true);
                }
                // Only the top margin is set; the right, bottom and left margins stay off.
                if (instance instanceof Tab) {
                    ((Tab)instance).setMargin(new MarginInfo(true, false, false, false));
                }
            } else if (instance instanceof Component) {
                Component component = (Component) instance;
                initializeComponent(component);
            }
            // The hook runs after the default sizing, and the fixed height and width steps run
            // after the hook, so each later step can override the earlier ones.
            if (instance instanceof Initializable) {
                ((Initializable)instance).initialize();
            }

            if (instance instanceof FixedInitialHeight) {
                ((FixedInitialHeight)instance).setFixedInitialHeight();
            }

            if (instance instanceof FixedInitialWidth) {
                ((FixedInitialWidth)instance).setFixedInitialWidth();
            }

            // setData replaces whatever data object the component already had with this new
            // one-entry map.
            if (instance instanceof AbstractComponent) {
                Map<String, Object> items = new HashMap<>();
                items.put("locCaptionProvider", captionProvider);
                ((AbstractComponent)instance).setData(items);
            }
            return (Component) instance;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static Component initializeAddon(String addonName) {
        return new GenericAddon(addonName);
    }

    /**
     * Unlike createNewComponent, containers here go through initializeComponent and so can get a
     * drop handler. The placeholder, spacing, tab margin and fixed-size steps are not applied on
     * this path. Any class that is not a Component is rejected with "Invalid class".
     */
    public static Component createComponent(String className, ClassLoader classLoader, CaptionProvider captionProvider) {
        try {
            Object instance = classLoader.loadClass(className).newInstance();
            if (instance instanceof Component) {
                initializeComponent((Component)instance);
            } else {
                throw new RuntimeException("Invalid class: " + className);
            }
            if (instance instanceof Initializable) {
                ((Initializable)instance).initialize();
            }
            if (instance instanceof AbstractComponent) {
                Map<String, Object> items = new HashMap<>();
                items.put("locCaptionProvider", captionProvider);
                ((AbstractComponent)instance).setData(items);
            }
            return (Component) instance;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Placeholders are left completely untouched. Every other component first gets an undefined
     * size, except alias-annotated containers, and InitialLayout is then forced to full size.
     */
    private static void initializeComponent(Component component) {
        if (component instanceof EmptyContainerPlaceHolder) {
            return;
        }
        if (component instanceof ComponentContainer) {
            ComponentContainer componentContainer = (ComponentContainer) component;
            initializeComponentContainer(componentContainer);
        } else {
            component.setSizeUndefined();
        }
        if (component instanceof InitialLayout) {
            component.setSizeFull();
        }


        addGenericDropHandlerIfNeeded(component);
    }

    /**
     * Looks up a public setDropHandler(DropHandler) on the runtime class and skips components
     * whose current handler is already generic. Any reflection failure is swallowed, keeping the
     * existing handler.
     */
    private static void addGenericDropHandlerIfNeeded(Component component) {
            if (component instanceof DropTarget) {
                DropTarget dropTarget = (DropTarget) component;
                if (!(dropTarget.getDropHandler() instanceof GenericComponentDropHandler)) {
                    try {
                        Method setDropHandler = dropTarget.getClass().getMethod("setDropHandler", DropHandler.class);
                        setDropHandler.invoke(dropTarget, new GenericComponentDropHandler(component));
                    } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                            | IllegalAccessException | InvocationTargetException e) {
                        // the drop handler is left unchanged
                    }
                }
        }
    }

    /**
     * Alias-annotated containers keep whatever size they set themselves.
     */
    private static void initializeComponentContainer(ComponentContainer component) {
        if (!component.getClass().isAnnotationPresent(AliasComponent.class)) {
            component.setSizeUndefined();
        }
    }
}
