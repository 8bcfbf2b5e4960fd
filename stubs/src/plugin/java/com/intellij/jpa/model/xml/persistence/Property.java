// Stand-in for the IDE's JPA plug-in's com.intellij.jpa.model.xml.persistence.Property (not in kotlin-compiler): a property of a
// persistence unit in persistence.xml, its name and value.
package com.intellij.jpa.model.xml.persistence;

import com.intellij.util.xml.GenericAttributeValue;

public interface Property {
    GenericAttributeValue<String> getName();

    GenericAttributeValue<String> getValue();

    void undefine();
}
