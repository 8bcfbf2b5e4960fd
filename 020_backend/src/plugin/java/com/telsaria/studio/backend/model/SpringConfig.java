/*
 * Exposes the services and extended bean names declared in a Spring XML file, running each query
 * inside a read action and leaving the XML parsing to SpringXmlParser. Service objects are cached
 * per XML tag, so repeated calls reuse them until the tag or the project model changes.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.serviced.SpringXmlParser;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class SpringConfig extends CubaConfigImpl {

    private SpringXmlParser springXmlParser;

    public SpringConfig(XmlFile xmlFile) {
        super(xmlFile);
        springXmlParser = SpringXmlParser.getInstance(xmlFile.getProject());
    }

    /**
     * Each remote service entry tag becomes a Service through the per-tag cache; entries for which
     * no Service is built are dropped by nonNull.
     */
    public Collection<Service> getServices() {
        return ReadAction.compute(() -> StreamEx.of(
                SpringXmlParser.getInstance(getDocument().getProject())
                        .getRemoteServiceEntries(SpringConfig.this)
                )
                .map(SpringConfig::getOrCreateService)
                .nonNull()
                .toList());
    }

    public Set<String> getExtendedBeansFqn() {
        return ReadAction.compute(() -> springXmlParser.getExtendedBeansFqn(this));
    }

    @Nullable
    private static Service getOrCreateService(XmlTag xmlTag) {
        // The cached value is recomputed once either the tag or the StudioProject instance reports
        // a change.
        return CachedValuesManager.getCachedValue(xmlTag, () -> {
            Service service = Service.getInstance(xmlTag);
            return CachedValueProvider.Result.create(
                    service,
                    xmlTag,
                    StudioProject.getInstance(xmlTag.getProject())
            );
        });
    }
}
