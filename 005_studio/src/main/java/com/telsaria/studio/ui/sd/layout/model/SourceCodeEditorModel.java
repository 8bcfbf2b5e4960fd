/*
 * Model for the source code editor, registered as "sourceCodeEditor"; after the inherited XML load
 * it sets width and height defaults independently, each only when that attribute is missing or
 * empty.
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
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        // A missing or empty width gets a new 300px SizeValue; a given width such as "50%" skips
        // this branch.
        if (Strings.isNullOrEmpty(element.getAttribute("width"))) {
            SizeValue width = new SizeValue("300px");
            GuiComponentProperties.WIDTH.setInModel(this, width);
        }

        // Checked separately from width, so an element with width but no height still gets the
        // 200px height default.
        if (Strings.isNullOrEmpty(element.getAttribute("height"))) {
            SizeValue height = new SizeValue("200px");
            GuiComponentProperties.HEIGHT.setInModel(this, height);
        }
    }
}
