/*
 * Exposes the template contents of an HtmlBox designer component as an object property. The
 * property is edited by a dedicated editor from the project's UiDesignerAdapter. The value is an
 * HtmlBoxTemplateContent read from and written to the component directly, and stored in the XML
 * under a "templateContents" child tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HtmlBoxTemplateContentComponentProperty extends InfoBarObjectComponentProperty {

    public HtmlBoxTemplateContentComponentProperty() {
        super("templateContents", null, HtmlBox.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        UiDesignerAdapter adapter = UiDesignerAdapter.getInstance(screen.getProject());
        return adapter.createHtmlBoxTemplateContentEditor();
    }

    @Override
    public Object getValue(Component component) {
        return ((HtmlBox) component).getTemplateContent();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((HtmlBox) component).setTemplateContent((HtmlBoxTemplateContent) value);
    }

    @Override
    public HtmlBoxTemplateContent fromXml(XmlTag root) {
        // A null root or a root with no templateContents child gives null.
        if (root == null) {
            return null;
        }

        XmlTag templateContentsSubTag = root.findFirstSubTag("templateContents");
        if (templateContentsSubTag != null) {
            HtmlBoxTemplateContent value = new HtmlBoxTemplateContent();

            // Only the first templateContents tag is read; any later ones are ignored.
            value.fromXml(templateContentsSubTag);
            return value;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Every existing templateContents tag is deleted before writing, so repeated saves leave a
        // single tag instead of piling up duplicates.
        XmlTag[] subTags = root.findSubTags("templateContents");
        for (XmlTag subTag : subTags) {
            subTag.delete();
        }

        ((HtmlBoxTemplateContent) value).toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        // The one child tag this property owns.
        return Collections.singletonList("templateContents");
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        // Path of the icon resource shown for this property in the info bar.
        return "img/canvas/quick-action-t.svg";
    }
}
