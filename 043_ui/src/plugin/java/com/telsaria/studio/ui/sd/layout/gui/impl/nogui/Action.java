/*
 * Hidden Label that represents a non-visual action element in the designer tree and keeps all of
 * its attributes in plain fields. Studio properties set through setPropertyValue are kept in a map
 * keyed by property name and read back with getPropertyValue, which never returns null. The
 * qualified class name can be overridden, and hasAnnotatedProperties reports whether that
 * happened. getIdOrType supplies the value shown when no id is used. getActionsHolder walks up the
 * Vaadin parents to find the enclosing ActionsHolder.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.HasEnable;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Visibility;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@DisplayName("action")
public class Action extends Label implements
        HasCaption,
        HasDescription,
        HasIcon,
        HasEnable,
        IdNotSupported,
        Identifiable,
        NoGuiComponent,
        Visibility,
        StudioPropertyHolder {

	private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
	private String invoke;
	private boolean primary;
	private String shortcut;
	private String captionComponent;
	/**
	 * Enabled and visible are designer flags only; they are never pushed to the label, which stays
	 * hidden from the constructor on.
	 */
	private boolean componentEnabled = true;
	private String componentIcon;
	private boolean componentVisible = true;
	private String componentId;
	private UUID internalId;
	private String description;
	private String componentType;
	private String actionId;
	private String openType;
	private boolean trackSelection;
	private String classQualifiedName;
    /**
     * Keyed by StudioProperty.getProperty(); setting a property with the same name again replaces
     * the earlier value.
     */
    private Map<String, PropertyValue> propertyValues = new HashMap<>();

    @Override
    public void setPropertyValue(StudioProperty property, Object value) {
        // The raw value is wrapped together with the property's type, so readers get a typed
        // PropertyValue.
        propertyValues.put(property.getProperty(), PropertyValue.create(property.getPropertyType(), value));
    }

    @NotNull
    @Override
    public PropertyValue getPropertyValue(String propertyName) {
        // Unknown names yield StudioPropertyHolder.EMPTY instead of null.
        return propertyValues.getOrDefault(propertyName, StudioPropertyHolder.EMPTY);
    }

    @Override
    public String getClassQualifiedName() {
        // Falls back to a fixed default name while no override has been set.
        return classQualifiedName != null ? classQualifiedName : "com.telsaria.cuba.gui.components.Action";
    }

    public void setClassQualifiedName(String classQualifiedName) {
        this.classQualifiedName = classQualifiedName;
    }

    public boolean hasAnnotatedProperties() {
	    // True only after setClassQualifiedName gave a non-null name, so it tracks the override
	    // rather than the default.
	    return classQualifiedName != null;
    }

    public boolean isTrackSelection() {
		return trackSelection;
	}

	public void setTrackSelection(
		boolean trackSelection
	) {
		this.trackSelection = trackSelection;
	}

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(
		String openType
	) {
		this.openType = openType;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(
		String actionId
	) {
		this.actionId = actionId;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(
		String componentType
	) {
		this.componentType = componentType;
	}

	public String getIdOrType() {
		// StringUtil.isEmpty treats null and the empty string alike. An actionId of edit returns
		// edit, while a null or empty actionId returns componentType, which may itself be null.
		return StringUtil.isEmpty(actionId) ? componentType : actionId;
	}

	@Override
	public String getInsteadOfIdValue() {
		return getIdOrType();
	}

	public Action() {
		// Hidden at once so the action does not show as a label on the designer canvas.
		setVisible(false);
	}

	public String getInvoke() {
		return invoke;
	}

	public void setInvoke(
		String invoke
	) {
		this.invoke = invoke;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(
		boolean primary
	) {
		this.primary = primary;
	}

	public String getShortcut() {
		return shortcut;
	}

	public void setShortcut(
		String shortcut
	) {
		this.shortcut = shortcut;
	}

	@Override
	public InheritanceState getInheritanceState() {
		return inheritanceState;
	}

	@Override
	public void setInheritanceState(
		InheritanceState inheritanceState
	) {
		this.inheritanceState = inheritanceState;
	}

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
	public String getComponentCaption() {
		return captionComponent;
	}

	@Override
	public void setComponentCaption(
		String captionComponent
	) {
		this.captionComponent = captionComponent;
	}

	@Override
	public boolean isComponentEnabled() {
		return componentEnabled;
	}

	@Override
	public void setComponentEnabled(
		boolean componentEnabled
	) {
		this.componentEnabled = componentEnabled;
	}

	@Override
	public String getIconString() {
		return componentIcon;
	}

	@Override
	public void setIconString(
		String componentIcon
	) {
		this.componentIcon = componentIcon;
	}

	@Override
	public boolean isComponentVisible() {
		return componentVisible;
	}

	@Override
	public void setComponentVisible(
		boolean componentVisible
	) {
		this.componentVisible = componentVisible;
	}

	@Deprecated
	@Override
	public String getId() {
		// Returns Vaadin's own id, which is separate from the componentId field used by the
		// designer.
		return super.getId();
	}

	@Override
	public String getComponentId() {
		return componentId;
	}

	@Override
	public void setComponentId(
		String componentId
	) {
		this.componentId = componentId;
	}

	@Override
	public UUID getInternalId() {
		return internalId;
	}

	@Override
	public void setInternalId(
		UUID internalId
	) {
		this.internalId = internalId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(
		String description
	) {
		// The text goes both to Vaadin, as the label's description, and to the field that
		// getDescription reads.
		super.setDescription(description);
		this.description = description;
	}

	@Nullable
	public ActionsHolder getActionsHolder() {
		HasComponents parent = getParent();

		// Climbs one parent at a time until it meets an ActionsHolder or runs out of parents.
		while (parent != null && !(parent instanceof ActionsHolder)) {
			parent = parent.getParent();
		}

		// Null when no ancestor is an ActionsHolder, including when the action is not attached to
		// any parent.
		return parent == null ? null : (ActionsHolder) parent;
	}

}
