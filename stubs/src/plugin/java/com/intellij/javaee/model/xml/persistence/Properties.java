// Stand-in for the IDE's JPA plug-in's com.intellij.javaee.model.xml.persistence.Properties (not in kotlin-compiler): the properties of a
// persistence unit in persistence.xml.
package com.intellij.javaee.model.xml.persistence;

import java.util.List;

public interface Properties {
    List<Property> getProperties();

    Property addProperty();
}
