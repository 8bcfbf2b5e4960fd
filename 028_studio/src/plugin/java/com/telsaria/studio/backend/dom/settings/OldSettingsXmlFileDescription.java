/*
 * Registers XML files whose root tag is studio with the DOM framework, binding that root to
 * StudioSettings.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomFileDescription;

public class OldSettingsXmlFileDescription extends DomFileDescription<StudioSettings> {
    public OldSettingsXmlFileDescription() {
        super(StudioSettings.class, "studio");
    }
}
