/*
 * Turns the remote service entries that ServiceXmlParser finds in this XML config file into
 * Service objects. getServices collects the entry tags inside a read action, maps each tag to a
 * Service and drops tags for which no Service was produced.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.serviced.ServiceXmlParser;
import com.telsaria.studio.backend.util.CubaModificationTrackers;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class ServiceConfig extends CubaConfigImpl {

    public ServiceConfig(XmlFile file) {
        super(file);
    }

    public Collection<Service> getServices() {
        return ReadAction.compute(() -> StreamEx.of(ServiceXmlParser.getInstance(getDocument().getProject())
            .getRemoteServiceEntries(this))
            .map(this::getOrCreateService)
            .nonNull()
            .toList());
    }

    @Nullable
    private Service getOrCreateService(XmlTag xmlTag) {
        // The Service is cached on its tag and dropped when the tag changes or the project update
        // tracker moves, so repeated getServices calls reuse the same objects.
        return CachedValuesManager.getCachedValue(xmlTag, () -> {
            Service service = Service.getInstance(xmlTag);
            return new CachedValueProvider.Result<>(service, xmlTag,
                    CubaModificationTrackers.getProjectUpdateTracker(xmlTag.getProject()));
        });
    }
}
