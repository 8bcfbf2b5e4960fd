package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

public class UnknownDatatype extends SimpleDatatype {

    /**
     * Shared stand-in for a type that could not be resolved; its names are all "unknown".
     */
    public static final UnknownDatatype INSTANCE = new UnknownDatatype(UnknownClassInfo.INSTANCE);

    /**
     * Copies package, class name and label from the given datatype. A null datatype throws
     * NullPointerException.
     */
    public UnknownDatatype(Datatype datatype) {
        super(datatype.getPackageName(), datatype.getClassName(), datatype.getLabel());
    }
}
