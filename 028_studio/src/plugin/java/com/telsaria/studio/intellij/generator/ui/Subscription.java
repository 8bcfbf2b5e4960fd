/*
 * Models one event subscription as an event class name, its short name, an optional component id
 * and a target. The three constructors take the event as plain strings, as a resolved PsiClass or
 * as a PsiClassType, and all of them feed the first one. Equality and hashing use the event name
 * with its generic arguments removed, so two subscriptions that differ only in type arguments
 * count as the same.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Subscription extends HandlerInfo {

    private final String eventClassName;
    private final String eventShortClassName;
    private final String componentId;
    private final Target target;

    public Subscription(@NotNull String eventClassName,
                        @NotNull String shortEventClassName,
                        @Nullable String componentId,
                        @NotNull Target target) {
        // The component id and target go to the superclass and are also kept in this class's own
        // fields, which the getters below return.
        super(componentId, target);
        this.eventClassName = eventClassName;
        this.componentId = componentId;
        this.target = target;
        this.eventShortClassName = shortEventClassName;
    }

    Subscription(@NotNull PsiClass eventClass, @Nullable String componentId, @NotNull Target target) {
        // A PsiClass gives its qualified name with no type arguments, so subscriptions built this
        // way never report isParametrised as true.
        this(
                eventClass.getQualifiedName(),
                eventClass.getName(),
                componentId,
                target);
    }

    public Subscription(@NotNull PsiClassType eventType, @Nullable String componentId, @NotNull Target target) {
        // Canonical text keeps the type arguments, so for example an event type with one type
        // argument gives a name containing "<", while the presentable text is the short form.
        this(
                eventType.getCanonicalText(),
                eventType.getPresentableText(),
                componentId,
                target
        );
    }

    public boolean isParametrised() {
        // Checks only for a "<" in the stored name, so "a.Event<b.X>" is parametrised and
        // "a.Event" is not.
        return eventClassName.contains("<");
    }

    public String getRawClassName() {
        // The regex is greedy and spans from the first "<" to the last ">", so "a.Event<b.X<c.Y>>"
        // becomes "a.Event".
        return eventClassName.replaceAll("<.*>", "");
    }

    @NotNull
    public String getEventClassName() {
        return eventClassName;
    }

    public String getEventShortClassName() {
        return eventShortClassName;
    }

    public String getComponentId() {
        return componentId;
    }

    public Target getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Subscription that = (Subscription) o;

        // Comparing raw names means subscriptions for Event<A> and Event<B> with the same
        // component id and target are equal; hashCode uses the same three values, so equal objects
        // hash alike.
        return Objects.equals(getRawClassName(), that.getRawClassName())
                && Objects.equals(componentId, that.componentId)
                && target == that.target;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRawClassName(), componentId, target);
    }

}
