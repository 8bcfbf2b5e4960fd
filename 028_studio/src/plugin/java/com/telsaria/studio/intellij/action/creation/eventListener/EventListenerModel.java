/*
 * Holds the choices for one listener to be generated: class name, package, module, template name
 * and the set of selected event types. Subclasses state which event types they support through
 * getAllSupportedEventTypes, while the selected subset is kept here and queried with
 * isActiveEventType. EventListenerCreator reads the module, package, class name and template from
 * it to place and fill the file.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.util.intellij.CubaModule;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class EventListenerModel {

    private String packageFqn;
    private String className;
    /**
     * Wildcard-typed so each subclass can keep a set of its own EventListenerType implementation.
     */
    private Set<? extends EventListenerType> activeEventTypes;
    private String template;

    public EventListenerModel(@NotNull String className, @NotNull String packageFqn,
                              @NotNull Set<? extends EventListenerType> activeEventTypes, @NotNull String template) {
        this.className = className;
        this.packageFqn = packageFqn;
        this.activeEventTypes = activeEventTypes;
        this.template = template;
    }

    @NotNull
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getTemplate() {
        return template;
    }

    @NotNull
    public String getPackageFqn() {
        return packageFqn;
    }

    public void setPackageFqn(String packageFqn) {
        this.packageFqn = packageFqn;
    }

    public abstract EventListenerType[] getAllSupportedEventTypes();

    /**
     * Null unless set; EventListenerCreator then falls back to the core module.
     */
    private CubaModule module;

    public CubaModule getModule() {
        return module;
    }

    public void setModule(CubaModule module) {
        this.module = module;
    }

    public void setActiveEventTypes(Set<? extends EventListenerType> activeEventTypes) {
        this.activeEventTypes = activeEventTypes;
    }

    public Set<? extends EventListenerType> getActiveEventTypes() {
        return activeEventTypes;
    }

    /**
     * Membership follows the equality rules of the stored set.
     */
    public boolean isActiveEventType(EventListenerType eventType) {
        return activeEventTypes.contains(eventType);
    }

    /**
     * Describes one event a listener can subscribe to: display name, fully qualified name and the
     * modules where it applies.
     */
    public interface EventListenerType {
        String getName();

        String getFqn();

        List<CubaModule> getSupportedCubaModules();
    }
}
