/*
 * Maps the scriptNameMinuteFormat tag, turning its boolean text into a date format string, or
 * null, through ScriptNameMinuteFormatConverter.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;

import org.jetbrains.annotations.Nullable;

public interface ScriptNameMinuteFormat extends DomElement {
    @Convert(ScriptNameMinuteFormatConverter.class)
    @Nullable
    String getValue();
}
