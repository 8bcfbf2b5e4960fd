/*
 * Holds one timer's settings as mutable fields: its id, the delay and onTimer strings, nullable
 * repeating and autostart flags, an ancestor definition, and inheritance state data. The string
 * constants give the attribute name of each setting. A separate string map holds any other
 * name-value pairs.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class TimerDefinition implements InheritanceAware {
    /**
     * These are the attribute names for the five named settings, and each matches the name of its
     * field.
     */
    public static final String ID_ATTR = "id";
    public static final String DELAY_ATTR = "delay";
    public static final String ON_TIMER_ATTR = "onTimer";
    public static final String REPEATING_ATTR = "repeating";
    public static final String AUTOSTART_ATTR = "autostart";

    private String id;
    private String onTimer;
    private String delay;
    /**
     * These flags are Boolean rather than boolean, so an unset value (null) stays distinct from an
     * explicit false.
     */
    private Boolean repeating;
    private Boolean autostart;
    /**
     * Points to another TimerDefinition, but this class never walks the ancestor chain itself.
     */
    private TimerDefinition ancestor;
    private InheritanceState inheritanceState;
    /**
     * Starts empty, so getInheritanceMap returns a usable map until setInheritanceMap replaces it,
     * possibly with null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    /**
     * Starts empty in the same way, and setUnknownProperties replaces the map rather than merging
     * into it.
     */
    private Map<String, String> unknownProperties = new HashMap<>();

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOnTimer() {
        return onTimer;
    }

    public void setOnTimer(String onTimer) {
        this.onTimer = onTimer;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public Boolean getRepeating() {
        return repeating;
    }

    public void setRepeating(Boolean repeating) {
        this.repeating = repeating;
    }

    public Boolean getAutostart() {
        return autostart;
    }

    public void setAutostart(Boolean autostart) {
        this.autostart = autostart;
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public TimerDefinition getAncestor() {
        return ancestor;
    }

    public void setAncestor(TimerDefinition ancestor) {
        this.ancestor = ancestor;
    }

    public Map<String, String> getUnknownProperties() {
        return unknownProperties;
    }

    public void setUnknownProperties(Map<String, String> unknownProperties) {
        this.unknownProperties = unknownProperties;
    }
}
