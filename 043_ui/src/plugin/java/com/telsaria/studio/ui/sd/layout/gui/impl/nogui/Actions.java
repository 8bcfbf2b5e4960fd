/*
 * Hidden vertical layout that groups Action children. canContain refuses anything else, getActions
 * collects the Action children, and the value used in place of an id is the fixed word actions.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import one.util.streamex.StreamEx;

@DisplayName("actions")
public class Actions extends EditableVerticalLayout
	implements
		IdNotSupported,
		NoGuiComponent,
		SelectiveContainer {

	private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
	private UUID internalId;
	private String id;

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
	public String getComponentId() {
		return id;
	}

	@Override
	public void setComponentId(
		String id
	) {
		this.id = id;
	}

	public Actions() {
		// Hidden so the group itself takes no room on the designer canvas.
		setVisible(false);
	}

	@Override
	public boolean canContain(
		Component component
	) {
		// Any Action subclass is accepted as well, since the check is instanceof.
		return component instanceof Action;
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

    public Collection<Action> getActions() {
		// Keeps only the Action instances found in the components collection; any other children
		// are skipped.
		return StreamEx.of(components).select(Action.class).toList();
	}

	@Override
	public String getInsteadOfIdValue() {
		// With no id support, this constant is the value used in place of an id for every Actions
		// group.
		return "actions";
	}
}
