/*
 * Turns the remote service entries that SpringXmlParser finds in this Spring XML file into Service
 * objects. Each tag maps to one cached Service, and the whole lookup runs inside a read action.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.serviced.SpringXmlParser;
import com.telsaria.studio.backend.util.CubaModificationTrackers;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class SpringConfig extends CubaConfigImpl {
    public SpringConfig(XmlFile file) {
        super(file);
    }

    public Collection<Service> getServices() {
        // Tags for which Service.create gives null are dropped, so the list can be shorter than
        // the number of entries.
        return ReadAction.compute(() -> StreamEx.of(
                SpringXmlParser.getInstance(getDocument().getProject()).getRemoteServiceEntries(this))
                .map(this::getOrCreateService)
                .nonNull()
                .toList());
    }

    @Nullable
    private Service getOrCreateService(XmlTag xmlTag) {
        return CachedValuesManager.getCachedValue(xmlTag, () -> {
            Service service = Service.create(xmlTag);

            // The cached Service is invalidated when either the tag changes or the project update
            // tracker moves.
            return new CachedValueProvider.Result(service,
                    xmlTag, CubaModificationTrackers.getProjectUpdateTracker(xmlTag.getProject()));
        });
    }
}
