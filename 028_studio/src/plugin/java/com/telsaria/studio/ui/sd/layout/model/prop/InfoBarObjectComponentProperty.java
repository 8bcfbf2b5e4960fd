/*
 * Base class for object properties that also appear as an info bar action, giving a default id,
 * icon, caption and description derived from the class and the property name. The caption comes
 * from the property name with its first letter capitalised, so "dependencies" gives "Dependencies"
 * and the description "Open Dependencies Editor". A class simple name is used only when the
 * property name is empty.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

public abstract class InfoBarObjectComponentProperty extends ObjectComponentProperty {
	public InfoBarObjectComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
		super(property, defaultValue, componentClass);
	}

	/**
	 * The fully qualified class name, so each subclass gets its own id.
	 */
	@NotNull
	public String getInfoBarId() {
		return this.getClass().getName();
	}

	@NotNull
	public String getInfoBarIcon() {
		return "img/canvas/quick-action-c.svg";
	}

	public String getInfoBarCaption() {
		String propertyId = getProperty();
		if (StringUtil.isEmpty(propertyId)) {
			return getClass().getSimpleName();
		} else {
			return StringUtil.capitalize(propertyId);
		}
	}

	@NotNull
	public String getInfoBarDescription() {
		return "Open " + getInfoBarCaption() + " Editor";
	}

	/**
	 * Enabled whenever the property applies to the component; the project is not consulted.
	 */
	public boolean isEnabledInfoBarAction(Component component, Project project) {
		return isValid(component);
	}

	/**
	 * Wraps the subclass's createHandler and titles the resulting handler with the info bar
	 * caption.
	 */
	public ObjectPropertyHandler createHandlerWithCaption(Component component, Screen screen, CodeNavigator codeNavigator) {
		ObjectPropertyHandler handler = createHandler(component, screen, codeNavigator);
		handler.setTitle(getInfoBarCaption());
		return handler;
	}
}
