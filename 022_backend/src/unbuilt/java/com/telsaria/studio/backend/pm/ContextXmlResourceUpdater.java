package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DbProperties;
import com.intellij.psi.xml.XmlTag;

import javax.annotation.Nullable;

/**
 * The file tag may be null, so implementations must handle its absence.
 */
public interface ContextXmlResourceUpdater {

    /**
     * Updates a resource tag of a context.xml file.
     */
    void updateContextXmlResource(XmlTag resource, @Nullable XmlTag file, String base, DbProperties dbProperties);
}
