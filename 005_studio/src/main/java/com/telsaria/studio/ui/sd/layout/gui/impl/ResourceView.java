/*
 * Contract for components showing a Resource plus alternate text, set and read in pairs.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;

public interface ResourceView {

    Resource getResource();

    void setResource(Resource resource);

    String getAlternateText();

    void setAlternateText(String text);

}
