/*
 * Edits the id of an Action, which is read and written through getActionId and setActionId,
 * reported as an id property and given position index 10. The suggested ids depend on where the
 * action sits. It must be a direct child of an Actions container, and that container's parent
 * picks the set: the standard list actions for a table or tree, the picker actions for a picker
 * field, and nothing in every other case. The suggestions are offered as non-strict options. A
 * change to the action type property can push the old type string into the supplied value holder.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty.StandardActionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.ValueHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class ActionIdComponentProperty extends StringComponentProperty
{
    public ActionIdComponentProperty() {
        super("id", null, Action.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<String> getOptions(final Component component, final Screen screen) {
        // Example: Table > Actions > Action offers the LIST ids, while an Action placed directly
        // in a table fails the Actions check and gets an empty list.
        final HasComponents parent = component.getParent();
        if (!(parent instanceof Actions)) {
            return Collections.emptyList();
        }
        final HasComponents grandParent = parent.getParent();
        if (grandParent instanceof AbstractTable || grandParent instanceof Tree) {
            return Arrays.asList(StandardActionsType.LIST.getActions());
        }
        if (grandParent instanceof PickerField) {
            return Arrays.asList(StandardActionsType.PICKER.getActions());
        }
        return Collections.emptyList();
    }

    @Override
    public Object getValue(final Component component) {
        // The cast is unchecked, so a component that is not an Action raises ClassCastException.
        final Action action = (Action)component;
        return action.getActionId();
    }

    @Override
    public void setValue(final Component component, final Object value) {
        final Action action = (Action)component;
        action.setActionId((String)value);
    }

    @Override
    public void otherPropertyChanged(final ComponentProperty property, final Object oldValue, final Object newValue,
                                     final ValueHolder holder, final Component component, final Screen screen) {
        // This runs only for a type change whose previous value was a non-empty string. A null or
        // empty old type leaves the holder untouched.
        if (property instanceof ActionTypeComponentProperty && oldValue instanceof String && StringUtil.isNotEmpty((String)oldValue)) {
            holder.setValue(oldValue);
        }
    }

    @Override
    public String getGetterName() {
        return "getActionId";
    }

    @Override
    public String getSetterName() {
        return "setActionId";
    }

    @Override
    public int getPositionIndex() {
        return 10;
    }

    @Override
    public boolean isId() {
        return true;
    }
}
