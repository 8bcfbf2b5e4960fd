/*
 * A SimpleDatatype subtype that also holds a Datatype in attrType, exposed through plain
 * accessors; both constructors only delegate to the superclass.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.common.model.SimpleDatatype;

public class EnumSimpleDatatype extends SimpleDatatype {
    private Datatype attrType;

    public EnumSimpleDatatype() {
        super();
    }

    public EnumSimpleDatatype(String name, String fqn, String idType) {
        super(name, fqn, idType);
    }

    public Datatype getAttrType() {
        return attrType;
    }

    public void setAttrType(Datatype attrType) {
        this.attrType = attrType;
    }
}
