/*
 * Models a grid columns element whose column subtags become GridColumnValue children; the column
 * count comes from the count attribute or, without it, from the number of children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.intellij.psi.xml.XmlTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridColumnsValue extends ValueModel {
    private Logger log = LoggerFactory.getLogger(getClass());

    public static final String COLUMNS = "columns";
    public static final String COUNT = "count";

    public GridColumnsValue() {
        xmlName = COLUMNS;
    }

    @Override
    protected void readChildren(XmlTag rootTag) {
        for (XmlTag subTag : rootTag.findSubTags(GridColumnValue.COLUMN)) {
            GridColumnValue column = new GridColumnValue();
            column.fromXml(subTag);
            getChildren().add(column);
        }
    }

    @Override
    public void toXml(XmlTag parentElement) {
        // The warning is logged only after writing, when neither count nor any column is present;
        // the tag itself is still written.
        super.toXml(parentElement);

        if (Strings.isNullOrEmpty(getPropertyValue(COUNT))
                && getChildren().isEmpty()) {
            log.warn("Grid columns element is empty");
        }
    }

    public int getColumnsCount() {
        // Count "3" gives 3 even with five columns; a non-numeric count throws
        // NumberFormatException.
        return getPropertyValue(COUNT) != null ? Integer.valueOf((String) getPropertyValue(COUNT))
                : getChildren().size();
    }
}
