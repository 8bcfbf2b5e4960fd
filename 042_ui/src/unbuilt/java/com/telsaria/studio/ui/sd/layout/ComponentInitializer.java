/*
 * Builds designer components by reflection and applies a fixed series of setup steps chosen by the
 * marker interfaces and annotations each new instance carries. createNewComponent creates a class
 * through its no-argument constructor. Containers get an undefined size unless annotated with
 * AliasComponent, and accordions and tab sheets also get an empty placeholder with a drop handler.
 * Other components go through initializeComponent, which sizes them and installs a
 * GenericComponentDropHandler. The Initializable, FixedInitialHeight and FixedInitialWidth hooks
 * then run in that order. createComponent loads a class by name from a given class loader and runs
 * only the general setup and initialize. Reflection failures are rethrown as unchecked
 * RuntimeException.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.dd.GenericComponentDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class ComponentInitializer {

    /**
     * Matched by exact class equality in createNewComponent, so a subclass of either listed class
     * gets no placeholder.
     */
    private static final Class<?>[] needsEmptyContainerPlaceHolder = new Class[] {
            EditableAccordion.class,
            EditableTabSheet.class
    };

    public static Component createNewComponent(Class<?> aClass) {
        try {
            Object o = aClass.newInstance();
            if ((o instanceof ComponentContainer)) {
                ComponentContainer component = (ComponentContainer) o;

                initializeComponentContainer(component);

                // Add an empty placeholder for containers that need one
                if (Arrays.asList(needsEmptyContainerPlaceHolder).contains(aClass)) {
                    // The drop handler goes on the placeholder. On this path the container itself
                    // never passes through addGenericDropHandlerIfNeeded.
                    addGenericDropHandlerIfNeeded(new EmptyContainerPlaceHolder(component));
                }

                if (o instanceof Container.Spacing) {
                    ((Layout.SpacingHandler) o).setSpacing(true);
                }
            } else if (o instanceof Component) {
                initializeComponent((Component) o);
            }

            // Runs after sizing and spacing, so initialize can override them; the fixed-height and
            // fixed-width hooks run afterwards and take precedence over both.
            if (o instanceof Initializable) {
                ((Initializable) o).initialize();
            }

            if (o instanceof FixedInitialHeight) {
                ((FixedInitialHeight) o).setFixedInitialHeight();
            }

            if (o instanceof FixedInitialWidth) {
                ((FixedInitialWidth) o).setFixedInitialWidth();
            }

            return (Component) o;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only wraps the class name; none of the sizing, drop-handler or initialize steps of the other
     * factories are applied.
     */
    public static Component initializeAddon(String addonClassName) {
        return new GenericAddon(addonClassName);
    }

    public static Component createComponent(String className, ClassLoader classLoader) {
        try {
            Object o = classLoader.loadClass(className).newInstance();
            // Any loaded class that is not a Vaadin Component is rejected, with its name in the
            // message.
            if (!(o instanceof Component)) {
                throw new RuntimeException("Invalid class: " + className);
            }

            initializeComponent((Component) o);
            if (o instanceof Initializable) {
                ((Initializable) o).initialize();
            }

            return (Component) o;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void initializeComponent(Component component) {
        // A placeholder is left exactly as constructed: no resizing and no drop handler.
        if (component instanceof EmptyContainerPlaceHolder) {
            return;
        }

        if (component instanceof ComponentContainer) {
            initializeComponentContainer((ComponentContainer) component);
        } else {
            component.setSizeUndefined();
        }

        // Applied after the undefined-size step above, so an InitialLayout ends up full size.
        if (component instanceof InitialLayout) {
            component.setSizeFull();
        }

        addGenericDropHandlerIfNeeded(component);
    }

    private static void addGenericDropHandlerIfNeeded(Component component) {
        // DropTarget exposes only the getter, so the setter is looked up reflectively as a public
        // setDropHandler(DropHandler) method.
        if (component instanceof DropTarget) {
            DropTarget target = (DropTarget) component;
            // An existing GenericComponentDropHandler is kept, so repeated initialization does not
            // replace it.
            if (!(target.getDropHandler() instanceof GenericComponentDropHandler)) {
                try {
                    // Any reflection failure is swallowed, and the component keeps whatever
                    // handler it already had.
                    component.getClass().getMethod("setDropHandler", DropHandler.class).invoke(
                    		target,
                    		new GenericComponentDropHandler(component)
                    );
                } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                        | IllegalAccessException | InvocationTargetException e) {
                    // component has no usable setDropHandler method
                }
            }
        }
    }

    private static void initializeComponentContainer(ComponentContainer component) {
        // Alias-annotated containers keep the size their constructor gave them.
        if (!component.getClass().isAnnotationPresent(AliasComponent.class)) {
            component.setSizeUndefined();
        }
    }
}
