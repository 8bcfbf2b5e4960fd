/*
 * A simple datatype that also carries an attribute datatype, attrType; neither constructor sets
 * it, so it stays null until setAttrType is called.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

public class EnumSimpleDatatype extends SimpleDatatype {

    private Datatype attrType;

    public EnumSimpleDatatype() {
    }

    public EnumSimpleDatatype(String packageName, String className, String label) {
        super(packageName, className, label);
    }

    public Datatype getAttrType() {
        return attrType;
    }

    public void setAttrType(Datatype attrType) {
        this.attrType = attrType;
    }
}
