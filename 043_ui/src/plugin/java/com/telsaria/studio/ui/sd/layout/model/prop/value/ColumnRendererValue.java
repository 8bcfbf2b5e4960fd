/*
 * Maps a table column's renderer between XML and a RendererModel held under the renderer property.
 * fromXml picks the model by tag name, and toXml rebuilds the tag's children from that model.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.backend.model.renderer.RendererModel;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnRenderProperty;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;

import one.util.streamex.StreamEx;

public class ColumnRendererValue extends ValueModel {

    public static final String RENDERER = "renderer";

    @Override
    protected void readChildren(XmlTag tag) {
        // nothing to do
    }

    @Override
    public void toXml(XmlTag tag) {
        RendererModel renderer = (RendererModel) getPropertyValue(RENDERER);
        // Drop all present children
        StreamEx.of(tag.getSubTags()).forEach(PsiElement::delete);
        // A renderer that is not declarative leaves the tag with no children. A declarative one
        // gets a single child named after the renderer enum, with its first letter lowercased, and
        // each attribute entry is copied onto it.
        if (renderer.getDeclarative()) {
            XmlTag renderTag = tag.addSubTag(
                    tag.createChildTag(StringUtil.decapitalize(renderer.getRenderer().name()), "", null, false),
                    false);
            StreamEx.of(renderer.getAttributes().entrySet())
                    .forEach(p -> renderTag.setAttribute(p.getKey(), p.getValue()));
        }
    }

    @Override
    public void fromXml(XmlTag tag) {
        // The loop does not stop at a match, so if several options match, the last one wins. If
        // none matches, the renderer property stays unset.
        for (RendererModel rendererModel : TableColumnRenderProperty.OPTIONS) {
            // The tag name is capitalized before the comparison, so a tag named like "checkBox"
            // matches an option whose toString is "CheckBox".
            if (StringUtil.capitalize(tag.getName()).equals(rendererModel.toString())) {
                setPropertyValue(RENDERER, rendererModel);
            }
        }
    }
}
