/*
 * Edits an Action's type, stored through getComponentType and setComponentType, and suggests the
 * ids of every action type that ComponentPropertyHelper finds for the action's holder in the
 * screen's project.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class ActionTypeComponentProperty extends StringComponentProperty {
    public ActionTypeComponentProperty() {
        super("type", null, Action.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<?> getOptions(final Component component, final Screen screen) {
        // The screen must be non-null, because its project scopes the action type lookup.
        final Project project = screen.getProject();
        // Each type is reduced to its id, and the ids are sorted in natural String order into a
        // list, so they come out alphabetically and any repeated id is kept.
        return StreamEx.of(ComponentPropertyHelper.getAllActionTypes(((Action) component).getActionsHolder(), project))
                .map(ActionTypeSearch.ActionTypeInfo::getId)
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public Object getValue(final Component component) {
        final Action action = (Action) component;
        return action.getComponentType();
    }

    @Override
    public void setValue(final Component component, final Object value) {
        // The cast expects a String or null, and any other value type raises ClassCastException.
        final Action action = (Action) component;
        action.setComponentType((String) value);
    }

    @Override
    public String getGetterName() {
        return "getComponentType";
    }

    @Override
    public String getSetterName() {
        return "setComponentType";
    }

    @Override
    public int getPositionIndex() {
        return 10;
    }
}
