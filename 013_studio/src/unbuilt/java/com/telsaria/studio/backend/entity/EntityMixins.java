/*
 * Builds, for each of five persistence interfaces given by fully qualified name, an
 * EntityDescriptor holding what a generated entity class needs to implement that interface:
 * property metadata, Java field declarations, method metadata paired with method bodies, and
 * imports. byInterface is the only public entry point. It dispatches to a private factory and then
 * flags every property of the result as system through markSystem. Each factory fills a property
 * map, a field-source map, a method map and an import list, then stores them with setEntities,
 * setValues, setAttributes and setNames. Only the versioned mixin reads the project, whose base
 * projects group decides whether a setter is generated and whether the property is read-only.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMixins {

    /**
     * Interface names accepted by byInterface; a name must equal one of these exactly, character
     * for character, to select a mixin.
     */
    private static final String VERSIONED = "com.telsaria.cuba.core.entity.Versioned";
    private static final String SOFT_DELETE = "com.telsaria.cuba.core.entity.SoftDelete";
    private static final String UPDATABLE = "com.telsaria.cuba.core.entity.Updatable";
    private static final String CREATABLE = "com.telsaria.cuba.core.entity.Creatable";
    private static final String HAS_UUID = "com.telsaria.cuba.core.entity.HasUuid";

    /**
     * Returns a new descriptor on every call, since each factory allocates new maps and
     * MetaPropertyInfo objects, so a caller may change the result without affecting later calls.
     * Example: the CREATABLE name yields properties createTs and createdBy, both flagged system,
     * four accessor methods, and the imports java.util.Date and javax.persistence.Column. The
     * project is dereferenced only for VERSIONED; every other name ignores it.
     */
    public static EntityDescriptor byInterface(String name, Project project) {
        // A switch on a String throws NullPointerException when name is null, before any case is
        // compared.
        switch (name) {
            case VERSIONED:
                return markSystem(versionedMixin(project));
            case SOFT_DELETE:
                return markSystem(softDeleteMixin());
            case UPDATABLE:
                return markSystem(updatableMixin());
            case CREATABLE:
                return markSystem(creatableMixin());
            case HAS_UUID:
                return markSystem(hasUuidMixin());
            default:
                // Any other name, including one that differs only in case or package, ends here
                // with an exception rather than an empty descriptor.
                throw new UnsupportedOperationException("Interface is not supported: " + name);
        }
    }

    /**
     * Changes the descriptor in place and returns the same instance. It touches only the
     * MetaPropertyInfo values of the property map and leaves field sources, methods and imports as
     * they are. It runs after the factory has called setEntities, so it sees the properties the
     * factory built.
     */
    private static EntityDescriptor markSystem(EntityDescriptor entity) {
        for (Map.Entry<String, MetaPropertyInfo> propsEntry : entity.getEntities().entrySet()) {
            propsEntry.getValue().setSystem(true);
        }
        return entity;
    }

    /**
     * Builds the mixin for createTs and createdBy, each with a field declaration, a getter and a
     * setter.
     */
    private static EntityDescriptor creatableMixin() {
        EntityDescriptor entity = new EntityDescriptor();

        // Keyed by property name; LinkedHashMap keeps insertion order, so these properties, like
        // the fields and methods below, come back in the order they were put.
        Map<String, MetaPropertyInfo> entities = new LinkedHashMap<>();
        entities.put("createTs", new MetaPropertyInfo("createTs", DataType.Time, PropertyKind.DATATYPE,
                "CREATE_TS", null));
        // Uses the longer constructor; its "50" matches length = 50 on the CREATED_BY column in
        // the field source below, so the two have to be changed together.
        entities.put("createdBy", new MetaPropertyInfo("createdBy", DataType.String, PropertyKind.DATATYPE,
                "CREATED_BY", null, "50", true));

        // Maps each property name to the literal Java source of its field, indented four spaces
        // and annotated with its column; the keys are the same as those of the property map.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("createTs", "    @Column(name = \"CREATE_TS\")\n" +
                "    protected Date createTs;");
        values.put("createdBy", "    @Column(name = \"CREATED_BY\", length = 50)\n" +
                "    protected String createdBy;");

        // Keyed by method name. Each entry pairs MethodInfo metadata, which uses fully qualified
        // type names, with a body that uses simple names such as Date and so depends on the import
        // list built below.
        Map<String, GeneratedMethod> methods = new LinkedHashMap<>();
        // A getter sets no signature and no parameter names, which describes a method with no
        // arguments.
        MethodInfo getCreateTsMethod = new MethodInfo();
        getCreateTsMethod.setName("getCreateTs");
        getCreateTsMethod.setModifiers("public");
        getCreateTsMethod.setType("java.util.Date");
        methods.put("getCreateTs", new GeneratedMethod(getCreateTsMethod,
                "    @Override\n" +
                "    public Date getCreateTs() {\n" +
                "        return createTs;\n" +
                "    }" ));

        // A setter describes one parameter: the signature and paramNames arrays each hold one
        // element at the same index, and that type equals the getter's return type.
        MethodInfo setCreateTsMethod = new MethodInfo();
        setCreateTsMethod.setName("setCreateTs");
        setCreateTsMethod.setModifiers("public");
        setCreateTsMethod.setType("void");
        setCreateTsMethod.setSignature(new String[]{"java.util.Date"});
        setCreateTsMethod.setParamNames(new String[]{"createTs"});
        methods.put("setCreateTs", new GeneratedMethod(setCreateTsMethod,
                "    @Override\n" +
                        "    public void setCreateTs(Date createTs) {\n" +
                        "        this.createTs = createTs;\n" +
                        "    }" ));


        MethodInfo getCreatedByMethod = new MethodInfo();
        getCreatedByMethod.setName("getCreatedBy");
        getCreatedByMethod.setModifiers("public");
        getCreatedByMethod.setType("java.lang.String");
        methods.put("getCreatedBy", new GeneratedMethod(getCreatedByMethod,
                "    @Override\n" +
                "    public String getCreatedBy() {\n" +
                "        return createdBy;\n" +
                "    }" ));

        MethodInfo setCreatedByMethod = new MethodInfo();
        setCreatedByMethod.setName("setCreatedBy");
        setCreatedByMethod.setModifiers("public");
        setCreatedByMethod.setType("void");
        setCreatedByMethod.setSignature(new String[]{"java.lang.String"});
        setCreatedByMethod.setParamNames(new String[]{"createdBy"});
        methods.put("setCreatedBy", new GeneratedMethod(setCreatedByMethod,
                "    @Override\n" +
                "    public void setCreatedBy(String createdBy) {\n" +
                "        this.createdBy = createdBy;\n" +
                "    }" ));


        // Date covers the field and accessor types, and Column covers the annotation on each
        // field.
        List<String> imports = new ArrayList<>();
        imports.add("java.util.Date");
        imports.add("javax.persistence.Column");

        // All four parts go onto the descriptor; markSystem later reads back only the property
        // map.
        entity.setNames(imports);
        entity.setAttributes(methods);
        entity.setEntities(entities);
        entity.setValues(values);

        return entity;
    }

    /**
     * Same structure as creatableMixin, with update names and the columns UPDATE_TS and
     * UPDATED_BY. No code is shared between the mixins, so a change to one shape has to be
     * repeated in each factory.
     */
    private static EntityDescriptor updatableMixin() {
        EntityDescriptor entity = new EntityDescriptor();

        Map<String, MetaPropertyInfo> entities = new LinkedHashMap<>();
        entities.put("updateTs", new MetaPropertyInfo("updateTs", DataType.Time, PropertyKind.DATATYPE,
                "UPDATE_TS", null));
        // As with createdBy, the "50" here mirrors length = 50 on the UPDATED_BY column.
        entities.put("updatedBy", new MetaPropertyInfo("updatedBy", DataType.String, PropertyKind.DATATYPE,
                "UPDATED_BY", null, "50", true));

        Map<String, String> values = new LinkedHashMap<>();
        values.put("updateTs", "    @Column(name = \"UPDATE_TS\")\n" +
                "    protected Date updateTs;");
        values.put("updatedBy", "    @Column(name = \"UPDATED_BY\", length = 50)\n" +
                "    protected String updatedBy;");

        Map<String, GeneratedMethod> methods = new LinkedHashMap<>();
        MethodInfo getUpdateTsMethod = new MethodInfo();
        getUpdateTsMethod.setName("getUpdateTs");
        getUpdateTsMethod.setModifiers("public");
        getUpdateTsMethod.setType("java.util.Date");
        methods.put("getUpdateTs", new GeneratedMethod(getUpdateTsMethod,
                "    @Override\n" +
                        "    public Date getUpdateTs() {\n" +
                        "        return updateTs;\n" +
                        "    }" ));

        MethodInfo setUpdateTsMethod = new MethodInfo();
        setUpdateTsMethod.setName("setUpdateTs");
        setUpdateTsMethod.setModifiers("public");
        setUpdateTsMethod.setType("void");
        setUpdateTsMethod.setSignature(new String[]{"java.util.Date"});
        setUpdateTsMethod.setParamNames(new String[]{"updateTs"});
        methods.put("setUpdateTs", new GeneratedMethod(setUpdateTsMethod,
                "    @Override\n" +
                        "    public void setUpdateTs(Date updateTs) {\n" +
                        "        this.updateTs = updateTs;\n" +
                        "    }" ));


        MethodInfo getUpdatedByMethod = new MethodInfo();
        getUpdatedByMethod.setName("getUpdatedBy");
        getUpdatedByMethod.setModifiers("public");
        getUpdatedByMethod.setType("java.lang.String");
        methods.put("getUpdatedBy", new GeneratedMethod(getUpdatedByMethod,
                "    @Override\n" +
                        "    public String getUpdatedBy() {\n" +
                        "        return updatedBy;\n" +
                        "    }" ));

        MethodInfo setUpdatedByMethod = new MethodInfo();
        setUpdatedByMethod.setName("setUpdatedBy");
        setUpdatedByMethod.setModifiers("public");
        setUpdatedByMethod.setType("void");
        setUpdatedByMethod.setSignature(new String[]{"java.lang.String"});
        setUpdatedByMethod.setParamNames(new String[]{"updatedBy"});
        methods.put("setUpdatedBy", new GeneratedMethod(setUpdatedByMethod,
                "    @Override\n" +
                        "    public void setUpdatedBy(String updatedBy) {\n" +
                        "        this.updatedBy = updatedBy;\n" +
                        "    }" ));


        List<String> imports = new ArrayList<>();
        imports.add("java.util.Date");
        imports.add("javax.persistence.Column");

        entity.setNames(imports);
        entity.setAttributes(methods);
        entity.setEntities(entities);
        entity.setValues(values);

        return entity;
    }

    /**
     * Builds the mixin for deleteTs and deletedBy, plus isDeleted, a method with no field or
     * property of its own.
     */
    private static EntityDescriptor softDeleteMixin() {
        EntityDescriptor entity = new EntityDescriptor();

        Map<String, MetaPropertyInfo> entities = new LinkedHashMap<>();
        entities.put("deleteTs", new MetaPropertyInfo("deleteTs", DataType.Time, PropertyKind.DATATYPE,
                "DELETE_TS", null));
        entities.put("deletedBy", new MetaPropertyInfo("deletedBy", DataType.String, PropertyKind.DATATYPE,
                "DELETED_BY", null, "50", true));

        Map<String, String> values = new LinkedHashMap<>();
        values.put("deleteTs", "    @Column(name = \"DELETE_TS\")\n" +
                "    protected Date deleteTs;");
        values.put("deletedBy", "    @Column(name = \"DELETED_BY\", length = 50)\n" +
                "    protected String deletedBy;");

        Map<String, GeneratedMethod> methods = new LinkedHashMap<>();

        MethodInfo getDeleteTsMethod = new MethodInfo();
        getDeleteTsMethod.setName("getDeleteTs");
        getDeleteTsMethod.setModifiers("public");
        getDeleteTsMethod.setType("java.util.Date");
        methods.put("getDeleteTs", new GeneratedMethod(getDeleteTsMethod,
                "    @Override\n" +
                        "    public Date getDeleteTs() {\n" +
                        "        return deleteTs;\n" +
                        "    }" ));

        MethodInfo setDeleteTsMethod = new MethodInfo();
        setDeleteTsMethod.setName("setDeleteTs");
        setDeleteTsMethod.setModifiers("public");
        setDeleteTsMethod.setType("void");
        setDeleteTsMethod.setSignature(new String[]{"java.util.Date"});
        setDeleteTsMethod.setParamNames(new String[]{"deleteTs"});
        methods.put("setDeleteTs", new GeneratedMethod(setDeleteTsMethod,
                "    @Override\n" +
                        "    public void setDeleteTs(Date deleteTs) {\n" +
                        "        this.deleteTs = deleteTs;\n" +
                        "    }" ));


        MethodInfo getDeletedByMethod = new MethodInfo();
        getDeletedByMethod.setName("getDeletedBy");
        getDeletedByMethod.setModifiers("public");
        getDeletedByMethod.setType("java.lang.String");
        methods.put("getDeletedBy", new GeneratedMethod(getDeletedByMethod,
                "    @Override\n" +
                        "    public String getDeletedBy() {\n" +
                        "        return deletedBy;\n" +
                        "    }" ));

        MethodInfo setDeletedByMethod = new MethodInfo();
        setDeletedByMethod.setName("setDeletedBy");
        setDeletedByMethod.setModifiers("public");
        setDeletedByMethod.setType("void");
        setDeletedByMethod.setSignature(new String[]{"java.lang.String"});
        setDeletedByMethod.setParamNames(new String[]{"deletedBy"});
        methods.put("setDeletedBy", new GeneratedMethod(setDeletedByMethod,
                "    @Override\n" +
                        "    public void setDeletedBy(String deletedBy) {\n" +
                        "        this.deletedBy = deletedBy;\n" +
                        "    }" ));

        // isDeleted is computed, not stored: it returns true exactly when deleteTs is non-null, so
        // calling setDeleteTs(null) makes the entity read as not deleted. Its return type is the
        // boxed Boolean, although the body can only yield true or false.
        MethodInfo isDeletedMethod = new MethodInfo();
        isDeletedMethod.setName("isDeleted");
        isDeletedMethod.setModifiers("public");
        isDeletedMethod.setType("java.lang.Boolean");
        methods.put("isDeleted", new GeneratedMethod(isDeletedMethod,
                "    @Override\n" +
                        "    public Boolean isDeleted() {\n" +
                        "        return deleteTs != null;\n" +
                        "    }" ));

        entity.setAttributes(methods);
        entity.setEntities(entities);
        entity.setValues(values);

        List<String> imports = new ArrayList<>();
        imports.add("java.util.Date");
        imports.add("javax.persistence.Column");

        entity.setNames(imports);

        return entity;
    }

    /**
     * Builds the mixin for a single uuid property with a getter and a setter; it imports
     * java.util.UUID instead of Date.
     */
    private static EntityDescriptor hasUuidMixin() {

        Map<String, String> values = new LinkedHashMap<>();
        // This field is private, while the other mixins declare protected fields, so subclasses of
        // the generated class can reach uuid only through getUuid and setUuid.
        values.put("uuid", "    @Column(name = \"UUID\")\n" +
                "    private UUID uuid;");

        Map<String, MetaPropertyInfo> entities = new LinkedHashMap<>();
        // The property metadata uses DataType.UUID and the column name UUID, matching the field
        // annotation above.
        entities.put("uuid", new MetaPropertyInfo("uuid", DataType.UUID, PropertyKind.DATATYPE,
                "UUID", null));

        Map<String, GeneratedMethod> methods = new LinkedHashMap<>();

        MethodInfo getUuidMethod = new MethodInfo();
        getUuidMethod.setName("getUuid");
        getUuidMethod.setModifiers("public");
        getUuidMethod.setType("java.util.UUID");
        methods.put("getUuid", new GeneratedMethod(getUuidMethod,
                "    @Override\n" +
                        "    public UUID getUuid() {\n" +
                        "        return uuid;\n" +
                        "    }" ));

        MethodInfo setUuidMethod = new MethodInfo();
        setUuidMethod.setName("setUuid");
        setUuidMethod.setModifiers("public");
        setUuidMethod.setType("void");
        setUuidMethod.setSignature(new String[]{"java.util.UUID"});
        setUuidMethod.setParamNames(new String[]{"uuid"});
        methods.put("setUuid", new GeneratedMethod(setUuidMethod,
                "    @Override\n" +
                        "    public void setUuid(UUID uuid) {\n" +
                        "        this.uuid = uuid;\n" +
                        "    }" ));

        List<String> imports = new ArrayList<>();
        imports.add("javax.persistence.Column");
        imports.add("java.util.UUID");

        EntityDescriptor entity = new EntityDescriptor();
        entity.setNames(imports);
        entity.setAttributes(methods);
        entity.setValues(values);
        entity.setEntities(entities);

        return entity;
    }

    private static EntityDescriptor versionedMixin(Project project) {
        // Chooses between two shapes of the mixin from the project's base projects group: when
        // true, version is writable and gets a setter; when false, version is read-only and only
        // the getter is generated.
        boolean aboveFive = VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup());

        Map<String, String> values = new LinkedHashMap<>();
        // The field source is the same in both shapes: @Version plus a VERSION column declared
        // with nullable = false.
        values.put("version", "    @Version\n" +
                "    @Column(name = \"VERSION\", nullable = false)\n" +
                "    protected Integer version;");

        Map<String, MetaPropertyInfo> entities = new LinkedHashMap<>();
        MetaPropertyInfo version = new MetaPropertyInfo("version", DataType.Integer, PropertyKind.DATATYPE,
                "VERSION", null);
        // Read-only is the inverse of aboveFive; for example, aboveFive false gives readOnly true,
        // which matches the missing setVersion below.
        version.setReadOnly(!aboveFive);
        // Mandatory in both shapes, consistent with nullable = false on the column.
        version.setMandatory(true);
        entities.put("version", version);

        Map<String, GeneratedMethod> methods = new LinkedHashMap<>();

        MethodInfo getVersionMethod = new MethodInfo();
        getVersionMethod.setName("getVersion");
        getVersionMethod.setModifiers("public");
        getVersionMethod.setType("java.lang.Integer");
        methods.put("getVersion", new GeneratedMethod(getVersionMethod,
                "    @Override\n" +
                        "    public Integer getVersion() {\n" +
                        "        return version;\n" +
                        "    }" ));

        // Added only when aboveFive holds; otherwise the method map has one entry instead of two
        // and the generated class has no setVersion.
        if (aboveFive) {
            MethodInfo setVersionMethod = new MethodInfo();
            setVersionMethod.setName("setVersion");
            setVersionMethod.setModifiers("public");
            setVersionMethod.setType("void");
            setVersionMethod.setSignature(new String[]{"java.lang.Integer"});
            setVersionMethod.setParamNames(new String[]{"version"});
            methods.put("setVersion", new GeneratedMethod(setVersionMethod,
                    "    @Override\n" +
                            "    public void setVersion(Integer version) {\n" +
                            "        this.version = version;\n" +
                            "    }" ));
        }

        // Version is imported because the field carries @Version; no Date import is needed since
        // the only type is Integer.
        List<String> imports = new ArrayList<>();
        imports.add("javax.persistence.Column");
        imports.add("javax.persistence.Version");

        EntityDescriptor entity = new EntityDescriptor();
        entity.setNames(imports);
        entity.setAttributes(methods);
        entity.setValues(values);
        entity.setEntities(entities);

        return entity;
    }
}
