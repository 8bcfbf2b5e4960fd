/*
 * Maps a grid layout's row count to the number of row sub-tags inside its rows XML tag. Reading
 * counts the layout's grid rows, and writing trims or pads the existing row tags to the requested
 * number.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

public class GridRowsComponentProperty extends IntegerComponentProperty {
    public GridRowsComponentProperty() {
        super("rows", 0, GridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        return ((GridLayout) component).getGridRows().size();
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // -1 marks an unusable value, so a non-numeric string or any other type stays negative and
        // nothing is written.
        int rowsCount = -1;
        if (value instanceof String) {
            Integer i = Ints.tryParse((String) value);
            if (i!=null) {
                rowsCount = i;
            }
        } else if (value instanceof Integer) {
            rowsCount = (Integer) value;
        }
        if (rowsCount < 0) {
            return;
        }

        XmlTag[] rowSubTags;
        XmlTag rowsTag = root.findFirstSubTag("rows");
        // Without an existing rows tag nothing is created, so only markup that already declares
        // rows is adjusted.
        if (rowsTag == null) {
            return;
        }
        rowSubTags = rowsTag.findSubTags("row");
        // Deletes surplus row tags from the end: with 5 tags and a count of 3 it removes indices 3
        // and 4.
        for (int i = rowsCount; i < rowSubTags.length; i++) {
            rowSubTags[i].delete();
        }
        // Appends missing tags: with 2 tags and a count of 4 the loop runs twice. With enough tags
        // already present, the start is zero or negative and the loop is skipped.
        for (int i = rowsCount - rowSubTags.length; i > 0; i--) {
            CubaXmlUtil.addSubTag(rowsTag, "row");
        }
    }
}
