package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.patterns.XmlPatterns;

public class InappropriateDescriptorApiInspection$DeprecatedComponentDetector
        extends InappropriateDescriptorApiInspection$InvalidXmlDetector {

    /**
     * Matches tags by exact name and fills the shared legacyComponent message, e.g. "fieldGroup"
     * with replacement "form".
     */
    InappropriateDescriptorApiInspection$DeprecatedComponentDetector(String componentName, String replacement) {
        super(
                XmlPatterns.xmlTag().withName(componentName),
                CubaResourceBundle.message("cuba.inspection.inappropriateDescriptorApi.legacyComponent",
                        componentName, replacement)
        );
    }
}
