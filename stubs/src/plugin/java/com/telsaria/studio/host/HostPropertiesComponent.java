// Part of the host stand-in (PluginHost): the IDE's application service of named values
// (PropertiesComponent.getInstance()), which the IDE keeps in its settings; the host keeps them for its run.
package com.telsaria.studio.host;

import com.intellij.ide.util.PropertiesComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

class HostPropertiesComponent extends PropertiesComponent {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public boolean isValueSet(@NotNull String name) {
        return values.containsKey(name);
    }

    @Override
    public String getValue(@NotNull String name) {
        return values.get(name);
    }

    /** As the IDE: a value equal to the default is not kept, so that reading it gives the default. */
    @Override
    public void setValue(@NotNull String name, boolean value, boolean defaultValue) {
        if (value == defaultValue) {
            values.remove(name);
        } else {
            values.put(name, String.valueOf(value));
        }
        incModificationCount();
    }
}
