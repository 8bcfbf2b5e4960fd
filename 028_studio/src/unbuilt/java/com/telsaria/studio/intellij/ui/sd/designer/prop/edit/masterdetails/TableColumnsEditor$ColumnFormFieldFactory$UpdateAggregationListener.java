package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TableColumnsEditor$ColumnFormFieldFactory$UpdateAggregationListener implements PropertyChangeListener {

    final TableColumnsEditor$ColumnFormFieldFactory factory;

    TableColumnsEditor$ColumnFormFieldFactory$UpdateAggregationListener(TableColumnsEditor$ColumnFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Unboxing assumes a non-null Boolean. The four aggregation fields follow the checkbox and
        // keep their values while hidden.
        boolean show = (boolean) evt.getNewValue();
        String[] toShow = new String[] {
                "aggregationEditable",
                "aggregationType",
                "aggregationValueDescription",
                "aggregationStrategyClass"
        };
        for (String s : toShow) {
            factory.form.setVisibleField(s, show);
        }
    }

}
