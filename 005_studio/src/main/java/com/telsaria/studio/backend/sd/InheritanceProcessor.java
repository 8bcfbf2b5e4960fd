package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Timer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Screen inheritance in the model: marks what the screen, its datasources and its timers take
 * unchanged from the ancestor screen (PARENT), change (MODIFIED) or add (NEW). The merged
 * descriptor itself is built by XmlInheritanceProcessor.
 */
public class InheritanceProcessor {

    /**
     * Fills the screen's inheritance map: a property equal to the ancestor's, or not set, is PARENT,
     * any other MODIFIED. Without an ancestor screen the map is left empty. With processNested the
     * datasources and timers are linked to the ancestor's ones of the same id and marked too.
     */
    public void processScreenInheritance(Screen screen, boolean processNested) {
        Map<String, InheritanceState> map = screen.getInheritanceMap();
        map.clear();
        Screen ancestor = screen.getAncestorScreen();
        if (ancestor != null) {
            for (Map.Entry<String, Object[]> e : screenProperties(screen, ancestor).entrySet()) {
                Object own = e.getValue()[0];
                Object inherited = e.getValue()[1];
                map.put(e.getKey(), own == null || Objects.equals(own, inherited)
                        ? InheritanceState.PARENT : InheritanceState.MODIFIED);
            }
        }
        if (processNested) {
            List<Datasource> ancestorDatasources = ancestor != null ? ancestor.getAllDatasources() : new ArrayList<>();
            for (Datasource ds : screen.getAllDatasources()) {
                ds.setAncestor(findDatasource(ancestorDatasources, ds.getId()));
            }
            processDsInheritance(screen.getDatasources());

            List<Timer> ancestorTimers = ancestor != null ? ancestor.getTimers() : new ArrayList<>();
            for (Timer timer : screen.getTimers()) {
                timer.setAncestor(findTimer(ancestorTimers, timer.getId()));
                processTimerInheritance(timer);
            }
        }
    }

    private Map<String, Object[]> screenProperties(Screen screen, Screen ancestor) {
        Map<String, Object[]> properties = new LinkedHashMap<>();
        properties.put("id", new Object[]{screen.getId(), ancestor.getId()});
        properties.put("controllerName", new Object[]{screen.getControllerName(), ancestor.getControllerName()});
        properties.put("messagesPack", new Object[]{screen.getMessagesPack(), ancestor.getMessagesPack()});
        properties.put("caption", new Object[]{screen.getCaption(), ancestor.getCaption()});
        properties.put("focusComponent", new Object[]{screen.getFocusComponent(), ancestor.getFocusComponent()});
        properties.put("datasource", new Object[]{screen.getDatasource(), ancestor.getDatasource()});
        properties.put("lookupComponent", new Object[]{screen.getLookupComponent(), ancestor.getLookupComponent()});
        properties.put(Screen.AGENT, new Object[]{screen.getAgent(), ancestor.getAgent()});
        properties.put("icon", new Object[]{screen.getIcon(), ancestor.getIcon()});
        return properties;
    }

    /**
     * Marks each datasource and, recursively, its nested ones: NEW without an ancestor datasource,
     * PARENT when its tag, entity class, view, query and property equal the ancestor's, else
     * MODIFIED.
     */
    public void processDsInheritance(List<Datasource> datasources) {
        for (Datasource ds : datasources) {
            Datasource ancestor = ds.getAncestor();
            InheritanceState state;
            if (ancestor == null) {
                state = InheritanceState.NEW;
            } else if (Objects.equals(ds.getTagName(), ancestor.getTagName())
                    && Objects.equals(ds.getEntityClassName(), ancestor.getEntityClassName())
                    && Objects.equals(ds.getViewName(), ancestor.getViewName())
                    && Objects.equals(ds.getQuery(), ancestor.getQuery())
                    && Objects.equals(ds.getProperty(), ancestor.getProperty())) {
                state = InheritanceState.PARENT;
            } else {
                state = InheritanceState.MODIFIED;
            }
            ds.setInheritanceState(state);
            processDsInheritance(ds.getChildren());
        }
    }

    private void processTimerInheritance(Timer timer) {
        Timer ancestor = timer.getAncestor();
        timer.getInheritanceMap().clear();
        if (ancestor == null) {
            timer.setInheritanceState(InheritanceState.NEW);
            return;
        }
        Map<String, Object[]> properties = new LinkedHashMap<>();
        properties.put(Timer.DELAY, new Object[]{timer.getDelay(), ancestor.getDelay()});
        properties.put(Timer.ON_TIMER, new Object[]{timer.getOnTimer(), ancestor.getOnTimer()});
        properties.put(Timer.REPEATING, new Object[]{timer.getRepeating(), ancestor.getRepeating()});
        properties.put(Timer.AUTOSTART, new Object[]{timer.getAutostart(), ancestor.getAutostart()});
        boolean modified = false;
        for (Map.Entry<String, Object[]> e : properties.entrySet()) {
            boolean same = e.getValue()[0] == null || Objects.equals(e.getValue()[0], e.getValue()[1]);
            timer.getInheritanceMap().put(e.getKey(), same ? InheritanceState.PARENT : InheritanceState.MODIFIED);
            modified |= !same;
        }
        timer.setInheritanceState(modified ? InheritanceState.MODIFIED : InheritanceState.PARENT);
    }

    @Nullable
    private Datasource findDatasource(List<Datasource> datasources, String id) {
        for (Datasource ds : datasources) {
            if (Objects.equals(ds.getId(), id)) {
                return ds;
            }
        }
        return null;
    }

    @Nullable
    private Timer findTimer(List<Timer> timers, String id) {
        for (Timer timer : timers) {
            if (Objects.equals(timer.getId(), id)) {
                return timer;
            }
        }
        return null;
    }

    /**
     * An extending screen inherits the dialog options it does not set itself: a width or height
     * left unset (null) takes the ancestor screen's value.
     */
    public void inheritOptions(DialogOptions options, DialogOptions ancestorOptions) {
        if (options.getWidth() == null) {
            options.setWidth(ancestorOptions.getWidth());
        }
        if (options.getHeight() == null) {
            options.setHeight(ancestorOptions.getHeight());
        }
    }
}
