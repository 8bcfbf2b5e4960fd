/*
 * Keeps an ordered list of listeners for each extension class name and calls extensionConstructed
 * on them, either for one class name or for every name registered. Each registry instance has its
 * own map, and the scoped subclasses add no behaviour of their own.
 */
package com.telsaria.studio.backend.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ListenerRegistry {

    protected Map<String, List<ExtensionConstructedListener>> listeners = new HashMap<>();

    /**
     * The list for a name is created when its first listener arrives. Adding the same listener
     * twice makes it fire twice.
     */
    public void addListener(String extensionClass, ExtensionConstructedListener listener) {
        List<ExtensionConstructedListener> listenerList = listeners.get(extensionClass);
        if (listenerList == null)
            listenerList = new ArrayList<>();
        listenerList.add(listener);
        listeners.put(extensionClass, listenerList);
    }

    public void notifyConstructed(String extensionClass) {
        List<ExtensionConstructedListener> listenerList = listeners.get(extensionClass);
        if (listenerList == null)
            return;
        for (ExtensionConstructedListener listener : listenerList) {
            listener.extensionConstructed();
        }
    }

    /**
     * Class names are visited in HashMap order, which is unspecified. Within one name, listeners
     * fire in the order they were added.
     */
    public void notifyAllConstructed() {
        for (List<ExtensionConstructedListener> listenerList : listeners.values()) {
            for (ExtensionConstructedListener listener : listenerList) {
                listener.extensionConstructed();
            }
        }
    }
}
