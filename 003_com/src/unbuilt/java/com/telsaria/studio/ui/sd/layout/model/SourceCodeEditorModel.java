/*
 * After the base load, fills a missing or empty width with 300px and a missing or empty height
 * with 200px. Each dimension is checked on its own, so width="100%" with no height gives 100% by
 * 200px.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = SourceCodeEditor.class, name = "sourceCodeEditor")
public class SourceCodeEditorModel extends ComponentModel {

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> partFileNames) {
        super.fromXml(element, factory, partFileNames);
        if (Strings.isNullOrEmpty(element.getAttribute("width"))) {
            SizeValue value = new SizeValue("300px");
            GuiComponentProperties.WIDTH.setInModel(this, value);
        }
        if (Strings.isNullOrEmpty(element.getAttribute("height"))) {
            SizeValue value = new SizeValue("200px");
            GuiComponentProperties.HEIGHT.setInModel(this, value);
        }
    }
}
