/*
 * Writes a grid's "rows" count into the XML by resizing the "row" children of its "rows" subtag to
 * match. Surplus rows are deleted from the end and missing ones are appended.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.primitives.Ints;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

public class GridRowsComponentProperty extends IntegerComponentProperty {
    public GridRowsComponentProperty() {
        super("rows", null, GridLayout.class);
    }

    @Override
    protected void _toXml(XmlTag value, Object object) {
        // -1 acts as a sentinel. Unparsable strings and values of other types leave it negative,
        // so the XML is left untouched.
        int rowCount = -1;
        if (object instanceof String){
            Integer tryParse = Ints.tryParse((String) object);
            if (tryParse != null) {
                rowCount = tryParse;
            }
        }
        else if (object instanceof Integer) {
            rowCount = (Integer) object;
        }

        if (rowCount < 0)
            return;

        // If there is no "rows" child, nothing is written; the tag is not created.
        XmlTag rows = value.findFirstSubTag("rows");
        if(rows == null)
            return;


        XmlTag[] rowsCollection = rows.findSubTags("row");

        // Surplus rows are deleted from the end. For example, a count of 2 with 4 rows present
        // deletes indices 2 and 3.
        for (int i = rowCount; i < rowsCollection.length; i++) {
            rowsCollection[i].delete();
        }

        // Missing rows are appended. For example, a count of 5 with 3 rows present adds 2. The
        // loop does not run when the count is at or below the existing number.
        for (int i = rowCount - rowsCollection.length; i > 0; i--) {
            CubaXmlUtil.addSubTag(rows, "row");
        }
    }
}
