/*
 * Change-tracking event for an XmlResource2 object, with no additions to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.XmlResource2;

public class DataModelEvent extends ChangeTrackingEvent<XmlResource2> {
    public DataModelEvent(XmlResource2 object, Object source) {
        super(object, source);
    }
}
