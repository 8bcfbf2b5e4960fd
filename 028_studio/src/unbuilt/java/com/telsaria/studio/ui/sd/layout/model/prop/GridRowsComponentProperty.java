/*
 * Reports a GridLayout's row count as the number of its grid rows. When saving, it makes the "row"
 * tags inside the layout's "rows" tag match that count by deleting extras from the end or
 * appending empty ones.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.primitives.Ints;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

public class GridRowsComponentProperty extends IntegerComponentProperty {

    public GridRowsComponentProperty() {
        super("rows", null, GridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        GridLayout gLayout = ((GridLayout) component);
        return gLayout.getGridRows().size();
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Stays -1 when the value is neither a parsable String nor an Integer, and the method then
        // returns without changes.
        int numRows = -1;

        if (value instanceof String) {
            Integer integer = Ints.tryParse((String) value);
            if (integer != null) {
                numRows = integer;
            }
        } else if (value instanceof Integer) {
            numRows = (Integer) value;
        }

        if (numRows < 0) return;

        XmlTag rows = root.findFirstSubTag("rows");
        // Without a rows tag nothing is written.
        if (rows == null) {
            return;
        }

        XmlTag[] rowsTag = rows.findSubTags("row");

        // Deletes tags past the count: with 5 tags and a count of 3, the tags at index 3 and 4 go.
        for (int i = numRows; i < rowsTag.length; i++) {
            rowsTag[i].delete();
        }

        // Appends the shortfall: with 2 tags and a count of 4, two row tags are added; when the
        // count is not larger the loop doesn't run.
        for (int i = numRows - rowsTag.length; i > 0; i--) {
            CubaXmlUtil.addSubTag(rows, "row");
        }
    }
}
