// Stand-in for IntelliJ's com.intellij.util.xml.events.DomEvent (XML DOM framework, not in
// kotlin-compiler): one change of the DOM model, with the element it changed.
package com.intellij.util.xml.events;

import com.intellij.util.xml.DomElement;

import org.jetbrains.annotations.NotNull;

public class DomEvent {
    private final DomElement element;

    public DomEvent(@NotNull DomElement element) {
        this.element = element;
    }

    @NotNull
    public DomElement getElement() {
        return element;
    }
}
