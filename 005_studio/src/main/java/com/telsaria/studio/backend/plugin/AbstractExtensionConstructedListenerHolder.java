/*
 * Keeps no-argument callbacks grouped by extension point name and runs them on request, either for
 * one name or for every registered name. Listeners for one name run in the order they were added,
 * and a listener added twice runs twice.
 */
package com.telsaria.studio.backend.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractExtensionConstructedListenerHolder {
    /**
     * A name appears as a key only after at least one listener has been added for it.
     */
    protected Map<String, List<ExtensionConstructedListener>> allListeners = new HashMap<>();

    public void addListener(String extensionPointName, ExtensionConstructedListener listener) {
        List<ExtensionConstructedListener> listeners = allListeners.get(extensionPointName);
        // The first listener for a name gets a fresh list; for a known name the put below just
        // stores the same list again.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(listener);
        allListeners.put(extensionPointName, listeners);
    }

    public void fireExtensionConstructedListeners(String extensionPointName) {
        List<ExtensionConstructedListener> listeners = allListeners.get(extensionPointName);
        // A name with no registered listeners is a silent no-op.
        if (listeners == null) {
            return;
        }
        for (ExtensionConstructedListener listener : listeners) {
            listener.extensionConstructed();
        }
    }

    public void fireExtensionConstructedListeners() {
        // fire all
        for (List<ExtensionConstructedListener> listeners : allListeners.values()) {
            for (ExtensionConstructedListener listener : listeners) {
                listener.extensionConstructed();
            }
        }
    }
}
