/*
 * A mutable bean describing a timer: its id, handler name, delay text and optional repeating and
 * autostart flags. It also keeps inheritance data: an ancestor TimerDescriptor, its own
 * InheritanceState, and a map from names to InheritanceState that it exposes through
 * InheritanceMapHolder. A map of unknown properties holds string pairs beside the known fields.
 * The public constants are the names of the five timer fields.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class TimerDescriptor implements InheritanceMapHolder {

    public static final String ID = "id";
    public static final String DELAY = "delay";
    public static final String ON_TIMER = "onTimer";
    public static final String REPEATING = "repeating";
    public static final String AUTOSTART = "autostart";

    private String id;
    private String onTimer;
    /**
     * Kept as text and never parsed here, so no range or number format is checked.
     */
    private String delay;
    /**
     * Boolean wrappers allow a third state: null means the flag was never given, which is
     * different from an explicit false.
     */
    private Boolean repeating;
    private Boolean autostart;

    /**
     * A reference to another descriptor. Nothing in this class reads it or follows it.
     */
    private TimerDescriptor ancestor;
    private InheritanceState inheritanceState;
    /**
     * Both maps start empty and mutable. Their setters replace them with whatever map the caller
     * passes, and the getters return that same object.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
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

    public TimerDescriptor getAncestor() {
        return ancestor;
    }

    public void setAncestor(TimerDescriptor ancestor) {
        this.ancestor = ancestor;
    }

    public Map<String, String> getUnknownProperties() {
        return unknownProperties;
    }

    public void setUnknownProperties(Map<String, String> unknownProperties) {
        this.unknownProperties = unknownProperties;
    }
}
