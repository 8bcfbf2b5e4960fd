/*
 * Maps one hotDeployMapping tag, splitting its text through HotDeployMappingConverter into a pair
 * of strings.
 */
package com.telsaria.studio.backend.dom.settings;

import kotlin.Pair;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;

public interface HotDeployMapping extends DomElement {
    @Convert(HotDeployMappingConverter.class)
    Pair<String, String> getValue();
}
