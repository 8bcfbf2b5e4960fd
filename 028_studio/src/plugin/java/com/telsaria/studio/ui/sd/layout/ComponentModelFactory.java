package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.intellij.psi.xml.XmlTag;

/**
 * Creates the designer model of a layout XML tag (the plug-in generation reads layouts as XML PSI).
 * Models call it for their child tags while they read themselves from XML.
 */
public interface ComponentModelFactory {

    ComponentModel _createModel(XmlTag root);
}
