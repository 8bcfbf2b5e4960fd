/*
 * Maps the dbScripts settings tag, giving access to its excludes child, which groups excluded
 * scripts by database type.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTag;

public interface DbScriptsSettings extends DomElement {
    @SubTag("excludes")
    ExcludedDbScriptsSettings getExcludedDbScripts();
}
