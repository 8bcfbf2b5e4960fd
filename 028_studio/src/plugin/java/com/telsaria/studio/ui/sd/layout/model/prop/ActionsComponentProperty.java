/*
 * Edits a component's actions in the layout designer. It reads the "actions" child tag into an
 * ActionsValue and writes it back through that value's own toXml. It reaches the component
 * reflectively through the getActionsValue and setActionsValue methods. The editor comes from
 * UiDesignerAdapter and receives the standard action ids picked by StandardActionsType plus the
 * columns to disable. isDefaultValue treats the usual two-action set of picker fields as default.
 * Components marked ActionsNotSupported are excluded both from validity and from the info bar
 * action.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Property for working with actions.
 */
public class ActionsComponentProperty extends InfoBarObjectComponentProperty {

    /**
     * Each constant supplies the standard action ids the editor offers, and getActions builds a
     * new array on every call.
     */
    public enum StandardActionsType {
        NONE {
            @Override
            public String[] getActions() {
                return new String[0];
            }
        },
        LIST {
            @Override
            public String[] getActions() {
                return new String[]{"create", "edit", "remove", "refresh", "add", "exclude", "excel"};
            }
        },
        PICKER {
            @Override
            public String[] getActions() {
                return new String[]{"lookup", "clear", "open"};
            }
        };

        public abstract String[] getActions();
    }

    /**
     * Fixed from the StandardActionsType in the constructor and handed unchanged to each editor
     * created by createHandler.
     */
    private String[] standardActions;
    /**
     * May be null, since the varargs parameter is marked Nullable; it is passed to the editor as
     * it is.
     */
    private String[] disabledColumns;

    public ActionsComponentProperty(Class<?> componentClass,
                                    StandardActionsType actionsType,
                                    @Nullable String... disabledColumns) {
        // The property name is "actions", and there is no default value.
        super("actions", null, componentClass);
        standardActions = actionsType.getActions();
        this.disabledColumns = disabledColumns;
    }


    @Override
    public ActionsValue fromXml(XmlTag xmlTag) {
        if (xmlTag == null) {
            return null;
        }
        // Only the first "actions" sub-tag is read; a missing tag gives null instead of an empty
        // ActionsValue.
        XmlTag actionsTag = xmlTag.findFirstSubTag("actions");
        if (actionsTag != null) {
            ActionsValue actionsValue = new ActionsValue();
            actionsValue.fromXml(actionsTag);
            return actionsValue;
        } else {
            return null;
        }
    }

    @Override
    public void _toXml(XmlTag xmlTag, Object value) {
        // Assumes value is a non-null ActionsValue, since it is cast and used directly.
        ActionsValue actionsValue = (ActionsValue) value;
        actionsValue.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        // Declares the "actions" child tag as belonging to this property.
        return Arrays.asList("actions");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component,
                                               Screen model,
                                               CodeNavigator codeNavigator) {
        // The adapter instance is looked up from the screen's project on each call, so each call
        // builds a new editor.
        return UiDesignerAdapter.getInstance(model.getProject())
                .createActionsEditor(component, model, codeNavigator,
                        standardActions, disabledColumns);
    }

    @Override
    public String getGetterName() {
        return "getActionsValue";
    }

    @Override
    public ActionsValue getValue(Component component) {
        // invokeGetter uses getGetterName, so the component must expose getActionsValue.
        return (ActionsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The setter is found by its exact parameter type ActionsValue. A component without
        // setActionsValue(ActionsValue) causes NoSuchMethodException.
        Method m = component.getClass().getMethod(getSetterName(), ActionsValue.class);
        m.invoke(component, value);
    }

    @Override
    public String getSetterName() {
        return "setActionsValue";
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !ActionsNotSupported.class.isAssignableFrom(componentClass);
    }

    /**
     * For picker fields, a pair of bare actions that includes "lookup" counts as default. The pair
     * lookup+open is default for LookupPickerFieldModel, lookup+clear for PickerFieldModel. A
     * pair that matches neither returns false without asking the base class.
     */
    @Override
    public boolean isDefaultValue(Object value, ComponentModel model) {
        if (value instanceof ActionsValue
                && (model instanceof PickerFieldModel || model instanceof LookupPickerFieldModel)) {
            ActionsValue actionsValue = (ActionsValue) value;
            if (actionsValue.getChildren().size() == 2
                    && hasActionWithoutProperties(actionsValue, "lookup")) {
                return model instanceof LookupPickerFieldModel
                        ? hasActionWithoutProperties(actionsValue, "open")
                        : hasActionWithoutProperties(actionsValue, "clear");
            }
        }
        // Values that are not an ActionsValue, models that are not picker fields, and action sets
        // that are not two actions including a bare "lookup" are all decided by the base class.
        return super.isDefaultValue(value, model);
    }

    /**
     * An action counts as bare when its property map holds exactly one entry. The loop returns
     * true at the first ActionValue with the given id that matches.
     */
    private boolean hasActionWithoutProperties(ActionsValue actionsValue, String actionName) {
        for (ValueModel child : actionsValue.getChildren()) {
            if (child instanceof ActionValue && actionName.equals(child.getId())
                    && child.getProperties().size() == 1) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        // The icon shown for this property's quick action in the canvas info bar.
        return "img/canvas/quick-action-a.svg";
    }

    @Override
    public boolean isEnabledInfoBarAction(Component component, Project project) {
        return super.isEnabledInfoBarAction(component, project)
                && !(component instanceof ActionsNotSupported);
    }
}
