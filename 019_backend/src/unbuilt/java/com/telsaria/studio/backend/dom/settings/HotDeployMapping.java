/*
 * DOM element whose value is parsed as a colon-separated string pair by HotDeployMappingConverter.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;

import kotlin.Pair;

public interface HotDeployMapping extends DomElement {
    @Convert(HotDeployMappingConverter.class)
    Pair<String, String> getValue();
}
