/*
 * After the base load, a source code editor model gets a default size for each dimension its XML
 * leaves out.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

@ForComponent(
    classes = {SourceCodeEditor.class},
    name = "sourceCodeEditor"
)
public class SourceCodeEditorModel extends ComponentModel {

    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory factory) {
        super.fromXml(tag, factory);

        // Width and height are checked separately. For example, a tag with only width set keeps
        // that width and gets a 200px height through SOURCE_CODE_EDITOR_HEIGHT; an empty attribute
        // counts as missing.
        if (Strings.isNullOrEmpty(tag.getAttributeValue("width"))) {
            SizeValue width = new SizeValue("300px");
            GuiComponentProperties.SOURCE_CODE_EDITOR_WIDTH.setInModel(this, width);
        }
        if (Strings.isNullOrEmpty(tag.getAttributeValue("height"))) {
            SizeValue height = new SizeValue("200px");
            GuiComponentProperties.SOURCE_CODE_EDITOR_HEIGHT.setInModel(this, height);
        }
    }
}
