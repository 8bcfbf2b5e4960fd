/*
 * Models a grid's columns element. Its column count comes from the count attribute when that
 * parses as an integer, and otherwise from the number of column children read from the column
 * sub-tags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlTag;

public class GridColumnsValue extends ValueModel {
	
    private Logger log = Logger.getInstance(getClass());

	public static final String COLUMNS = "columns";
	public static final String COUNT= "count"; 
	
	public GridColumnsValue() {
		xmlName = COLUMNS;
	}
	
	@Override
	protected void readChildren(XmlTag tag) {
        for (XmlTag subTag : tag.findSubTags(GridColumnValue.COLUMN)) {
	        GridColumnValue value = new GridColumnValue();
	        value.fromXml(subTag);
	        getChildren().add(value);
	    }
	}

    @Override
    public void toXml(XmlTag tag) {
        // The warning comes after the normal write and only logs; an element with no count and no
        // children is still written.
        super.toXml(tag);
        if (Strings.isNullOrEmpty((String)getPropertyValue(COUNT)) && getChildren().isEmpty()) {
            log.warn("Grid columns element is empty");
        }       
    }
    

    public int getColumnsCount() {
        // For example, count "3" gives 3. A count of "x3" fails to parse, so the method falls back
        // to the number of column children, as it does when count is absent.
        if (getPropertyValue(COUNT) != null) {
            try {
                return Integer.valueOf((String)getPropertyValue(COUNT)); 
            } catch (NumberFormatException e){}
        }
        return getChildren().size();
    }
    
	@Override
	public String toString() {
	    return String.valueOf(getColumnsCount());
	}
}
