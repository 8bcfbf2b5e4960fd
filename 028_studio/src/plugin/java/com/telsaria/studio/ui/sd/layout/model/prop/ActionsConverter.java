/*
 * Converts actions both ways between backend Action objects and the designer's ActionValue and
 * ActionsValue tree. Each known field becomes a string PropertyValue carrying its own inheritance
 * state, and unknown properties are copied as extra entries. Ancestors are converted recursively
 * in both directions, so the inheritance chain survives the round trip. toActionsValue also builds
 * an aggregate ancestor from the children's ancestors, while toActions refills the caller's list
 * in place.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Action;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.common.model.OpenType;
import org.apache.commons.lang3.EnumUtils;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.module.Module;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Helper class - converts actions between {@link ActionsValue} and backend models.
 */
public class ActionsConverter {

    /**
     * An empty list gives null rather than an empty ActionsValue.
     */
    public static ActionsValue toActionsValue(List<Action> actions) {
        if (actions.size() == 0) {
            return null;
        }

        ActionsValue actionsValue = new ActionsValue();
        for (Action action : actions) {
            ActionValue actionValue = toActionValue(action);
            actionsValue.getChildren().add(actionValue);
        }
        // The aggregate ancestor holds only the children that have an ancestor, so it can be
        // shorter than the children list. It is always set, even when empty.
        ActionsValue ancestor = new ActionsValue();
        for (ValueModel valueModel : actionsValue.getChildren()) {
            if (valueModel.getAncestorModel() != null) {
                ancestor.getChildren().add(valueModel.getAncestorModel());
            }
        }
        actionsValue.setAncestorModel(ancestor);
        return actionsValue;
    }

    /**
     * Known fields are added in a fixed order. Unknown properties come afterwards, so one sharing
     * a known name, such as "caption", replaces the earlier entry.
     */
    public static ActionValue toActionValue(Action action) {
        ActionValue actionValue = new ActionValue();

        actionValue.setInheritanceState(action.getInheritanceState());
        putProperty(actionValue, action, "id", action.getId());
        putProperty(actionValue, action, "caption", action.getCaption());
        putProperty(actionValue, action, "description", action.getDescription());
        putProperty(actionValue, action, "openType", action.getOpenType());
        putProperty(actionValue, action, "icon", action.getIcon());
        putProperty(actionValue, action, "invoke", action.getInvoke());
        putProperty(actionValue, action, "type", action.getType());
        putProperty(actionValue, action, "shortcut", action.getShortcut());
        putProperty(actionValue, action, "enable", action.getEnable());
        putProperty(actionValue, action, "visible", action.getVisible());

        if (action.getAncestor() != null) {
            // Recursion follows the backend ancestor chain until it reaches an action without an
            // ancestor.
            actionValue.setAncestorModel(toActionValue(action.getAncestor()));
        }

        for (Map.Entry<String, String> stringStringEntry : action.getUnknownProperties().entrySet()) {
            putProperty(actionValue, action, stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        return actionValue;
    }

    private static void putProperty(ActionValue actionValue, Action action, String propertyName, Object propertyValue) {
        // Null fields get no entry at all. Any other value is stored through toString, so a
        // Boolean true becomes "true".
        if (propertyValue != null) {
            String value = propertyValue == null ? null : propertyValue.toString();
            PropertyValue property = new PropertyValue(value);
            // The inheritance state is looked up under the same property name. When none is
            // recorded, the PropertyValue keeps the state it was created with.
            InheritanceState state = action.getInheritanceMap().get(propertyName);
            if (state != null) {
                property.setState(state);
            }
            actionValue.getProperties().put(propertyName, property);
        }
    }

    /**
     * The module is used only to pass on to the recursive ancestor conversion.
     */
    public static Action toAction(ActionValue actionValue, Module module) {
        Action action = new Action(actionValue.getId());
        action.setInheritanceState(actionValue.getInheritanceState());

        action.setCaption((String) actionValue.getPropertyValue("caption"));
        action.setDescription((String) actionValue.getPropertyValue("description"));
        // EnumUtils.getEnum returns null for a null or unrecognised name, so an unknown openType
        // leaves the action without an open type.
        action.setOpenType(EnumUtils.getEnum(OpenType.class, (String) actionValue.getPropertyValue("openType")));
        action.setIcon((String) actionValue.getPropertyValue("icon"));
        action.setInvoke((String) actionValue.getPropertyValue("invoke"));
        action.setType((String) actionValue.getPropertyValue("type"));
        action.setShortcut((String) actionValue.getPropertyValue("shortcut"));
        String enable = (String) actionValue.getPropertyValue("enable");
        // A missing or empty value leaves enable untouched. Boolean.valueOf is true only for
        // "true" in any case, so "yes" becomes false.
        if (!Strings.isNullOrEmpty(enable)) {
            action.setEnable(Boolean.valueOf(enable));
        }
        String visible = (String) actionValue.getPropertyValue("visible");
        if (!Strings.isNullOrEmpty(visible)) {
            action.setVisible(Boolean.valueOf(visible));
        }

        if (actionValue.getAncestorModel() != null) {
            action.setAncestor(toAction((ActionValue) actionValue.getAncestorModel(), module));
        }

        // Every key, known or not, records its inheritance state. Keys outside the fixed list of
        // ten are also copied into the unknown properties, with their values cast to String.
        for (String key : actionValue.getProperties().keySet()) {
            PropertyValue actionPropertyValue = actionValue.getProperties().get(key);
            if (actionPropertyValue != null) {
                action.getInheritanceMap().put(key, actionPropertyValue.getState());
            }

            if (!Arrays.asList("id", "caption", "description", "openType", "icon", "invoke", "type", "shortcut", "enable",
                    "visible").contains(key)) {
                action.getUnknownProperties().put(key, (String)actionPropertyValue.getValue());
            }
        }
        return action;
    }

    public static void toActions(ActionsValue actionsValue, List<Action> actions, Module module) {
        // The list is cleared before the null check, so a null ActionsValue leaves the caller with
        // an empty list. Every child is expected to be an ActionValue.
        actions.clear();
        if (actionsValue == null) {
            return;
        }
        for (ValueModel valueModel : actionsValue.getChildren()) {
            actions.add(toAction((ActionValue) valueModel, module));
        }
    }
}
