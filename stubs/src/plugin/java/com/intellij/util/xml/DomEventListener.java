// Stand-in for IntelliJ's com.intellij.util.xml.DomEventListener (XML DOM framework, not in
// kotlin-compiler): told of each change of the DOM model (see DomManager.addDomEventListener).
package com.intellij.util.xml;

import com.intellij.util.xml.events.DomEvent;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface DomEventListener {
    void eventOccured(@NotNull DomEvent event);
}
