/*
 * Keeps listeners grouped by event name string, in registration order within each name.
 * notifyListeners runs the listeners of one name. notifyAllListeners runs every listener, and the
 * order across names follows HashMap iteration, so it is unspecified.
 */
package com.telsaria.studio.backend.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ListenerRegistry {

    protected Map<String, List<Listener>> listeners = new HashMap<>();

    /**
     * The same listener added twice is stored twice and runs twice per notification.
     */
    public void addListener(String event, Listener listener) {
        List<Listener> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(listener);

        listeners.put(event, list);
    }

    /**
     * An event name with no listeners does nothing.
     */
    public void notifyListeners(String eventName) {
        List<Listener> list = listeners.get(eventName);
        if (list != null) {
            for (Listener listener : list) {
                listener.handle();
            }
        }
    }

    public void notifyAllListeners() {
        for (List<Listener> list : listeners.values()) {
            for (Listener listener : list) {
                listener.handle();
            }
        }
    }
}
