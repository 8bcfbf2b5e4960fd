/*
 * Converts between screen Timer models and the TimerValue and TimersValue trees used by the
 * property editor. Each timer becomes a TimerValue of string PropertyValues, each tagged with that
 * property's inheritance state, and its ancestor is converted recursively into the ancestor model;
 * toTimer reverses this. toTimersValue also builds a list of the children's ancestors, and
 * toTimers overwrites the caller's list with the converted timers.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Timer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimerValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimersValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TimersConverter {
    public static TimersValue toTimersValue(List<Timer> timers) {
        // An empty list gives null rather than an empty TimersValue, so callers must expect null.
        if (timers.size() == 0) {
            return null;
        }
        TimersValue value = new TimersValue();
        for (Timer timer : timers) {
            value.getChildren().add(toTimerValue(timer));
        }
        // Only children that have an ancestor contribute, so positions need not line up: with
        // three timers where only the second has an ancestor, the ancestor list has one entry.
        TimersValue ancestorValue = new TimersValue();
        for (ValueModel child : value.getChildren()) {
            if (child.getAncestorModel() != null) {
                ancestorValue.getChildren().add(child.getAncestorModel());
            }
        }
        value.setAncestorModel(ancestorValue);
        return value;
    }

    public static TimerValue toTimerValue(Timer timer) {
        TimerValue timerValue = new TimerValue();
        timerValue.setInheritanceState(timer.getInheritanceState());
        putProperty(timerValue, timer, "id", timer.getId());
        putProperty(timerValue, timer, "delay", timer.getDelay());
        putProperty(timerValue, timer, "onTimer", timer.getOnTimer());
        putProperty(timerValue, timer, "repeating", timer.getRepeating());
        putProperty(timerValue, timer, "autostart", timer.getAutostart());

        // The recursion follows the ancestor chain until it reaches a timer with no ancestor.
        if (timer.getAncestor() != null) {
            timerValue.setAncestorModel(toTimerValue(timer.getAncestor()));
        }
        // Unknown properties are added after the known ones, so an unknown key such as "delay"
        // would replace the known entry.
        for (Map.Entry<String, String> entry : timer.getUnknownProperties().entrySet()) {
            putProperty(timerValue, timer, entry.getKey(), entry.getValue());
        }
        return timerValue;
    }

    private static void putProperty(TimerValue timerValue, Timer timer, String propertyName, Object value) {
        // Null values are skipped, so an unset property is absent from the map rather than stored
        // as null.
        if (value != null) {
            String stringValue = value.toString();
            PropertyValue propertyValue = new PropertyValue(stringValue);
            InheritanceState state = timer.getInheritanceMap().get(propertyName);
            // Without an entry in the inheritance map, the PropertyValue keeps whatever state it
            // was created with.
            if (state != null) {
                propertyValue.setState(state);
            }
            timerValue.getProperties().put(propertyName, propertyValue);
        }
    }

    public static Timer toTimer(TimerValue timerValue) {
        Timer timer = new Timer();
        timer.setId(timerValue.getId());
        timer.setInheritanceState(timerValue.getInheritanceState());
        // The casts rely on putProperty having stored each value as a string via toString.
        timer.setDelay((String) timerValue.getPropertyValue("delay"));
        timer.setOnTimer((String) timerValue.getPropertyValue("onTimer"));
        // Boolean.valueOf(String) is true only for "true" in any case and false for null, so a
        // missing flag becomes FALSE, not null.
        timer.setRepeating(Boolean.valueOf((String) timerValue.getPropertyValue("repeating")));
        timer.setAutostart(Boolean.valueOf((String) timerValue.getPropertyValue("autostart")));
        if (timerValue.getAncestorModel() != null) {
            timer.setAncestor(toTimer((TimerValue) timerValue.getAncestorModel()));
        }

        for (String property : timerValue.getProperties().keySet()) {
            PropertyValue propValue = timerValue.getProperties().get(property);
            if (propValue != null) {
                // The inheritance state is copied for every property, known or unknown.
                timer.getInheritanceMap().put(property, propValue.getState());
            }
            // This list must match the names used in toTimerValue, or known properties would also
            // be copied into the unknown map.
            if (!Arrays.asList("id", "delay", "onTimer", "repeating", "autostart").contains(property)) {
                timer.getUnknownProperties().put(property, (String) propValue.getValue());
            }
        }
        return timer;
    }

    public static void toTimers(TimersValue value, List<Timer> timers) {
        // The list is cleared first, so its old contents are replaced, not added to.
        timers.clear();
        for (ValueModel timerModel : value.getChildren()) {
            timers.add(toTimer((TimerValue) timerModel));
        }
    }
}
