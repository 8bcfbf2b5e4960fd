/*
 * Object property "renderer" for TableColumn components, valued by ColumnRendererValue. XML is
 * read from the first child tag of the node and written by the value's own toXml, while the column
 * holds the value directly. OPTIONS lists the offered renderer models, some with default
 * attributes, and also gives the XML tag names the property claims. Editing goes through a
 * renderer editor that UiDesignerAdapter creates for the screen's project.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.renderer.Renderer;
import com.telsaria.studio.backend.model.renderer.RendererModel;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ColumnRendererValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import one.util.streamex.StreamEx;

public class TableColumnRenderProperty extends ObjectComponentProperty {

    /**
     * Renderer models offered for columns, in display order; add supplies attribute name and
     * default pairs, such as format "dd/MM/yyyy" for LocalDateRenderer. Arrays.asList gives a
     * fixed-size list whose elements can be replaced but not added or removed.
     */
    public static final List<RendererModel> OPTIONS = Arrays.asList(
            RendererModel.builder(Renderer.ButtonRenderer).build(),
            RendererModel.builder(Renderer.CheckBoxRenderer).declarative().build(),
            RendererModel.builder(Renderer.ClickableTextRenderer).build(),
            RendererModel.builder(Renderer.ComponentRenderer).declarative().build(),
            RendererModel.builder(Renderer.DateRenderer).declarative()
                    .add("nullRepresentation", "null")
                    .add("format", "yyyy-MM-dd HH:mm:ss")
                    .build(),
            RendererModel.builder(Renderer.IconRenderer).declarative().build(),
            RendererModel.builder(Renderer.ImageRenderer).build(),
            RendererModel.builder(Renderer.HtmlRenderer).declarative()
                    .add("nullRepresentation", "null")
                    .build(),
            RendererModel.builder(Renderer.LocalDateRenderer).declarative()
                    .add("nullRepresentation", "null")
                    .add("format", "dd/MM/yyyy")
                    .build(),
            RendererModel.builder(Renderer.LocalDateTimeRenderer).declarative()
                    .add("nullRepresentation", "null")
                    .add("format", "dd/MM/yyyy HH:mm:ss")
                    .build(),
            RendererModel.builder(Renderer.NumberRenderer).declarative()
                    .add("nullRepresentation", "null")
                    .add("format", "%f")
                    .build(),
            RendererModel.builder(Renderer.ProgressBarRenderer).declarative().build(),
            RendererModel.builder(Renderer.TextRenderer).declarative()
                    .add("nullRepresentation", "null")
                    .build()
    );

    private static final String TAG_NAME = "renderer";
    private static final String TYPE_ATTR = "type";

    public TableColumnRenderProperty() {
        super("renderer", null, TableColumn.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public ColumnRendererValue fromXml(XmlTag node) {
        // A null node reads as no renderer. Only the first sub-tag is read; later sub-tags are
        // ignored, and no sub-tags also gives null.
        if (node == null) return null;

        XmlTag[] tags = node.getSubTags();
        if(tags.length>0){
            ColumnRendererValue value = new ColumnRendererValue();
            value.fromXml(tags[0]);
            return value;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag node, Object value) {
        // A null value writes nothing, leaving the node as it was.
        if(value!=null){
            ColumnRendererValue rendererValue = (ColumnRendererValue) value;
            rendererValue.toXml(node);
        }
    }

    @Override
    public Object getValue(Component component) {
        // Casts without a check; the constructor limits the property to TableColumn, and any other
        // component throws ClassCastException.
        TableColumn column = (TableColumn) component;
        return column.getRenderer();
    }

    @Override
    public void setValue(Component component, Object value) {
        // The value must be a ColumnRendererValue or null.
        TableColumn column = (TableColumn) component;
        column.setRenderer((ColumnRendererValue) value);
    }

    @Override
    protected String getStringValue(Component component) {
        ColumnRendererValue rendererValue = ((TableColumn)component).getRenderer();
        // The display string is whatever ColumnRendererValue.toString produces.
        return rendererValue.toString();
    }

    @Override
    public List<String> usedXmlTags() {
        // Each tag name is the renderer enum name with its first letter lower-cased, so
        // DateRenderer gives "dateRenderer"; one tag per entry in OPTIONS.
        return StreamEx.of(OPTIONS)
                .map(model -> StringUtil.decapitalize(model.getRenderer().name()))
                .toList();
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor comes from the adapter for the screen's project and is given this column to
        // edit.
        return UiDesignerAdapter.getInstance(screen.getProject())
                .createRendererEditor(screen, component);
    }

}
