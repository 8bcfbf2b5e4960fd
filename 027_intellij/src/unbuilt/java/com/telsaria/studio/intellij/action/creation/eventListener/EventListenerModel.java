/*
 * Holds the user's choices for a new event listener class: class name, package, optional module,
 * source language and the set of event types to handle. Subclasses name the file template and list
 * every event type they support, and EventListenerCreator reads this model to build the file.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.dialog.SourceLanguageOwner;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class EventListenerModel implements SourceLanguageOwner {

    private String className;
    private String packageFqn;
    /**
     * Left null by the constructor; EventListenerCreator treats null as the CORE module.
     */
    private CubaModule module;
    /**
     * Must hold a set before isActiveEventType is called, since that method calls contains on it
     * directly; the constructor takes a non-null set, but setActiveEventTypes accepts any value.
     */
    private Set<? extends EventListenerType> activeEventTypes;
    /**
     * Not set by the constructor, so setSourceLanguage must be called before getSourceLanguage is
     * read, or the getter returns null.
     */
    private SourceLanguage sourceLanguage;

    public EventListenerModel (@NotNull String className,
                               @NotNull String packageFqn,
                               @NotNull Set<? extends EventListenerType> activeEventTypes) {
        this.className = className;
        this.packageFqn = packageFqn;
        this.activeEventTypes = activeEventTypes;
    }

    @NotNull
    public String getClassName() {
        return className;
    }

    public void setClassName(String name) {
        className = name;
    }

    /**
     * Name of the template that EventListenerCreator passes to
     * FileTemplateManager.getJ2eeTemplate.
     */
    public abstract String getTemplate();

    @NotNull
    public String getPackageFqn() {
        return packageFqn;
    }

    public void setPackageFqn(String packageFqn) {
        this.packageFqn = packageFqn;
    }

    public abstract EventListenerType[] getAllSupportedEventTypes();

    public CubaModule getModule() {
        return module;
    }

    public void setModule(CubaModule module) {
        this.module = module;
    }

    public void setActiveEventTypes(Set<? extends EventListenerType> types) {
        activeEventTypes = types;
    }

    public Set<? extends EventListenerType> getActiveEventTypes() {
        return activeEventTypes;
    }

    public boolean isActiveEventType (EventListenerType eventType) {
        return activeEventTypes.contains(eventType);
    }

    @NotNull
    @Override
    public SourceLanguage getSourceLanguage() {
        return sourceLanguage;
    }

    public void setSourceLanguage(SourceLanguage language) {
        this.sourceLanguage = language;
    }

    /**
     * Marker type that lets each subclass define its own event types while this base class stores
     * and checks them uniformly.
     */
    public interface EventListenerType {}
}
