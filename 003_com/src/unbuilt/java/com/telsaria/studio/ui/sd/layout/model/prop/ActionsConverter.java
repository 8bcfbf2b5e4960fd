/*
 * Converts between ActionDescriptor and the ActionValue and ActionsValue property models in both
 * directions. Each property's inheritance state, the ancestor chain and any unknown properties are
 * carried across the conversion.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.ActionDescriptor;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActionsConverter {

    public static ActionsValue toActionsValue(List<ActionDescriptor> actions) {
        // An empty list gives null rather than an empty ActionsValue.
        if (actions.size() == 0) {
            return null;
        }
        ActionsValue actionsValue = new ActionsValue();
        for (ActionDescriptor action : actions) {
            actionsValue.getChildren().add(toActionValue(action));
        }
        // Gathers the ancestor of each child that has one into a parallel ActionsValue, so
        // children without an ancestor leave no gap entry.
        ActionsValue ancestor = new ActionsValue();
        for (ValueModel vm : actionsValue.getChildren()) {
            if (vm.getAncestorModel() != null) {
                ancestor.getChildren().add(vm.getAncestorModel());
            }
        }
        actionsValue.setAncestorModel(ancestor);

        return actionsValue;
    }

    public static ActionValue toActionValue(ActionDescriptor action) {
        ActionValue actionValue = new ActionValue();
        actionValue.setInheritanceState(action.getInheritanceState());

        // Null values are skipped, so a descriptor without a caption gets no "caption" entry.
        putProperty(actionValue, action, "id", action.getId());
        putProperty(actionValue, action, "caption", action.getCaption());
        putProperty(actionValue, action, "description", action.getDescription());
        putProperty(actionValue, action, "openType", action.getOpenType());
        putProperty(actionValue, action, "icon", action.getIcon());
        putProperty(actionValue, action, "invoke", action.getInvoke());
        putProperty(actionValue, action, "shortcut", action.getShortcut());
        putProperty(actionValue, action, "enable", action.getEnable());
        putProperty(actionValue, action, "visible", action.getVisible());

        if (action.getAncestor() != null) {
            // Recurses up the descriptor's ancestor chain, building one ActionValue per level.
            actionValue.setAncestorModel(toActionValue(action.getAncestor()));
        }

        // Unknown properties are added after the known ones, so an unknown key with the same name
        // as a known one overwrites it.
        for (Map.Entry<String, String> entry : action.getUnknownProperties().entrySet()) {
            putProperty(actionValue, action, entry.getKey(), entry.getValue());
        }

        return actionValue;
    }

    private static void putProperty(ActionValue actionValue, ActionDescriptor action, String propertyName, Object value) {
        if (value != null) {
            String stringvalue = value == null ? null : value.toString();
            PropertyValue propertyValue = new PropertyValue(stringvalue);
            // The state is set only when the inheritance map has an entry for this name; otherwise
            // PropertyValue keeps its own initial state.
            InheritanceState inheritanceState = action.getInheritanceMap().get(propertyName);
            if (inheritanceState != null)
                propertyValue.setState(inheritanceState);
            actionValue.getProperties().put(propertyName, propertyValue);
        }
    }

    public static ActionDescriptor toAction(ActionValue actionValue) {

        ActionDescriptor action = new ActionDescriptor(actionValue.getId());
        action.setInheritanceState(actionValue.getInheritanceState());
        action.setCaption((String) actionValue.getPropertyValue("caption"));
        action.setDescription((String) actionValue.getPropertyValue("description"));
        // The stored string is turned back into an OpenType through fromId.
        action.setOpenType(Screen.OpenType.fromId((String) actionValue.getPropertyValue("openType")));
        action.setIcon((String) actionValue.getPropertyValue("icon"));
        action.setInvoke((String) actionValue.getPropertyValue("invoke"));
        action.setShortcut((String) actionValue.getPropertyValue("shortcut"));

        String vl = (String) actionValue.getPropertyValue("enable");
        // Null or empty leaves the flag unset. Any other text goes through Boolean.valueOf, so
        // only "true" in any letter case gives true.
        if (!Strings.isNullOrEmpty((vl))) {
            action.setEnable(Boolean.valueOf(vl));
        }

        vl = (String) actionValue.getPropertyValue("visible");
        if (!Strings.isNullOrEmpty((vl))) {
            action.setVisible(Boolean.valueOf(vl));
        }

        if (actionValue.getAncestorModel() != null) {
            // The ancestor model is cast to ActionValue, mirroring how toActionValue built it.
            action.setAncestor(toAction((ActionValue) actionValue.getAncestorModel()));
        }

        // Records the state of every stored property, known or unknown, and copies the
        // non-standard ones to unknownProperties as strings.
        for (String id : actionValue.getProperties().keySet()) {
            PropertyValue propertyValue = actionValue.getProperties().get(id);
            if (propertyValue != null) {
                action.getInheritanceMap().put(id, propertyValue.getState());
            }

            if (!Arrays.<String>asList("id", "caption", "description", "openType",
                    "icon", "invoke", "shortcut", "enable", "visible").contains(id)) {
                action.getUnknownProperties().put(id, (String) propertyValue.getValue());
            }
        }

        return action;
    }


    /**
     * The target list is cleared first, so the caller's contents are replaced, and every child
     * must be an ActionValue.
     */
    public static void toActions(ActionsValue actionsValue, List<ActionDescriptor> actions) {
        actions.clear();
        for (ValueModel vm : actionsValue.getChildren()) {
            actions.add(toAction((ActionValue) vm));
        }
    }
}
