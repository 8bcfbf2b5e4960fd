/*
 * Binds an HtmlBox's template content to an HtmlBoxTemplateContent value. The value is read and
 * written directly on the component. It is edited through a new HtmlBoxTemplateContentEditor for
 * each handler request. It moves through XML in a child element named "templateContents". Before
 * writing, any existing "templateContents" children are removed, so the value's own toXml is not
 * added beside earlier copies.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.HtmlBoxTemplateContentEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class HtmlBoxTemplateContentComponentProperty extends ObjectComponentProperty {

    public HtmlBoxTemplateContentComponentProperty() {
        super("templateContents", null, HtmlBox.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component,
                                               App app,
                                               Screen screen,
                                               CodeNavigator codeNavigator) {
        // A new editor is created for each handler request.
        return new HtmlBoxTemplateContentEditor(app);
    }

    @Override
    public Object getValue(Component component) {
        return ((HtmlBox) component).getTemplateContent();
    }

    @Override
    public void setValue(Component component,
                         Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((HtmlBox) component).setTemplateContent((HtmlBoxTemplateContent) value);
    }

    @Override
    public HtmlBoxTemplateContent fromXml(Element element) {
        if (element == null) {
            return null;
        }
        // Content is read from a child element. If that child is missing, or the element is null,
        // the result is null.
        Element contentEl = DomUtil.getChild(element, "templateContents");
        if (contentEl != null) {
            HtmlBoxTemplateContent value = new HtmlBoxTemplateContent();
            value.fromXml(contentEl);
            return value;
        }

        return null;
    }

    @Override
    protected void _toXml(Element element,
                          Object value,
                          App app) {
        // Earlier copies are removed first so that repeated saves do not leave stale
        // "templateContents" elements beside the new one.
        for (Element el : DomUtil.getChildren(element, "templateContents")) {
            element.removeChild(el);
        }
        HtmlBoxTemplateContent templateContent = (HtmlBoxTemplateContent) value;
        templateContent.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // The single tag this property reads and writes.
        return Collections.singletonList("templateContents");
    }
}
