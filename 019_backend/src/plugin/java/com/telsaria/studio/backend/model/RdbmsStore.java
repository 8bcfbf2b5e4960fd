/*
 * Describes a relational data store of the project: its database connection properties, how its
 * data source is provided, an optional persistence config, and whether Gradle tasks exist to
 * create or update its schema. All constructors chain into the first one, which builds the
 * properties from the database type and the project namespace. When no type is given, HSQL is
 * used. updateGenerateDdlTypeFromGradle derives the DDL mode from the core module's Gradle task
 * names, which getCreateDbTaskName and getUpdateDbTaskName build from the store name.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.StudioGradleUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RdbmsStore extends DataStore {
    public static final String TYPE = "RdbmsStore";

    private DbProperties dbProperties;

    private PersistenceConfig persistenceConfig;

    protected DataStoreProviderId provider;
    /**
     * Volatile because it is written from a callback that can run after
     * updateGenerateDdlTypeFromGradle has returned, possibly on another thread. It is never null;
     * see setGenerateDdlType.
     */
    protected volatile GenerateDdlType generateDdlType = GenerateDdlType.NO;

    public RdbmsStore(@Nullable String name, @NotNull String projectNamespace, @NotNull DbType dbType, DataStoreProviderId provider) {
        super();
        dbProperties = DbProperties.create(dbType, projectNamespace);
        this.provider = provider;
        // A null name leaves whatever name the DataStore constructor set untouched.
        if (name != null) {
            setName(name);
        }
    }

    public RdbmsStore(@NotNull String projectNamespace, @NotNull DbType dbType, DataStoreProviderId provider) {
        this((String) null, projectNamespace, dbType, provider);
    }

    public RdbmsStore(@NotNull StudioProject project, @NotNull DbType dbType, DataStoreProviderId provider) {
        this((String) null, project.getNamespace(), dbType, provider);
    }

    public RdbmsStore(@Nullable String name, @NotNull StudioProject project, DataStoreProviderId provider) {
        this(name, project.getNamespace(), DbType.HSQL, provider);
    }

    public RdbmsStore(@NotNull StudioProject project, DataStoreProviderId provider) {
        this((String) null, project, provider);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Main stores are labelled Main whatever their name. A store named reports gives reports
        // (descriptor) with a custom URL, reports: descriptor with a non-empty standard URL, and
        // just reports when the URL is empty.
        String desc = this instanceof MainDataStore || "_MAIN_".equals(name) ? "Main" : name;
        if (dbProperties.isCustomUrl())
            desc += " (" + dbProperties.getDescriptor() + ")";
        else if (StringUtil.isNotEmpty(dbProperties.getUrl()))
            desc += ": " + dbProperties.getDescriptor();
        return desc;
    }

    public DbProperties getDbProperties() {
        return dbProperties;
    }

    public void setDbProperties(DbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    public String getDataSourceJndiName() {
        // Only JNDI providers carry a JNDI name; any other provider, null included, makes this
        // throw.
        if (!(provider instanceof DataStoreProviderId.JNDI)) {
            throw new IllegalStateException();
        }
        return ((DataStoreProviderId.JNDI) provider).getJndiName();
    }

    public String getPersistenceXmlLocation(StudioProject studioProject) {
        // For example, a store named reports gives <root>/reports-persistence.xml.
        return studioProject.getRootPath() + "/" + this.name + "-persistence.xml";
    }

    public DataStoreProviderId getProvider() {
        return provider;
    }

    public void setProvider(DataStoreProviderId provider) {
        this.provider = provider;
    }

    public PersistenceConfig getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    @NotNull
    public GenerateDdlType getGenerateDdlType() {
        return generateDdlType;
    }

    public void setGenerateDdlType(@Nullable GenerateDdlType generateDdlType) {
        // Null is stored as NO so the getter can keep its @NotNull contract.
        this.generateDdlType = generateDdlType == null ? GenerateDdlType.NO : generateDdlType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RdbmsStore that = (RdbmsStore) o;
        // persistenceConfig takes part in neither equality nor hashCode.
        return Objects.equals(dbProperties, that.dbProperties) &&
                Objects.equals(provider, that.provider) &&
                Objects.equals(generateDdlType, that.generateDdlType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dbProperties, provider.hashCode(), generateDdlType);
    }

    public void updateGenerateDdlTypeFromGradle(@NotNull Project project) {
        // Resetting first means the early return below, or an empty task set, leaves NO rather
        // than a value from an earlier call.
        setGenerateDdlType(GenerateDdlType.NO);

        // Skip the task check for an in-memory HSQL database
        if (dbProperties instanceof HsqlInMemDbProperties) {
            return;
        }

        // The check is deferred until the external projects manager is initialized, so readers may
        // still see NO for a while after this method returns.
        ExternalProjectsManager.getInstance(project).runWhenInitialized(() -> {
            Set<String> tasks = StudioGradleUtil.getAllGradleTasks(project, CubaModule.CORE);
            if (tasks.isEmpty()) {
                // No Gradle tasks found, nothing to check
                return;
            }

            boolean hasCreateDbTask = tasks.contains(getCreateDbTaskName());
            boolean hasUpdateDbTask = tasks.contains(getUpdateDbTaskName());

            // Both tasks give CREATE_AND_UPDATE and the update task alone gives UPDATE_ONLY; a
            // create task without an update task leaves NO.
            if (hasCreateDbTask && hasUpdateDbTask) {
                setGenerateDdlType(GenerateDdlType.CREATE_AND_UPDATE);
            } else if (hasUpdateDbTask) {
                setGenerateDdlType(GenerateDdlType.UPDATE_ONLY);
            }
        });
    }

    @NotNull
    public String getCreateDbTaskName() {
        // Task names use the lower-cased store name, so a store named Reports is matched against
        // createDb_reports and updateDb_reports.
        return "createDb_" + StringUtil.toLowerCase(getName());
    }

    @NotNull
    public String getUpdateDbTaskName() {
        return "updateDb_" + StringUtil.toLowerCase(getName());
    }

    /**
     * Ordered by capability, with each later constant adding to the one before; isUpdatable and
     * isCreatable read that order.
     */
    public enum GenerateDdlType {
        NO,

        UPDATE_ONLY,

        CREATE_AND_UPDATE;

        public boolean isUpdatable() {
            return this == UPDATE_ONLY || this == CREATE_AND_UPDATE;
        }

        public boolean isCreatable() {
            return this == CREATE_AND_UPDATE;
        }
    }
}
