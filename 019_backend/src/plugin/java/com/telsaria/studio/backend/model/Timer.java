/*
 * Screen timer model whose id, delay, handler name and repeat and autostart flags are read and
 * written directly on a TimerItem DOM element, with no local copy. Inheritance state, the ancestor
 * timer and any unrecognized attributes are kept in plain fields on this object.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.screen.dommodel.TimerItem;
import com.intellij.util.xml.DomManager;

import java.util.HashMap;
import java.util.Map;

public class Timer implements InheritableModel {

    public static final String ID = "id";
    public static final String DELAY = "delay";
    public static final String ON_TIMER = "onTimer";
    public static final String REPEATING = "repeating";
    public static final String AUTOSTART = "autostart";

    private Timer ancestor;
    private InheritanceState inheritanceState;
    /**
     * Both maps start empty, and their setters replace them without copying.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private Map<String, String> unknownProperties = new HashMap<>();
    private TimerItem timerItem;

    /**
     * Obtains the project from the module and asks the IntelliJ DomManager for a mock TimerItem,
     * so the accessors work on a timer that is not yet in an XML file.
     */
    public Timer(com.intellij.openapi.module.Module module) {
        this.timerItem = DomManager.getDomManager(module.getComponent(com.intellij.openapi.project.Project.class))
                .createMockElement(TimerItem.class, module, false);
    }

    public Timer(TimerItem timerItem) {
        this.timerItem = timerItem;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * Delegates to the DOM attribute value, so the result reflects the current XML state, or null
     * when the attribute is absent.
     */
    public String getId() {
        return timerItem.getId().getValue();
    }

    public void setId(String id) {
        timerItem.getId().setValue(id);
    }

    public String getOnTimer() {
        return timerItem.getOnTimer().getValue();
    }

    public void setOnTimer(String onTimer) {
        timerItem.getOnTimer().setValue(onTimer);
    }

    public String getDelay() {
        return timerItem.getDelay().getValue();
    }

    public void setDelay(String delay) {
        timerItem.getDelay().setValue(delay);
    }

    /**
     * Returns a boxed Boolean, which is null when the attribute is not set, so callers must not
     * unbox it directly.
     */
    public Boolean getRepeating() {
        return timerItem.getRepeating().getValue();
    }

    public void setRepeating(Boolean repeating) {
        timerItem.getRepeating().setValue(repeating);
    }

    public Boolean getAutostart() {
        return timerItem.getAutostart().getValue();
    }

    public void setAutostart(Boolean autostart) {
        timerItem.getAutostart().setValue(autostart);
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

    public Timer getAncestor() {
        return ancestor;
    }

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
