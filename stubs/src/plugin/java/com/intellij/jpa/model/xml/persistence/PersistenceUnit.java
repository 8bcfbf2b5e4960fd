// Stand-in for the IDE's JPA plug-in's com.intellij.jpa.model.xml.persistence.PersistenceUnit (not in kotlin-compiler): a persistence
// unit of persistence.xml, its provider class and properties.
package com.intellij.jpa.model.xml.persistence;

import com.intellij.util.xml.GenericDomValue;

public interface PersistenceUnit {
    GenericDomValue<String> getProvider();

    Properties getProperties();
}
