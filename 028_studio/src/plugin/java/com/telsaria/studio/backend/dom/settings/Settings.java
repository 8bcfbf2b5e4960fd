/*
 * Maps the settings tag of the studio settings file. It holds boolean flags and string and integer
 * options typed through GenericDomValue, two tags decoded by their own converters, and a
 * repeatable list of hot deploy mappings.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.SubTag;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface Settings extends DomElement {
    @SubTag("separatelyDropScript")
    GenericDomValue<Boolean> getSeparatelyDropScript();

    @SubTag("makePluralForm")
    GenericDomValue<Boolean> getMakePluralForm();

    /**
     * Stored in the file as a boolean flag but exposed as a format string, or null, by its
     * converter.
     */
    @SubTag("scriptNameMinuteFormat")
    ScriptNameMinuteFormat getScriptNameMinuteFormat();

    @SubTag("repeatEntityPackageForScreen")
    GenericDomValue<Boolean> getRepeatEntityPackageForScreen();

    @SubTag("separateEntityPackageWithUnderscore")
    GenericDomValue<Boolean> getSeparateEntityPackageWithUnderscore();

    @SubTag("doNotDeleteColumnsStartedWith")
    GenericDomValue<String> getDoNotDeleteColumnsStartedWith();

    @SubTag("columnLengthOfEnums")
    GenericDomValue<Integer> getColumnLengthOfEnums();

    @SubTag("settingsDefaultPackageForScreen")
    GenericDomValue<String> getSettingsDefaultPackageForScreen();

    /**
     * Absent or unrecognised text reads as PROTECTED through AccessModifierConverter.
     */
    @SubTag("defaultAccessModifier")
    AccessModifier getAccessModifier();

    /**
     * Reads the tag named hotDeploy, whose name differs from the getter's.
     */
    @SubTag("hotDeploy")
    GenericDomValue<Boolean> getInstantHotDeploy();

    /**
     * Each hotDeployMapping tag is one entry, kept in document order and split into a pair by its
     * converter.
     */
    @SubTagList("hotDeployMapping")
    List<HotDeployMapping> getHotDeployMapping();
}
