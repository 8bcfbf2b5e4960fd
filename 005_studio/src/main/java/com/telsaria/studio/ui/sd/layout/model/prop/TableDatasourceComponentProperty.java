/*
 * Stores a Table's datasource in a rows child element rather than on the component element, and
 * hands the reading and writing to the inherited datasource handling, applied to that child.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableDatasourceComponentProperty extends DatasourceComponentProperty {

    public static final String TAG = "rows";

    public TableDatasourceComponentProperty() {
        super("datasource", null, Table.class);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public Object fromXml(Element element) {
        // Without a rows child the result is null.
        Element rowsEl = DomUtil.getChild(element, TAG);
        return rowsEl == null ? null : super.fromXml(rowsEl);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element rowsEl = DomUtil.getChild(element, TAG);
        // The rows child is created only when absent, so repeated saves reuse it.
        if (rowsEl == null) {
            rowsEl = DomUtil.appendChild(element, TAG);
        }
        super._toXml(rowsEl, value, app);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Replaces the base check, so any Table subclass is valid.
        return Table.class.isAssignableFrom(componentClass);
    }
}
