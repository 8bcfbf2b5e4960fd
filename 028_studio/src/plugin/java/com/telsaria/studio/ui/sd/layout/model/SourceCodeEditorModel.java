/*
 * Model for the source code editor that, after the shared XML reading, fills in a width of 300px
 * and a height of 200px whenever the XML leaves those attributes missing or empty.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

@ForComponent(classes = SourceCodeEditor.class, name = "sourceCodeEditor")
public class SourceCodeEditorModel extends ComponentModel {

    @Override
    public void fromXml(XmlTag rootTag, ComponentModelFactory factory, Set<String> tags) {
        super.fromXml(rootTag, factory, tags);

        // isNullOrEmpty treats an absent attribute and width="" the same, so both get the 300px
        // default.
        if (Strings.isNullOrEmpty(rootTag.getAttributeValue("width"))) {
            SizeValue width = new SizeValue("300px");
            GuiComponentProperties.WIDTH.setInModel(this, width);
        }

        // Checked independently of width, so a tag with only width="50%" still gets height 200px.
        if (Strings.isNullOrEmpty(rootTag.getAttributeValue("height"))) {
            SizeValue height = new SizeValue("200px");
            GuiComponentProperties.HEIGHT.setInModel(this, height);
        }
    }
}
