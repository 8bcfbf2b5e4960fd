/*
 * Decides whether an event listener type, or a whole category of them, can be offered for a given
 * module and platform version. A type qualifies when its supported modules include the selected
 * one. Entity listener phases must also meet their "since" version when they declare one. The
 * category overload maps each EventType to its enum of listener types and reports true as soon as
 * any member qualifies.
 */
package com.telsaria.studio.intellij.action.creation;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventType;
import com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener.ApplicationContextModel;
import com.telsaria.studio.intellij.action.creation.eventListener.authListener.AuthModel;

public class EventListenerUtils {

    /**
     * Example: a Phase with since "7.2" and platformVersion "7.1" fails when
     * PlatformVersion.compare returns a negative value. A Phase whose since is null is accepted on
     * module alone.
     */
    public static boolean isEventTypeSupported(EventListenerModel.EventListenerType eventType, CubaModule selectedModule, String platformVersion) {
        if (eventType.getSupportedCubaModules().contains(selectedModule)) {
            if (eventType instanceof EntityListenerModel.Phase) {
                String since = ((EntityListenerModel.Phase)eventType).getSince();
                if (since != null) {
                    return PlatformVersion.compare(platformVersion, since) >= 0;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * A category is supported if at least one of its listener types is supported, so a single
     * matching phase or hook is enough.
     */
    public static boolean isEventTypeSupported(EventType eventType, CubaModule selectedModule, String platformVersion) {
        EventListenerModel.EventListenerType[] eventTypes = switch (eventType) {
            case ApplicationLifecycle -> ApplicationContextModel.EventType.values();
            case AuthHooks -> AuthModel.EventType.values();
            case EntityLifecycle -> EntityListenerModel.Phase.values();
            default -> null;
        };
        for (EventListenerModel.EventListenerType event : eventTypes) {
            if (isEventTypeSupported(event, selectedModule, platformVersion)) return true;
        }
        return false;
    }
}
