/*
 * A Spring XML config document that exposes its remote service entries as Service wrappers and the
 * qualified names of the beans it extends. Both are computed inside a read action through
 * SpringXmlParser.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.serviced.SpringXmlParser;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.xml.XmlFile;

import java.util.Collection;
import java.util.Set;

import one.util.streamex.StreamEx;

public class SpringConfig extends CubaConfigImpl {
    private SpringXmlParser springXmlParser;

    public SpringConfig(XmlFile document) {
        super(document);
        springXmlParser = SpringXmlParser.getInstance(document.getProject());
    }

    public Collection<Service> getServices() {
        // An entry whose tag lacks a key or value, or whose value names an unresolvable class,
        // maps to null and is dropped.
        return ReadAction.compute(() -> StreamEx.of(SpringXmlParser.getInstance(getDocument().getProject()).getRemoteServiceEntries(this))
                .map(Service::getInstance)
                .nonNull()
                .toList());
    }

    public Set<String> getExtendedBeansFqn() {
        return ReadAction.compute(() -> springXmlParser.getExtendedBeansFqn(this));
    }
}
