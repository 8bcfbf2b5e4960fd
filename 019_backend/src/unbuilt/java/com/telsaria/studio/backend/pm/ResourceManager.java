/*
 * Extension point for handlers that edit data-store resource definitions inside an XML
 * configuration tree. findManager asks the registered extensions in order and returns the first
 * one whose accepts is true for the given root tag, or null if none accepts it. The other methods
 * then find, update, create or remove resource tags for RDBMS data stores under that root.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.Studio;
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
    /**
     * The extension point name is built through Studio.getEpName from "resourceManager".
     */
    ExtensionPointName<ResourceManager> RESOURCE_UPDATER =
            ExtensionPointName.create(Studio.getEpName("resourceManager"));

    static @Nullable ResourceManager findManager(@NotNull XmlTag rootTag) {
        return RESOURCE_UPDATER.extensions()
                .filter(resourceManager -> resourceManager.accepts(rootTag))
                .findFirst()
                .orElse(null);
    }

    boolean accepts(@NotNull XmlTag rootTag);
    @Nullable XmlTag findResourceTag(XmlTag rootTag, RdbmsStore dataStore);

    void removeDataStore(@NotNull XmlTag rootTag, RdbmsStore dataStore);
    void removeNotExistentDataStores(XmlTag rootTag, List<DataStore> dataStores);

    void updateResource(XmlTag rootTag,
                               @Nullable("Null means new resource") XmlTag sourceTag,
                               String resourceName, DbProperties dbProperties, Map<String, String> extra);
    /**
     * appName may be null.
     */
    DbProperties createDbProperties(XmlTag rootTag, @Nullable String appName);
}
