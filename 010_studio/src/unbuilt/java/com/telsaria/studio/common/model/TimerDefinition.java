/*
 * Describes a timer by id, delay, handler name, and repeating and autostart flags. It also records
 * inheritance: an ancestor timer, an overall inheritance state and a map of states per property.
 * Properties the model does not recognise are kept as raw strings in unknownProperties.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class TimerDefinition implements InheritableElement {

    public static final String ID_KEY = "id";
    public static final String DELAY_KEY = "delay";
    public static final String ON_TIMER_KEY = "onTimer";
    public static final String REPEATING_KEY = "repeating";
    public static final String AUTOSTART_KEY = "autostart";

    private String id;
    private String onTimer;
    /**
     * The delay is kept as text; nothing in this class parses it.
     */
    private String delay;
    /**
     * These flags are boxed, so each can be null as well as true or false.
     */
    private Boolean repeating;
    private Boolean autostart;

    private TimerDefinition ancestor;

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap. The getter returns the live map, so callers edit it in place,
     * and setInheritanceMap replaces it with the caller's map without copying.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Handled the same way as inheritanceMap: the getter returns the live map, and
     * setUnknownProperties swaps in the caller's map without copying.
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
