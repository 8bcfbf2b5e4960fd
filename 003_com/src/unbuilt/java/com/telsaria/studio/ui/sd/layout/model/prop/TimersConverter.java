/*
 * Translates timers between the Timer2 model and the TimersValue and TimerValue property models.
 * Each timer's five known fields and its unknown properties become string PropertyValues that
 * carry the timer's per-property inheritance state, and ancestors are converted recursively. The
 * reverse direction rebuilds Timer2 objects from those property maps.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Timer2;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimerValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimersValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TimersConverter {

    public static TimersValue toTimersValue(List<Timer2> timers) {
        // An empty list gives null, not an empty TimersValue.
        if (timers.size() == 0) {
            return null;
        } else {
            TimersValue timersValue = new TimersValue();

            for (Timer2 timer : timers) {
                timersValue.getChildren().add(toTimerValue(timer));
            }

            // Collects the ancestor of each converted timer into a parallel TimersValue, skipping
            // timers without one; it is attached even when it ends up empty.
            TimersValue ancestor = new TimersValue();

            for (ValueModel value : timersValue.getChildren()) {
                if (value.getAncestorModel() != null)
                    ancestor.getChildren().add(value.getAncestorModel());
            }
            timersValue.setAncestorModel(ancestor);
            return timersValue;
        }
    }

    public static TimerValue toTimerValue(Timer2 timer) {
        TimerValue timerValue = new TimerValue();
        timerValue.setInheritanceState(timer.getInheritanceState());

        putProperty(timerValue, timer, "id", timer.getId());
        putProperty(timerValue, timer, "delay", timer.getDelay());
        putProperty(timerValue, timer, "onTimer", timer.getOnTimer());
        putProperty(timerValue, timer, "repeating", timer.getRepeating());
        putProperty(timerValue, timer, "autostart", timer.getAutostart());

        if (timer.getAncestor() != null) {
            timerValue.setAncestorModel(toTimerValue(timer.getAncestor()));
        }

        // Unknown properties are put after the known ones, so an entry that shares a known name,
        // for example "delay", replaces it.
        for (Map.Entry<String, String> entry : timer.getUnknownProperties().entrySet()) {
            putProperty(timerValue, timer, entry.getKey(), entry.getValue());
        }


        return timerValue;
    }

    private static void putProperty(TimerValue timerValue, Timer2 timer, String propertyName, Object value) {
        // Null fields are left out of the map entirely.
        if (value == null) {
            return;
        }

        // Every value is kept as text; for example Boolean.TRUE becomes "true".
        String strValue = value.toString();
        PropertyValue propertyValue = new PropertyValue(strValue);

        InheritanceState inheritanceState = timer.getInheritanceMap().get(propertyName);
        if (inheritanceState != null) {
            propertyValue.setState(inheritanceState);
        }
        timerValue.getProperties().put(propertyName, propertyValue);
    }

    public static Timer2 toTimer(TimerValue timerValue) {
        Timer2 timer = new Timer2();

        timer.setId(timerValue.getId());
        timer.setInheritanceState(timerValue.getInheritanceState());

        timer.setDelay((String) timerValue.getPropertyValue("delay"));
        timer.setOnTimer((String) timerValue.getPropertyValue("onTimer"));
        // Boolean.valueOf gives true only for "true" in any case, so a missing repeating or
        // autostart property becomes false.
        timer.setRepeating(Boolean.valueOf((String)timerValue.getPropertyValue("repeating")));
        timer.setAutostart(Boolean.valueOf((String)timerValue.getPropertyValue("autostart")));

        if (timerValue.getAncestorModel() != null) {
            timer.setAncestor(toTimer((TimerValue) timerValue.getAncestorModel()));
        }

        // Each property's inheritance state is copied back, known names included, but only names
        // outside the five known ones are returned to the unknown properties.
        for (String propName : timerValue.getProperties().keySet()) {
            PropertyValue propertyValue = (PropertyValue) timerValue.getProperties().get(propName);
            if (propertyValue != null) {
                timer.getInheritanceMap().put(propName, propertyValue.getState());
            }
            if (!Arrays.asList("id", "delay", "onTimer", "repeating", "autostart").contains(propName)) {
                timer.getUnknownProperties().put(propName, (String)propertyValue.getValue());
            }
        }

        return timer;
    }

    public static void toTimers(TimersValue valueModel, List<Timer2> targetList) {
        // The target list is emptied first, so its contents are replaced in child order rather
        // than extended.
        targetList.clear();
        for (ValueModel valueModelItem : valueModel.getChildren()) {
            targetList.add(toTimer((TimerValue) valueModelItem));
        }
    }
}
