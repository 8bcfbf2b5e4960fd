/*
 * Holds one timer's settings and keeps, beside them, a link to an ancestor timer and a map of
 * per-key inheritance states, which it exposes through the InheritableModel interface. The string
 * constants match the field names one for one, so code can refer to each setting by key. Every
 * field is a plain mutable reference without validation, and both maps are handed out live, so
 * callers edit this object's own state through them.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class Timer implements InheritableModel {

    public static final String ID = "id";
    public static final String DELAY = "delay";
    public static final String ON_TIMER = "onTimer";
    public static final String REPEATING = "repeating";
    public static final String AUTOSTART = "autostart";

    private String id;
    private String onTimer;
    private String delay;
    /**
     * Boolean wrappers rather than primitives, so null (never set) stays distinct from an explicit
     * false for both flags.
     */
    private Boolean repeating;
    private Boolean autostart;

    private Timer ancestor;

    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so getInheritanceMap returns non-null until setInheritanceMap
     * replaces it, and null is accepted there too.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Also created empty and returned as the live instance, so entries a caller adds through
     * getUnknownProperties are stored in this timer.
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

    /**
     * @return ancestor in inheritance hierarchy
     */
    public Timer getAncestor() {
        return ancestor;
    }

    /**
     * Sets ancestor in inheritance hierarchy
     */
    public void setAncestor(Timer ancestor) {
        this.ancestor = ancestor;
    }

    public Map<String, String> getUnknownProperties() {
        return unknownProperties;
    }

    public void setUnknownProperties(Map<String, String> unknownProperties) {
        this.unknownProperties = unknownProperties;
    }
}
