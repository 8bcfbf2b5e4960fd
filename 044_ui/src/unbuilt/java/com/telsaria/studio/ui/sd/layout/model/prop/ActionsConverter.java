/*
 * Converts between the screen model's Action list and the ActionsValue tree that the property
 * editor works with. Each Action becomes an ActionValue whose properties are strings tagged with
 * their per-property inheritance state. An Action's ancestor is converted recursively into the
 * value's ancestor model. toAction and toActions go the other way: they rebuild Action objects
 * from the edited values and move any property outside the ten known names into the
 * unknown-properties map.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Action;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.OpenType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.module.Module;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActionsConverter {

    public static ActionsValue toActionsValue(List<Action> list) {
        // An empty list yields null rather than an empty ActionsValue.
        if (list.size() == 0) return null;

        ActionsValue actionsValue = new ActionsValue();

        for (Action action : list) {
            actionsValue.getChildren().add(toActionValue(action));
        }

        // The ancestor root holds only the ancestors that exist, so its children need not line up
        // by position with the action children; it is set even when it ends up empty.
        ActionsValue ancestorRoot = new ActionsValue();
        for(ValueModel model : actionsValue.getChildren()) {
            if (model.getAncestorModel() != null)
                ancestorRoot.getChildren().add(model.getAncestorModel());
        }
        actionsValue.setAncestorModel(ancestorRoot);
        return actionsValue;
    }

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
            actionValue.setAncestorModel(toActionValue(action.getAncestor()));
        }

        // Unknown properties are put after the known ones, so an unknown key that repeats a known
        // name replaces the known value.
        for(Map.Entry<String, String> e : action.getUnknownProperties().entrySet()) {
            putProperty(actionValue, action, e.getKey(), e.getValue());
        }

        return actionValue;
    }

    private static void putProperty(ActionValue actionValue, Action action, String propertyName, Object propertyObject) {
        // Null values are skipped, so an absent property has no entry at all; a present one is
        // stored through toString, so a Boolean enable of true is kept as the text "true".
        if (propertyObject != null) {
            String value = propertyObject == null ? null : propertyObject.toString();
            PropertyValue propValue = new PropertyValue(value);
            InheritanceState inh = action.getInheritanceMap().get(propertyName);
            if (inh != null) {
                propValue.setState(inh);
            }
            actionValue.getProperties().put(propertyName, propValue);
        }
    }

    public static Action toAction(ActionValue value, Module module) {
        Action action = new Action(value.getId());
        action.setInheritanceState(value.getInheritanceState());

        action.setCaption((String) value.getPropertyValue("caption"));
        action.setDescription((String) value.getPropertyValue("description"));
        // OpenType.fromId receives the raw string, which is null when the property was never set.
        action.setOpenType(OpenType.fromId((String) value.getPropertyValue("openType")));
        action.setIcon((String) value.getPropertyValue("icon"));
        action.setInvoke((String) value.getPropertyValue("invoke"));
        action.setType((String) value.getPropertyValue("type"));
        action.setShortcut((String) value.getPropertyValue("shortcut"));
        String aaa = (String) value.getPropertyValue("enable");
        // enable and visible are set only for non-empty text; Boolean.valueOf gives true only for
        // "true" in any letter case, so "yes" becomes false.
        if (!Strings.isNullOrEmpty(aaa))
            action.setEnable(Boolean.valueOf(aaa));

        aaa = (String) value.getPropertyValue("visible");
        if (!Strings.isNullOrEmpty(aaa))
            action.setVisible(Boolean.valueOf(aaa));

        if (value.getAncestorModel() != null) {
            action.setAncestor(toAction((ActionValue) value.getAncestorModel(), module));
        }

        // Every property, known or not, copies its inheritance state back into the action's
        // inheritance map.
        for (String name : value.getProperties().keySet()) {
            PropertyValue propertyValue = value.getProperties().get(name);

            if (propertyValue != null) {
                action.getInheritanceMap().put(name, propertyValue.getState());
            }

            if (!Arrays.asList("id", "caption", "description", "openType", "icon", "invoke",
                    "type", "shortcut", "enable", "visible").contains(name)) {
                action.getUnknownProperties().put(name, (String) propertyValue.getValue());
            }
        }

        return action;
    }

    public static void toActions(ActionsValue from, List<Action> toList, Module module) {
        // The target list is emptied first, so its previous actions are replaced, not merged; each
        // child must be an ActionValue or the cast fails.
        toList.clear();

        for (ValueModel model : from.getChildren()) {
            ActionValue actionValue = (ActionValue) model;
            toList.add(toAction(actionValue, module));
        }
    }
}
