/*
 * Property for a component's nested actions element, mapped to an ActionsValue that parses and
 * writes the "actions" child tag itself. Values are read and set by reflection through
 * getActionsValue and setActionsValue on the component. Editing goes through an ActionsEditor set
 * up with this property's standard action names and disabled columns. For picker and lookup picker
 * fields, the stock two-action set counts as the default value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class ActionsComponentProperty extends ObjectComponentProperty {

    /**
     * Standard action names taken from the StandardActionsType at construction and handed to each
     * editor created.
     */
    private String[] standardActions;
    /**
     * Editor columns to disable; may be null, since the varargs are marked nullable.
     */
    private String[] disabledColumns;

    public ActionsComponentProperty(Class<?> validComponent, StandardActionsType actionsType, @Nullable String... disabledColumns) {
        super("actions", null, validComponent);
        this.standardActions = actionsType.getActions();
        this.disabledColumns = disabledColumns;
    }

    @Override
    public ActionsValue fromXml(XmlTag parent) {
        if (parent == null)
            return null;
        // Only the first actions subtag is read; a missing one or a null parent yields null.
        XmlTag xmlActions = parent.findFirstSubTag("actions");
        if (xmlActions != null) {
            ActionsValue actionsValue = new ActionsValue();
            actionsValue.fromXml(xmlActions);
            return actionsValue;
        } else {
            return null;
        }
    }

    @Override
    public void _toXml(XmlTag swToXml, Object propertyValue) {
        ((ActionsValue) propertyValue).toXml(swToXml);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("actions");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen,
                                               CodeNavigator codeNavigator) {
        ActionsEditor actionsEditor = new ActionsEditor(new LocMessageEditor(screen.getProject()));
        actionsEditor.setStandardActions(this.standardActions);
        actionsEditor.setScreen(screen);
        actionsEditor.setDisabledColumns(disabledColumns);
        actionsEditor.setComponent(component);
        actionsEditor.setCodeNavigator(codeNavigator);
        return actionsEditor;
    }

    @Override
    public String getGetterName() {
        return "getActionsValue";
    }

    @Override
    public ActionsValue getValue(Component component) {
        return (ActionsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // The setter is looked up with an exact ActionsValue parameter, so a component without
            // that signature fails with NoSuchMethodException, which is rethrown; exceptions
            // thrown by the setter itself arrive wrapped in InvocationTargetException.
            component.getClass().getMethod(getSetterName(), ActionsValue.class).invoke(component, value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public String getSetterName() {
        return "setActionsValue";
    }

    @Override
    public boolean isValid(Class componentType) {
        return super.isValid(componentType) && !ActionsNotSupported.class.isAssignableFrom(componentType);
    }

    @Override
    public boolean isDefaultValue(Object value, ComponentModel componentModel) {
        // Values that are not ActionsValue, and models other than the two picker types, use the
        // inherited default check.
        if (!(value instanceof ActionsValue && (componentModel instanceof PickerFieldModel || componentModel instanceof LookupPickerFieldModel)))
            return super.isDefaultValue(value, componentModel);
        // Example: a lookup picker field with "lookup" and "open", each carrying exactly one
        // property, is default; the same field with "lookup" and "clear" is not, and that answer
        // stands without the inherited check.
        ActionsValue actionsValue = (ActionsValue) value;
        // the default set is "lookup" plus "clear", or "lookup" plus "open" for lookup picker fields
        if (actionsValue.getChildren().size() == 2 && hasActionWithoutProperties(actionsValue, "lookup")) {
            // Lookup picker fields expect "open" as the second action, other picker fields "clear".
            return componentModel instanceof LookupPickerFieldModel ? hasActionWithoutProperties(actionsValue, "open")
                    : hasActionWithoutProperties(actionsValue, "clear");
        } else
            return super.isDefaultValue(value, componentModel);
    }

    private boolean hasActionWithoutProperties(ActionsValue actionsValue, String actionId) {
        // Returns true on the first ActionValue with the given id that carries exactly one
        // property; other matching entries are not considered after that.
        for (ValueModel actionModel : actionsValue.getChildren()) {
            if (actionModel instanceof ActionValue && actionId.equals(actionModel.getId()))
                if (actionModel.getProperties().size() == 1) {
                    return true;
                }
        }
        return false;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as it is; the
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
