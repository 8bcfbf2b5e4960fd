package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Updates data store resources in configuration files that may use different technologies.
 */
public interface ResourceManager {

    /**
     * Implementations register under this extension point. When several accept the same tag, the
     * first one found wins, so overlap between implementations matters.
     */
    ExtensionPointName<ResourceManager> RESOURCE_UPDATER = ExtensionPointName.create("CUBA.resourceManager");

    /**
     * @param rootTag a root xml tag
     * @return {@link ResourceManager} instance based on contained data
     */
    @Nullable
    static ResourceManager findManager(@NotNull XmlTag rootTag) {
        // Returns null when no registered manager accepts the tag. Callers must handle that before
        // calling the update or remove methods.
        return RESOURCE_UPDATER.extensions()
                .filter(resourceManager -> resourceManager.accepts(rootTag))
                .findFirst()
                .orElse(null);
    }

    /**
     * Check is {@link ResourceManager} works with given <code>tag</code>.
     * Must check this method result before {@link #updateResource(XmlTag, XmlTag, String, DbProperties)}
     * or {@link #removeDataStore(XmlTag, RdbmsStore)}
     *
     * @param tag a root xml tag from any configuration file to recognize who is able to update it
     * @return true if current {@link ResourceManager} is ready to operate given <code>tag</code>
     */
    boolean accepts(@NotNull XmlTag tag);

    /**
     * Find resource tag by the {@link RdbmsStore} or <code>null</code> if not exist
     *
     * @param rootTag  a root xml tag
     * @param rdbmsStore rdbms store which is connected with resource tag
     * @return resource tag
     */
    @Nullable
    XmlTag findResourceTag(XmlTag rootTag, RdbmsStore rdbmsStore);

    /**
     * Remove data store from prepared configuration file with given <code>rdbmsStore</code> name
     * @param rootTag a root xml tag from configuration file which contains wrong data store
     * @param rdbmsStore a data store which need to remove
     */
    void removeDataStore(@NotNull XmlTag rootTag, RdbmsStore rdbmsStore);

    /**
     * Clean xml from not used data stores
     *
     * @param rootTag   a root xml tag
     * @param rdbmsStore a list of used data store which are not need to remove
     */
    void removeNotExistentDataStores(XmlTag rootTag, List<DataStore> rdbmsStore);

    /**
     * Update resource tag or create new one nested into given <code>rootTag</code>.
     * It's up to the final realization of {@link ResourceManager} which technology to use for it.
     *
     * @param rootTag    a root xml tag which contains resource with data storage configuration information
     * @param resource   {@link XmlTag} which already exists and need to update it or null to create new one
     * @param rdbmsStore data source name
     * @param dbProperty a wrapper for properties of resource which need to be set in data source configuration
     */
    void updateResource(XmlTag rootTag, @Nullable("Null means new resource") XmlTag resource,
                               String rdbmsStore, DbProperties dbProperty);

}
