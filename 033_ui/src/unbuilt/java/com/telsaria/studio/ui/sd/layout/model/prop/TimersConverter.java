/*
 * Converts between TimerDefinition model objects and the TimerValue/TimersValue tree that the
 * property editor works on, in both directions. Going forward, each definition's fixed fields and
 * unknown properties become string PropertyValues, each tagged with its inheritance state, and an
 * ancestor definition is converted recursively into an ancestor model. Going back, toTimer reads
 * those strings, parses the two flags as booleans, rebuilds the ancestor chain and copies the
 * states into the inheritance map. toTimers replaces a destination list's contents with the
 * converted children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.TimerDefinition;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimerValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimersValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TimersConverter {

    public static TimersValue toTimersValue(List<TimerDefinition> timerDefinitions) {
        // An empty list yields null rather than an empty TimersValue, and a null list throws a
        // NullPointerException here.
        if (timerDefinitions.size() == 0) return null;
        TimersValue timersValue = new TimersValue();
        for (TimerDefinition timerDefinition : timerDefinitions) {
            TimerValue timerValue = toTimerValue(timerDefinition);
            timersValue.getChildren().add(timerValue);
        }
        // The collection-level ancestor holds only those children's ancestors that exist, so it
        // can be shorter than the children list. For example, three timers of which only one has
        // an ancestor give an ancestor model with one entry. It is set even when it ends up empty.
        TimersValue ancestorModel = new TimersValue();
        for (ValueModel child : timersValue.getChildren()) {
            if (child.getAncestorModel() != null) {
                ancestorModel.getChildren().add(child.getAncestorModel());
            }
        }
        timersValue.setAncestorModel(ancestorModel);
        return timersValue;
    }

    public static TimerValue toTimerValue(TimerDefinition timerDefinition) {
        TimerValue value = new TimerValue();
        value.setInheritanceState(timerDefinition.getInheritanceState());

        putProperty(value, timerDefinition, "id", timerDefinition.getId());
        putProperty(value, timerDefinition, "delay", timerDefinition.getDelay());
        putProperty(value, timerDefinition, "onTimer", timerDefinition.getOnTimer());
        putProperty(value, timerDefinition, "repeating", timerDefinition.getRepeating());
        putProperty(value, timerDefinition, "autostart", timerDefinition.getAutostart());

        if (timerDefinition.getAncestor() != null) {
            TimerValue ancestor = toTimerValue(timerDefinition.getAncestor());
            value.setAncestorModel(ancestor);
        }

        // Unknown properties are added after the fixed ones, so an unknown key equal to a fixed
        // name such as "delay" replaces that entry.
        for (Map.Entry<String, String> entry : timerDefinition.getUnknownProperties().entrySet()) {
            putProperty(value, timerDefinition, entry.getKey(), entry.getValue());
        }
        return value;
    }

    private static void putProperty(TimerValue value, TimerDefinition timerDefinition, String name, Object propertyValue) {
        // A null value adds no entry at all, so the property is absent rather than stored as null.
        if (propertyValue != null) {
            String stringValue = propertyValue.toString();
            PropertyValue property = new PropertyValue(stringValue);
            // A name with no inheritance-map entry keeps the state the PropertyValue was created
            // with.
            InheritanceState state = (InheritanceState) timerDefinition.getInheritanceMap().get(name);
            if (state != null) {
                property.setState(state);
            }
            value.getProperties().put(name, property);
        }
    }

    public static TimerDefinition toTimer(TimerValue value) {
        TimerDefinition timerDefinition = new TimerDefinition();
        timerDefinition.setId(value.getId());
        timerDefinition.setInheritanceState(value.getInheritanceState());
        timerDefinition.setDelay((String) value.getPropertyValue("delay"));
        timerDefinition.setOnTimer((String) value.getPropertyValue("onTimer"));
        // Boolean.valueOf gives true only for "true" in any letter case; a missing value or any
        // other text gives false.
        timerDefinition.setRepeating(Boolean.valueOf((String) value.getPropertyValue("repeating")));
        timerDefinition.setAutostart(Boolean.valueOf((String) value.getPropertyValue("autostart")));

        if (value.getAncestorModel() != null) {
            TimerDefinition ancestor = toTimer((TimerValue) value.getAncestorModel());
            timerDefinition.setAncestor(ancestor);
        }

        for (String propertyName : value.getProperties().keySet()) {
            PropertyValue propertyValue = (PropertyValue) value.getProperties().get(propertyName);
            if (propertyValue != null) {
                timerDefinition.getInheritanceMap().put(propertyName, propertyValue.getState());
            }
            // Names other than the five fixed ones go back into the unknown properties, so extra
            // attributes read in by toTimerValue are written back out.
            if (!Arrays.asList(new String[]{"id", "delay", "onTimer", "repeating", "autostart"}).contains(propertyName)) {
                timerDefinition.getUnknownProperties().put(propertyName, (String) propertyValue.getValue());
            }
        }

        return timerDefinition;
    }

    public static void toTimers(TimersValue value, List<TimerDefinition> destination) {
        // The destination is cleared first, so it ends up holding one definition per child, in
        // child order, and nothing from before.
        destination.clear();
        for (ValueModel child : value.getChildren()) {
            destination.add(toTimer((TimerValue) child));
        }
    }
}
