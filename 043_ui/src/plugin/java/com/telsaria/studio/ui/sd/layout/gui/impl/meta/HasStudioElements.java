/*
 * Lets a container accept only studio elements whose qualified class name has been registered
 * through addAcceptedElementClass.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.vaadin.ui.Component;

import java.util.Set;

public interface HasStudioElements extends SelectiveContainer {

    void addAcceptedElementClass(String elementClass);

    Set<String> getAcceptedElementClasses();

    @Override
    default boolean canContain(Component component) {
        // Non-StudioElement components and elements of unregistered classes are refused; with an
        // empty set nothing is accepted.
        return (component instanceof StudioElement)
                && getAcceptedElementClasses().contains(((StudioElement) component).getClassQualifiedName());
    }
}
