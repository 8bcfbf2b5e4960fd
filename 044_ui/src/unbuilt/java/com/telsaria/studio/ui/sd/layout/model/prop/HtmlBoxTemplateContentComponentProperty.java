/*
 * Maps an HTML box's template content between the designer component, its XML tag and an editor
 * handler. fromXml reads the first "templateContents" child tag into a new HtmlBoxTemplateContent.
 * _toXml deletes every existing child of that name before the value writes itself into the tag.
 * createHandler returns an editor bound to the screen's project.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.HtmlBoxTemplateContentEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class HtmlBoxTemplateContentComponentProperty extends ObjectComponentProperty {
    public HtmlBoxTemplateContentComponentProperty() {
        super("templateContents", null, HtmlBox.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        return new HtmlBoxTemplateContentEditor(screen.getProject());
    }

    @Override
    public Object getValue(Component component) {
        return ((HtmlBox)component).getTemplateContent();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((HtmlBox)component).setTemplateContent((HtmlBoxTemplateContent)value);
    }

    @Override
    public HtmlBoxTemplateContent fromXml(XmlTag tag) {
        // A null tag, or a tag without a "templateContents" child, gives null.
        if (tag == null)
            return null;

        XmlTag jdTag = tag.findFirstSubTag(TAG);

        if (jdTag != null) {
            HtmlBoxTemplateContent result = new HtmlBoxTemplateContent();
            result.fromXml(jdTag);

            return result;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Clearing the old children first means repeated saves don't pile up duplicate elements.
        // The cast below assumes the value is an HtmlBoxTemplateContent.
        for (XmlTag t : tag.findSubTags(TAG))
            t.delete();

        ((HtmlBoxTemplateContent)value).toXml(tag);
    }

    private static final String TAG = "templateContents";

    @Override
    public List<String> usedXmlTags() {
        // Reports the single child tag this property reads and writes.
        return Collections.singletonList(TAG);
    }
}
