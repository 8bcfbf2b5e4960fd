package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The "columns" element of a grid layout: either a "count" attribute or one GridColumnValue child
 * per column.
 */
public class GridColumnsValue extends ValueModel {

    private Logger log = LoggerFactory.getLogger(getClass());

    public static final String COLUMNS = "columns";
    public static final String COUNT = "count";

    public GridColumnsValue() {
        xmlName = COLUMNS;
    }

    @Override
    protected void readChildren(Element element) {
        for (Element columnEl : DomUtil.getChildren(element, GridColumnValue.COLUMN)) {
            GridColumnValue column = new GridColumnValue();
            column.fromXml(columnEl);
            getChildren().add(column);
        }
    }

    @Override
    public void toXml(Element parentEl, App app) {
        super.toXml(parentEl, app);
        // The element is still written when empty; this only warns.
        if (Strings.isNullOrEmpty(getPropertyValue(COUNT))
                && getChildren().isEmpty()) {
            log.warn("Grid columns element is empty");
        }
    }

    /**
     * An explicit count wins over the number of column children. A non-numeric or empty count
     * throws NumberFormatException.
     */
    public int getColumnsCount() {
        return getPropertyValue(COUNT) != null ? Integer.valueOf((String) getPropertyValue(COUNT))
                : getChildren().size();
    }
}
