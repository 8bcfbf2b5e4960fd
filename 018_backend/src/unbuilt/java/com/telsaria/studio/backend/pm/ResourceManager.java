/*
 * Contract for extensions registered under the CUBA.resourceManager extension point, each working
 * on an XML tree given by its root tag together with datastore and database-property models.
 * findManager picks the implementation whose accepts returns true for that root, and the other
 * methods are then called on it.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResourceManager {
    ExtensionPointName<ResourceManager> RESOURCE_UPDATER = ExtensionPointName.create("CUBA.resourceManager");

    boolean accepts(@NotNull XmlTag rootTag);

    @Nullable
    static ResourceManager findManager(@NotNull XmlTag rootTag) {
        // Returns the first accepting extension the stream yields, or null when none accepts.
        return RESOURCE_UPDATER.extensions()
                .filter(manager -> manager.accepts(rootTag))
                .findFirst().orElse(null);
    }

    @Nullable XmlTag findResourceTag(XmlTag rootTag, RdbmsStore mainDatasource);

    void removeNotExistentDataStores(XmlTag rootTag, List<DataStore> dataStores);

    void updateResource(XmlTag rootTag, @Nullable XmlTag resourceTag, String datasourceName, DbProperties datasourceDbProperties);

    void updateAdditionalResource(@NotNull XmlTag rootTag);
}
