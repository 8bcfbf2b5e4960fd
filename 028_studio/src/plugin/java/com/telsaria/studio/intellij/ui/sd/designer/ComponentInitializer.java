/*
 * Creates designer components reflectively through their no-argument constructors and sets them up
 * according to the marker interfaces each instance implements. createNewComponent sizes
 * containers, turns on spacing, gives tabs a top margin and applies fixed initial sizes.
 * createComponent loads the class by name from a given loader, applies a shorter sequence and
 * rejects non-Component classes. Both store the caption provider in a data map on
 * AbstractComponent instances and hook TabSheets so that a newly selected tab is passed to the
 * provider's selecter. Reflective failures are rethrown as unchecked RuntimeException.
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
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.intellij.openapi.module.Module;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TabSheet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentInitializer {

    public static Component createNewComponent(@NotNull Class<?> clazz,
                                               @Nullable LocCaptionProvider locCaptionProvider, @Nullable Module module) {
        try {
            // The class needs an accessible no-argument constructor; otherwise the reflective
            // exception is wrapped in the catch below.
            Object instance = clazz.newInstance();

            // setModule is called even when module is null.
            if (instance instanceof GuiComponent.HasModule) {
                ((GuiComponent.HasModule) instance).setModule(module);
            }

            // Containers take the container path, and other components take initializeComponent.
            // As a result, containers created here never get the placeholder skip or the
            // InitialLayout full sizing.
            if (instance instanceof ComponentContainer) {
                initializeComponentContainer((ComponentContainer) instance);
                // The Container.Spacing marker turns on spacing through a cast to
                // Layout.SpacingHandler.
                if (instance instanceof Container.Spacing) {
                    ((Layout.SpacingHandler) instance).setSpacing(true);
                }
                // Tabs get a top margin only.
                if (instance instanceof Tab) {
                    ((Tab) instance).setMargin(new MarginInfo(true, false, false, false));
                }
            } else if (instance instanceof Component) {
                initializeComponent((Component) instance);
            }

            // An Initializable receives the project from the module's scope, or null when there is
            // no module.
            if (instance instanceof Initializable) {
                ((Initializable) instance).initialize(module == null ? null : module.getModuleScope().getProject());
            }

            // Fixed sizes are applied after the general sizing, so they override the
            // setSizeUndefined call above.
            if (instance instanceof FixedInitialHeight) {
                ((FixedInitialHeight) instance).setFixedInitialHeight();
            }
            if (instance instanceof FixedInitialWidth) {
                ((FixedInitialWidth) instance).setFixedInitialWidth();
            }

            // setData replaces whatever data the component held, including anything set during
            // initialize, with a new map holding only the provider under "locCaptionProvider". The
            // value may be null.
            if (instance instanceof AbstractComponent) {
                Map data = new HashMap();
                data.put("locCaptionProvider", locCaptionProvider);
                ((AbstractComponent) instance).setData(data);
            }

            // The tab listener is installed only when a provider exists.
            if (instance instanceof TabSheet && locCaptionProvider != null) {
                initializeTabSheet(locCaptionProvider, ((TabSheet) instance));
            }

            // A class that is not a Component fails here with ClassCastException, after all the
            // steps above have run.
            return (Component) instance;

        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void initializeTabSheet(@NotNull LocCaptionProvider locCaptionProvider,
                                           @NotNull TabSheet tabSheetInstance) {
        // The intersection cast makes the lambda Serializable so it can be serialized with the
        // component. The selecter is fetched on each event, so a selecter set on the provider
        // later still takes effect. A null tab or a null selecter does nothing.
        tabSheetInstance.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> {
            final Component tab = event.getTabSheet().getSelectedTab();
            if (tab != null) {
                LocCaptionProvider.ComponentSelecter componentSelecter = locCaptionProvider.getComponentSelecter();
                if (componentSelecter != null) {
                    componentSelecter.select(tab);
                }
            }
        });
    }

    @NotNull
    public static Component createComponent(String className, ClassLoader classLoader,
                                            LocCaptionProvider locCaptionProvider, Module module) {
        try {
            // The class is resolved through the caller's loader, not the one that loaded this
            // class.
            Class<?> clazz = classLoader.loadClass(className);
            Object instance = clazz.newInstance();
            if (instance instanceof Component) {
                // Unlike createNewComponent, sizing runs first and setModule after it, and there
                // is no spacing, tab margin or fixed-size step.
                initializeComponent((Component) instance);

                if (instance instanceof GuiComponent.HasModule) {
                    ((GuiComponent.HasModule) instance).setModule(module);
                }

                if (instance instanceof Initializable) {
                    ((Initializable) instance).initialize(module == null ? null : module.getModuleScope().getProject());
                }

                if (instance instanceof AbstractComponent) {
                    Map data = new HashMap();
                    data.put("locCaptionProvider", locCaptionProvider);
                    ((AbstractComponent) instance).setData(data);
                }

                if (instance instanceof TabSheet && locCaptionProvider != null) {
                    initializeTabSheet(locCaptionProvider, ((TabSheet) instance));
                }
            } else {
                // The message carries the class name, and the created instance is discarded.
                throw new RuntimeException("Invalid class: " + className);
            }
            return (Component) instance;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void initializeComponent(Component component) {
        if (component instanceof EmptyContainerPlaceHolder) {
            // Placeholders keep whatever size their constructor set.
            return;
        }

        if (component instanceof ComponentContainer) {
            initializeComponentContainer((ComponentContainer) component);
        } else {
            component.setSizeUndefined();
        }

        if (component instanceof InitialLayout) {
            // Runs after the sizing above, so an InitialLayout ends up full size. For example, a
            // non-container InitialLayout is first made undefined and then made full.
            component.setSizeFull();
        }
    }

    private static void initializeComponentContainer(ComponentContainer component) {
        // Containers annotated with AliasComponent keep the size their constructor set.
        if (!component.getClass().isAnnotationPresent(AliasComponent.class) ) {
            component.setSizeUndefined();
        }
    }
}
