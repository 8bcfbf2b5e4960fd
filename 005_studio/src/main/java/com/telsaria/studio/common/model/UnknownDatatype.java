package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

public class UnknownDatatype extends SimpleDatatype {

    /**
     * Copies package, class name and label from the given datatype. A null datatype throws
     * NullPointerException.
     */
    public UnknownDatatype(Datatype datatype) {
        super(datatype.getPackageName(), datatype.getClassName(), datatype.getLabel());
    }
}
