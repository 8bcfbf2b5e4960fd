/*
 * Binds the "templateContents" object property of HtmlBox to an HtmlBoxTemplateContent, kept in a
 * "templateContents" child element of the layout XML. fromXml parses that child, getValue and
 * setValue go straight to the HtmlBox accessors, and _toXml replaces any existing child before
 * writing. A new HtmlBoxTemplateContentEditor is created as the handler on every call.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.HtmlBoxTemplateContentEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class HtmlBoxTemplateContentComponentProperty extends ObjectComponentProperty {

    public HtmlBoxTemplateContentComponentProperty() {
        super("templateContents", null, HtmlBox.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener codeNavigator) {
        return new HtmlBoxTemplateContentEditor(app);
    }

    @Override
    public Object getValue(Component component) {
        return ((HtmlBox) component).getTemplateContent();
    }

    @Override
    public void setValue(Component component, Object o) {
        ((HtmlBox) component).setTemplateContent((HtmlBoxTemplateContent) o);
    }

    @Override
    public HtmlBoxTemplateContent fromXml(Element element) {
        // A null element or a missing "templateContents" child yields null.
        if (element == null) {
            return null;
        }
        Element content = DomUtil.getChild(element, "templateContents");
        if (content != null) {
            HtmlBoxTemplateContent contents = new HtmlBoxTemplateContent();
            contents.fromXml(content);
            return contents;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Existing "templateContents" children are removed first so that repeated writes leave one
        // element, not duplicates.
        for (Element e : DomUtil.getChildren(element, "templateContents")) {
            element.removeChild(e);
        }
        ((HtmlBoxTemplateContent) value).toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("templateContents");
    }
}
