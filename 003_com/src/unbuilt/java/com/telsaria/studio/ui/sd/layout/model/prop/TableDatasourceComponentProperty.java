/*
 * Keeps the datasource of Table widgets inside a nested "rows" child element, and lets
 * DatasourceComponentProperty read and write it there rather than on the component element itself.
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
    public Object fromXml(Element screenElement) {
        Element dsEl = DomUtil.getChild(screenElement, TAG);
        if (dsEl == null) {
            return null;
        }

        return super.fromXml(dsEl);
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // Reusing an existing "rows" element matters because TableHeaderModeComponentProperty
        // writes into the same tag; appending every time would split them into two elements.
        Element dsEl = DomUtil.getChild(componentElement, TAG);
        if (dsEl == null) {
            dsEl = DomUtil.appendChild(componentElement, TAG);
        }

        super._toXml(dsEl, value, app);
    }

    @Override
    public boolean isValid(Class widgetClass) {
        // Accepts Table and its subclasses only; the base class check is not consulted.
        return Table.class.isAssignableFrom(widgetClass);
    }
}
