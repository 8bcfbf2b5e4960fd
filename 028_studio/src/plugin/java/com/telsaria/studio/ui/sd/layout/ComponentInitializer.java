/*
 * Builds layout-editor components by reflection from a class or a class name. It then applies
 * setup steps depending on which marker interfaces and Vaadin types the new instance implements.
 * Both creation paths share initializeComponent, initializeComponentContainer and
 * addGenericDropHandlerIfNeeded. Each path finally stores the caption provider in a fresh data map
 * under the key "locCaptionProvider".
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.dd.GenericComponentDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasModule;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.intellij.openapi.module.Module;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout.SpacingHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ComponentInitializer {
	
	/**
	 * Matched by exact class equality through List.contains, so subclasses of these two classes
	 * get no placeholder.
	 */
	private static final Class<?>[] needsEmptyContainerPlaceHolder = {EditableAccordion.class, EditableTabSheet.class}; 

	public static Component createNewComponent(ComponentIcon componentIcon) {
		return createNewComponent(componentIcon.getComponentClass(),
				componentIcon.getLocCaptionProvider(),
				componentIcon.getModule());
	}

	public static Component createNewComponent(Class<?> componentClass, LocCaptionProvider caption, Module module) {
		final Object o;
		try {
			// Requires an accessible no-argument constructor; instantiation failures are rethrown
			// wrapped in RuntimeException.
			o = componentClass.newInstance();
			if (o instanceof HasModule)
				((HasModule) o).setModule(module);
			if (o instanceof ComponentContainer) {
				initializeComponentContainer((ComponentContainer) o);
				// The placeholder wraps the new container and may receive a generic drop handler,
				// but it is not returned from this method.
				if (Arrays.asList(needsEmptyContainerPlaceHolder).contains(componentClass))
					addGenericDropHandlerIfNeeded(new EmptyContainerPlaceHolder((ComponentContainer) o));
				if (o instanceof Spacing)
					((SpacingHandler) o).setSpacing(true);
				// MarginInfo takes top, right, bottom, left, so a Tab gets a top margin only.
				if (o instanceof Tab)
					((Tab) o).setMargin(new MarginInfo(true, false, false, false));
			} else if (o instanceof Component) {
				// Only this non-container branch goes through initializeComponent, so only here
				// does the component itself get the generic drop handler.
				initializeComponent((Component) o);
			}
			if (o instanceof Initializable)
				((Initializable) o).initialize(module == null ? null : module.getModuleScope().getProject());
			if (o instanceof FixedInitialHeight) {
				((FixedInitialHeight) o).setFixedInitialHeight();
			}
			if (o instanceof FixedInitialWidth) {
				((FixedInitialWidth) o).setFixedInitialWidth();
			}
			// Replaces any data set earlier, including during initialize, with a new map holding
			// only the caption provider.
			if (o instanceof AbstractComponent) {
				Map<String, Object> rootData = new HashMap<>();
				rootData.put("locCaptionProvider", caption);
				((AbstractComponent) o).setData(rootData);
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return (Component) o;
	}
	
	public static Component initializeAddon(String className){
		return new GenericAddon(className);
	}

	private static void initializeComponent(Component component) {
		if (component instanceof EmptyContainerPlaceHolder)
			return; // we don't need any initialization here
		if (component instanceof ComponentContainer)
			initializeComponentContainer((ComponentContainer) component);
		else
			component.setSizeUndefined();
		// Runs after setSizeUndefined, so an InitialLayout ends up full size.
		if (component instanceof InitialLayout)
			component.setSizeFull();

		//a generic drop handler may already be set
		addGenericDropHandlerIfNeeded(component);
	}

	@NotNull
	public static Component createComponent(String componentClassName, ClassLoader classLoader, LocCaptionProvider locCaptionProvider, Module module) {
		try {
			// Loading through the given class loader lets classes visible only to that loader be
			// created.
			final Object component = classLoader.loadClass(componentClassName).newInstance();
			if (!(component instanceof Component))
				throw new RuntimeException("Invalid class: " + componentClassName);

			// Here sizing and drop-handler setup happen before setModule, the reverse of the order
			// in createNewComponent.
			initializeComponent((Component) component);
			if (component instanceof HasModule) {
				((HasModule) component).setModule(module);
			}
			if (component instanceof Initializable)
				((Initializable) component).initialize(module == null ? null : module.getModuleScope().getProject());
			if (component instanceof AbstractComponent) {
				Map<String, Object> rootData = new HashMap<>();
				rootData.put("locCaptionProvider", locCaptionProvider);
				((AbstractComponent) component).setData(rootData);
			}

			return (Component) component;
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void addGenericDropHandlerIfNeeded(Component component) {
		if (component instanceof DropTarget) {
			DropTarget dropTarget = (DropTarget) component;
			// A component that already holds a GenericComponentDropHandler keeps it, so repeated
			// calls do not replace the handler.
			if (!(dropTarget.getDropHandler() instanceof GenericComponentDropHandler)) {
				try {
					// getMethod finds only a public setDropHandler(DropHandler); when it is absent
					// or the call fails, the exception is swallowed and the component stays
					// without this handler.
					dropTarget.getClass().getMethod("setDropHandler", DropHandler.class).invoke(dropTarget, new GenericComponentDropHandler(component));
				} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
						| InvocationTargetException e) {
					// Nothing to do, component doesn't support drop handler
				}
			}
		}
	}

	private static void initializeComponentContainer(ComponentContainer container) {
		// Containers annotated with AliasComponent keep their own size settings.
		if (container.getClass().isAnnotationPresent(AliasComponent.class))
			return;
		container.setSizeUndefined();
	}

}
