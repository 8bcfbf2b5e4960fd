/*
 * Maps the defaultAccessModifier settings tag, reading its text through AccessModifierConverter
 * into a ProjectState access modifier.
 */
package com.telsaria.studio.backend.dom.settings;

import com.telsaria.studio.backend.config.ProjectState;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;

public interface AccessModifier extends DomElement {
    @Convert(AccessModifierConverter.class)
    ProjectState.AccessModifier getValue();
}
