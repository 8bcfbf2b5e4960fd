/*
 * Extension point for handlers that edit data-store resource definitions in an XML descriptor.
 * findManager asks each registered extension, in the order the platform returns them, whether it
 * accepts the root tag. It returns the first one that does, or null. The chosen manager then
 * finds, creates, updates or removes the resource tag for an RdbmsStore and builds DbProperties
 * from the descriptor.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResourceManager {

    ExtensionPointName<ResourceManager> RESOURCE_UPDATER =
            ExtensionPointName.create("CUBA.resourceManager");

    @Nullable
    static ResourceManager findManager(@NotNull XmlTag rootTag) {
        return RESOURCE_UPDATER.extensions()
                .filter(resourceManager -> resourceManager.accepts(rootTag))
                .findFirst()
                .orElse(null);
    }

    boolean accepts(@NotNull XmlTag root);

    @Nullable
    XmlTag findResourceTag(XmlTag rootTag, RdbmsStore dataStore);

    void removeDataStore(@NotNull XmlTag rootTag, RdbmsStore dataStore);

    void removeNotExistentDataStores(XmlTag webXml, List<DataStore> dataStores);

    void updateResource(XmlTag rootTag, @Nullable("Null means new resource") XmlTag resourceTag,
                        String jndiName, DbProperties properties, Map<String, String> persistenceXml);

    /**
     * Will create DbProperties object for current manager
     */
    DbProperties createDbProperties(XmlTag rootTag, @Nullable String jndiName);
}
