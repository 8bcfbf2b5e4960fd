/*
 * Instantiates designer components by reflection and prepares them for the layout editor.
 * Containers get undefined size unless they carry AliasComponent, and other components get
 * undefined size. Drop targets are given a GenericComponentDropHandler where a public setter
 * exists. Afterwards, Initializable and fixed-size hooks run, and a data map holding the caption
 * provider is attached under the key "locCaptionProvider".
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.dd.GenericComponentDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.Container;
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
import com.vaadin.ui.Layout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ComponentInitializer {
    /**
     * Matched by exact class, since contains compares Class objects; subclasses of these two do
     * not get the placeholder.
     */
    private final static Class<?>[] needsEmptyContainerPlaceHolder = new Class[]{
            EditableAccordion.class,
            EditableTabSheet.class
    };

    /**
     * Takes the class itself, so the caller has it already loaded. A class with no accessible
     * no-arg constructor fails in newInstance, and that checked exception is rethrown wrapped in a
     * RuntimeException.
     */
    public static Component createNewComponent(Class<?> clazz, LocCaptionProvider locCaptionProvider)
    {
        try {
            Object instance = clazz.newInstance();
            if (instance instanceof ComponentContainer)
            {
                ComponentContainer comp = (ComponentContainer) instance;
                initializeComponentContainer(comp);
                // For the listed containers, an EmptyContainerPlaceHolder is built for the
                // container and given a drop handler. The container itself does not go through
                // addGenericDropHandlerIfNeeded on this path.
                if (Arrays.asList(needsEmptyContainerPlaceHolder).contains(clazz)) {
                    //add spacer to handle drop in case of empty container
                    addGenericDropHandlerIfNeeded(new EmptyContainerPlaceHolder(comp));
                }
                // The instance is cast to Layout.SpacingHandler, so a Container.Spacing class is
                // expected to implement it as well.
                if (instance instanceof Container.Spacing)
                {
                    ((Layout.SpacingHandler) instance).setSpacing(true);
                }
                // Only the top margin is set for tabs.
                if (instance instanceof Tab)
                {
                    ((Tab) instance).setMargin(new MarginInfo(true, false, false, false));
                }
            }
            else if (instance instanceof Component)
            {
                Component comp = (Component) instance;
                initializeComponent(comp);
            }

            // These hooks run after the default sizing, so initialize and the fixed-size setters
            // can override it.
            if (instance instanceof Initializable)
            {
                ((Initializable) instance).initialize();
            }

            if (instance instanceof FixedInitialHeight) {
                ((FixedInitialHeight) instance).setFixedInitialHeight();
            }

            if (instance instanceof FixedInitialWidth) {
                ((FixedInitialWidth) instance).setFixedInitialWidth();
            }

            // setData replaces any data set earlier, including data set inside initialize.
            if (instance instanceof AbstractComponent) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("locCaptionProvider", locCaptionProvider);
                ((AbstractComponent)instance).setData(dataMap);
            }
            // An instance that is not a Component passes the checks above and fails here with an
            // unwrapped ClassCastException.
            return (Component) instance;
        } catch (InstantiationException |
                IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static Component initializeAddon(String className){
        return new GenericAddon(className);
    }

    public static Component createComponent(String className, ClassLoader classLoader, LocCaptionProvider locCaptionProvider)
    {
        try {
            // Loading goes through the given class loader rather than this class's own loader.
            Class<?> clazz = classLoader.loadClass(className);
            Object obj = clazz.newInstance();
            if (obj instanceof Component)
            {
                initializeComponent((Component) obj);
            }
            else
            {
                // Unlike createNewComponent, a non-Component class is rejected here with its name
                // in the message.
                throw new RuntimeException("Invalid class: " + className);
            }

            if (obj instanceof Initializable)
            {
                ((Initializable) obj).initialize();
            }

            if (obj instanceof AbstractComponent) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("locCaptionProvider", locCaptionProvider);
                ((AbstractComponent)obj).setData(dataMap);
            }
            return (Component) obj;
        } catch (ClassNotFoundException |
                InstantiationException |
                IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void initializeComponent(Component component)
    {
        // Placeholders are left exactly as constructed, with no sizing and no drop handler.
        if (component instanceof EmptyContainerPlaceHolder) {
            return;
        }

        if (component instanceof ComponentContainer)
        {
            initializeComponentContainer((ComponentContainer) component);
        }
        else
        {
            component.setSizeUndefined();
        }

        // Runs after setSizeUndefined, so an InitialLayout ends up full size.
        if (component instanceof InitialLayout)
        {
            component.setSizeFull();
        }
        addGenericDropHandlerIfNeeded(component);
    }

    private static void addGenericDropHandlerIfNeeded(Component component) {
        if (component instanceof DropTarget)
        {
            DropTarget dt = (DropTarget) component;
            // A component that already has a GenericComponentDropHandler keeps it, so calling this
            // twice does not replace the handler.
            if (!(dt.getDropHandler() instanceof GenericComponentDropHandler))
            {
                try {
                    // DropTarget only declares the getter, so the setter is looked up by
                    // reflection. It must be public and take exactly DropHandler. If lookup or
                    // invocation fails, the exception is swallowed and the component keeps its
                    // current handler.
                    Method setDropHandlerMethod = dt.getClass().getMethod("setDropHandler", DropHandler.class);
                    setDropHandlerMethod.invoke(dt, new GenericComponentDropHandler(component));
                } catch (SecurityException |
                        NoSuchMethodException |
                        IllegalArgumentException |
                        IllegalAccessException |
                        InvocationTargetException e) {
                        /*
                        Silently
                        IF wasn't found - we can't supply drop handlers
                         */
                }
            }
        }
    }

    private static void initializeComponentContainer(ComponentContainer container)
    {
        // Containers annotated with AliasComponent keep whatever size they were constructed with.
        if(!container.getClass().isAnnotationPresent(AliasComponent.class)){
            container.setSizeUndefined();
        }
    }
}
