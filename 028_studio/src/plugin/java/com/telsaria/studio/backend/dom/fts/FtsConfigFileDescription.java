/*
 * Binds XML files rooted at an fts-config tag to the FtsConfigItem DOM interface.
 */
package com.telsaria.studio.backend.dom.fts;

import com.intellij.util.xml.DomFileDescription;

public class FtsConfigFileDescription extends DomFileDescription<FtsConfigItem> {
    public FtsConfigFileDescription() {
        super(FtsConfigItem.class, "fts-config");
    }
}
