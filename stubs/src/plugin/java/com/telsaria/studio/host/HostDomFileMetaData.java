// Stands in for the IDE's bean of its dom.fileMetaData point (the XML DOM framework, not in
// kotlin-compiler): one DOM file description that plugin.xml declares (its implementation; no
// rootTagName is declared, so the description's isMyFile decides), created when first asked for.
package com.telsaria.studio.host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.AbstractExtensionPointBean;
import com.intellij.util.xml.DomFileDescription;
import com.intellij.util.xmlb.annotations.Attribute;

public class HostDomFileMetaData extends AbstractExtensionPointBean {
    /** The DomFileDescription subclass. */
    @Attribute("implementation")
    public String implementation;

    private DomFileDescription<?> description;

    public synchronized DomFileDescription<?> getDescription() {
        if (description == null) {
            description = instantiateClass(implementation, ApplicationManager.getApplication().getPicoContainer());
        }
        return description;
    }
}
