/*
 * Maps a TableColumn's aggregation to and from an aggregation child tag of the column's XML
 * element. Editing is handed to a handler that the project's UiDesignerAdapter builds for the
 * component and screen. Reading gives an AggregationValue filled from the first aggregation child,
 * or null when the element or that child is missing. Writing replaces the existing aggregation
 * children with the XML the value writes itself.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.AggregationValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class AggregationComponentProperty extends ObjectComponentProperty
{
    public static final String TAG = "aggregation";

    public AggregationComponentProperty() {
        super("aggregation", null, TableColumn.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(final Component component, final Screen screen, final CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createAggregationEditor(component, screen);
    }

    @Override
    public Object getValue(final Component component) {
        final TableColumn column = (TableColumn)component;
        return column.getAggregation();
    }

    @Override
    public void setValue(final Component component, final Object value) {
        final TableColumn column = (TableColumn)component;
        column.setAggregation((AggregationValue)value);
    }

    @Override
    public AggregationValue fromXml(final XmlTag element) {
        if (element == null) {
            return null;
        }
        // Only the first aggregation child is read, and any later ones are ignored.
        final XmlTag subTag = element.findFirstSubTag("aggregation");
        if (subTag != null) {
            final AggregationValue value = new AggregationValue();
            value.fromXml(subTag);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(final XmlTag element, final Object value) {
        // Every old aggregation child is deleted before writing, so repeated saves leave only the
        // one the value writes.
        final XmlTag[] subTags = element.findSubTags("aggregation");
        for (final XmlTag tag : subTags) {
            tag.delete();
        }
        // The value must be a non-null AggregationValue, because it is cast and then asked to
        // write itself into the element.
        final AggregationValue aggregationValue = (AggregationValue)value;
        aggregationValue.toXml(element);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("aggregation");
    }
}
