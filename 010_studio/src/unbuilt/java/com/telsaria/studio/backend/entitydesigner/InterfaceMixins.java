/*
 * Supplies ready-made code fragments and attribute metadata for a fixed set of platform entity
 * interfaces, so an entity implementing one of them can be given the matching fields, accessors
 * and imports. forInterface picks a builder by fully qualified interface name and marks every
 * attribute that builder returns as a system attribute. Each builder fills one EntityMetadata with
 * attributes keyed by name, field source text, method descriptors paired with their source, and
 * import names. The boolean flag chooses Column or MetaProperty annotations and imports; in all
 * but the version builder it also decides whether attributes carry a column name.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MethodDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static builders, and every call creates new maps, attributes and descriptors, so one
 * result shares no maps with another.
 */
public class InterfaceMixins {

    /**
     * Names outside the five listed interfaces raise UnsupportedOperationException. The project is
     * passed on only to the version builder.
     */
    public static EntityMetadata forInterface(String ifName, Project project, boolean isJpa) {
        switch (ifName) {
            case "com.telsaria.cuba.core.entity.Versioned":
                return markSystemAttributes(versionedMixin(project, isJpa));
            case "com.telsaria.cuba.core.entity.SoftDelete":
                return markSystemAttributes(softDeleteMixin(isJpa));
            case "com.telsaria.cuba.core.entity.Updatable":
                return markSystemAttributes(updatableMixin(isJpa));
            case "com.telsaria.cuba.core.entity.Creatable":
                return markSystemAttributes(creatableMixin(isJpa));
            case "com.telsaria.cuba.core.entity.HasUuid":
                return markSystemAttributes(uuidMixin(isJpa));

            default:
                throw new UnsupportedOperationException("Interface is not supported: " + ifName);
        }
    }

    /**
     * Flags each attribute in the map returned by getEntities as system, in place, and returns the
     * same object so it can wrap a builder call directly.
     */
    private static EntityMetadata markSystemAttributes(EntityMetadata metadata) {
        for (Map.Entry<String, EntityAttribute> entry : metadata.getEntities().entrySet())
            entry.getValue().setSystem(true);

        return metadata;
    }

    private static EntityMetadata creatableMixin(boolean persistent) {
        EntityMetadata metadata = new EntityMetadata();

        Map<String, EntityAttribute> entityAttrs = new LinkedHashMap<>();
        String createTsColumn = persistent ? "CREATE_TS" : null;
        String createdByColumn = persistent ? "CREATED_BY" : null;
        // The String attribute uses the seven-argument constructor, adding the length "50" and a
        // true flag that the timestamp attribute does not get.
        EntityAttribute createTs = new EntityAttribute("createTs", BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, createTsColumn, null);
        EntityAttribute createdBy = new EntityAttribute("createdBy", BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, createdByColumn, null, "50", true);
        entityAttrs.put("createTs", createTs);
        entityAttrs.put("createdBy", createdBy);

        Map<String, String> fieldNames = new LinkedHashMap<>();
        // Field and method texts are indented by four spaces, and only the annotation line ends in
        // a newline before the declaration.
        String createTsLine = persistent ? "    @Column(name = \"CREATE_TS\")\n" : "    @MetaProperty\n";
        String createdByLine = persistent ? "    @Column(name = \"CREATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        fieldNames.put("createTs", createTsLine + "    protected Date createTs;");
        fieldNames.put("createdBy", createdByLine + "    protected String createdBy;");

        // Each accessor is described twice under its method name as key. One part is a
        // MethodDescriptor with name, modifiers, fully qualified return type and, for setters,
        // parameter types and names. The other is the matching source text with @Override.
        Map<String, MethodSpec> views = new LinkedHashMap<>();
        MethodDescriptor getCreateTs = new MethodDescriptor();
        getCreateTs.setName("getCreateTs");
        getCreateTs.setModifiers("public");
        getCreateTs.setType("java.util.Date");
        views.put("getCreateTs", new MethodSpec(getCreateTs, "    @Override\n" +
                "    public Date getCreateTs() {\n" +
                "        return createTs;\n" +
                "    }"));

        MethodDescriptor setCreateTs = new MethodDescriptor();
        setCreateTs.setName("setCreateTs");
        setCreateTs.setModifiers("public");
        setCreateTs.setType("void");
        setCreateTs.setSignature(new String[]{"java.util.Date"});
        setCreateTs.setParamNames(new String[]{"createTs"});
        views.put("setCreateTs", new MethodSpec(setCreateTs, "    @Override\n" +
                "    public void setCreateTs(Date createTs) {\n" +
                "        this.createTs = createTs;\n" +
                "    }"));

        MethodDescriptor getCreatedBy = new MethodDescriptor();
        getCreatedBy.setName("getCreatedBy");
        getCreatedBy.setModifiers("public");
        getCreatedBy.setType("java.lang.String");
        views.put("getCreatedBy", new MethodSpec(getCreatedBy, "    @Override\n" +
                "    public String getCreatedBy() {\n" +
                "        return createdBy;\n" +
                "    }"));

        MethodDescriptor setCreatedBy = new MethodDescriptor();
        setCreatedBy.setName("setCreatedBy");
        setCreatedBy.setModifiers("public");
        setCreatedBy.setType("void");
        setCreatedBy.setSignature(new String[]{"java.lang.String"});
        setCreatedBy.setParamNames(new String[]{"createdBy"});
        views.put("setCreatedBy", new MethodSpec(setCreatedBy, "    @Override\n" +
                "    public void setCreatedBy(String createdBy) {\n" +
                "        this.createdBy = createdBy;\n" +
                "    }"));

        // Exactly two imports are listed: the annotation class matching the flag, and
        // java.util.Date for the timestamp field.
        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");

        // The import list is stored through setFieldNames and the field source map through
        // setTitles, as in every builder here.
        metadata.setFieldNames(imports);
        metadata.setViews(views);
        metadata.setEntities(entityAttrs);
        metadata.setTitles(fieldNames);

        return metadata;
    }

    /**
     * Same shape as the creation builder, for the update timestamp and updater name, mapped to the
     * UPDATE_TS and UPDATED_BY columns when persistent.
     */
    private static EntityMetadata updatableMixin(boolean persistent) {
        EntityMetadata metadata = new EntityMetadata();

        Map<String, EntityAttribute> entityAttrs = new LinkedHashMap<>();
        String updateTsColumn = persistent ? "UPDATE_TS" : null;
        String updatedByColumn = persistent ? "UPDATED_BY" : null;
        EntityAttribute updateTs = new EntityAttribute("updateTs", BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, updateTsColumn, null);
        EntityAttribute updatedBy = new EntityAttribute("updatedBy", BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, updatedByColumn, null, "50", true);
        entityAttrs.put("updateTs", updateTs);
        entityAttrs.put("updatedBy", updatedBy);

        Map<String, String> fieldNames = new LinkedHashMap<>();
        String updateTsLine = persistent ? "    @Column(name = \"UPDATE_TS\")\n" : "    @MetaProperty\n";
        String updatedByLine = persistent ? "    @Column(name = \"UPDATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        fieldNames.put("updateTs", updateTsLine + "    protected Date updateTs;");
        fieldNames.put("updatedBy", updatedByLine + "    protected String updatedBy;");

        Map<String, MethodSpec> views = new LinkedHashMap<>();
        MethodDescriptor getUpdateTs = new MethodDescriptor();
        getUpdateTs.setName("getUpdateTs");
        getUpdateTs.setModifiers("public");
        getUpdateTs.setType("java.util.Date");
        views.put("getUpdateTs", new MethodSpec(getUpdateTs, "    @Override\n" +
                "    public Date getUpdateTs() {\n" +
                "        return updateTs;\n" +
                "    }"));

        MethodDescriptor setUpdateTs = new MethodDescriptor();
        setUpdateTs.setName("setUpdateTs");
        setUpdateTs.setModifiers("public");
        setUpdateTs.setType("void");
        setUpdateTs.setSignature(new String[]{"java.util.Date"});
        setUpdateTs.setParamNames(new String[]{"updateTs"});
        views.put("setUpdateTs", new MethodSpec(setUpdateTs, "    @Override\n" +
                "    public void setUpdateTs(Date updateTs) {\n" +
                "        this.updateTs = updateTs;\n" +
                "    }"));

        MethodDescriptor getUpdatedBy = new MethodDescriptor();
        getUpdatedBy.setName("getUpdatedBy");
        getUpdatedBy.setModifiers("public");
        getUpdatedBy.setType("java.lang.String");
        views.put("getUpdatedBy", new MethodSpec(getUpdatedBy, "    @Override\n" +
                "    public String getUpdatedBy() {\n" +
                "        return updatedBy;\n" +
                "    }"));

        MethodDescriptor setUpdatedBy = new MethodDescriptor();
        setUpdatedBy.setName("setUpdatedBy");
        setUpdatedBy.setModifiers("public");
        setUpdatedBy.setType("void");
        setUpdatedBy.setSignature(new String[]{"java.lang.String"});
        setUpdatedBy.setParamNames(new String[]{"updatedBy"});
        views.put("setUpdatedBy", new MethodSpec(setUpdatedBy, "    @Override\n" +
                "    public void setUpdatedBy(String updatedBy) {\n" +
                "        this.updatedBy = updatedBy;\n" +
                "    }"));

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");

        metadata.setFieldNames(imports);
        metadata.setViews(views);
        metadata.setEntities(entityAttrs);
        metadata.setTitles(fieldNames);

        return metadata;
    }

    /**
     * Same two-attribute shape for deletion, with DELETE_TS and DELETED_BY columns, plus a fifth
     * accessor.
     */
    private static EntityMetadata softDeleteMixin(boolean persistent) {
        EntityMetadata metadata = new EntityMetadata();

        Map<String, EntityAttribute> entityAttrs = new LinkedHashMap<>();
        String deleteTsColumn = persistent ? "DELETE_TS" : null;
        String deletedByColumn = persistent ? "DELETED_BY" : null;
        EntityAttribute deleteTs = new EntityAttribute("deleteTs", BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, deleteTsColumn, null);
        EntityAttribute deletedBy = new EntityAttribute("deletedBy", BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, deletedByColumn, null, "50", true);
        entityAttrs.put("deleteTs", deleteTs);
        entityAttrs.put("deletedBy", deletedBy);

        Map<String, String> fieldNames = new LinkedHashMap<>();
        String deleteTsLine = persistent ? "    @Column(name = \"DELETE_TS\")\n" : "    @MetaProperty\n";
        String deletedByLine = persistent ? "    @Column(name = \"DELETED_BY\", length = 50)\n" : "    @MetaProperty\n";
        fieldNames.put("deleteTs", deleteTsLine + "    protected Date deleteTs;");
        fieldNames.put("deletedBy", deletedByLine + "    protected String deletedBy;");

        Map<String, MethodSpec> views = new LinkedHashMap<>();
        MethodDescriptor getDeleteTs = new MethodDescriptor();
        getDeleteTs.setName("getDeleteTs");
        getDeleteTs.setModifiers("public");
        getDeleteTs.setType("java.util.Date");
        views.put("getDeleteTs", new MethodSpec(getDeleteTs, "    @Override\n" +
                "    public Date getDeleteTs() {\n" +
                "        return deleteTs;\n" +
                "    }"));

        MethodDescriptor setDeleteTs = new MethodDescriptor();
        setDeleteTs.setName("setDeleteTs");
        setDeleteTs.setModifiers("public");
        setDeleteTs.setType("void");
        setDeleteTs.setSignature(new String[]{"java.util.Date"});
        setDeleteTs.setParamNames(new String[]{"deleteTs"});
        views.put("setDeleteTs", new MethodSpec(setDeleteTs, "    @Override\n" +
                "    public void setDeleteTs(Date deleteTs) {\n" +
                "        this.deleteTs = deleteTs;\n" +
                "    }"));

        MethodDescriptor getDeletedBy = new MethodDescriptor();
        getDeletedBy.setName("getDeletedBy");
        getDeletedBy.setModifiers("public");
        getDeletedBy.setType("java.lang.String");
        views.put("getDeletedBy", new MethodSpec(getDeletedBy, "    @Override\n" +
                "    public String getDeletedBy() {\n" +
                "        return deletedBy;\n" +
                "    }"));

        MethodDescriptor setDeletedBy = new MethodDescriptor();
        setDeletedBy.setName("setDeletedBy");
        setDeletedBy.setModifiers("public");
        setDeletedBy.setType("void");
        setDeletedBy.setSignature(new String[]{"java.lang.String"});
        setDeletedBy.setParamNames(new String[]{"deletedBy"});
        views.put("setDeletedBy", new MethodSpec(setDeletedBy, "    @Override\n" +
                "    public void setDeletedBy(String deletedBy) {\n" +
                "        this.deletedBy = deletedBy;\n" +
                "    }"));

        // isDeleted has no backing attribute or field text, only a method spec whose body derives
        // the answer from deleteTs being non-null.
        MethodDescriptor isDeleted = new MethodDescriptor();
        isDeleted.setName("isDeleted");
        isDeleted.setModifiers("public");
        isDeleted.setType("java.lang.Boolean");
        views.put("isDeleted", new MethodSpec(isDeleted, "    @Override\n" +
                "    public Boolean isDeleted() {\n" +
                "        return deleteTs != null;\n" +
                "    }"));

        metadata.setViews(views);
        metadata.setEntities(entityAttrs);
        metadata.setTitles(fieldNames);

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");
        metadata.setFieldNames(imports);

        return metadata;
    }

    /**
     * Describes a single UUID attribute. Unlike the other builders, its field is private, and the
     * second import is java.util.UUID rather than Date.
     */
    private static EntityMetadata uuidMixin(boolean persistent) {
        Map<String, String> fieldNames = new LinkedHashMap<>();
        String uuidLine = persistent ? "    @Column(name = \"UUID\")\n" : "    @MetaProperty\n";
        fieldNames.put("uuid", uuidLine + "    private UUID uuid;");

        Map<String, EntityAttribute> entityAttrs = new LinkedHashMap<>();
        String uuidColumn = persistent ? "UUID" : null;
        EntityAttribute uuid = new EntityAttribute("uuid", BasicDatatype.UUID, EntityAttribute.MappingType.DATATYPE, uuidColumn, null);
        entityAttrs.put("uuid", uuid);

        Map<String, MethodSpec> views = new LinkedHashMap<>();
        MethodDescriptor getUuid = new MethodDescriptor();
        getUuid.setName("getUuid");
        getUuid.setModifiers("public");
        getUuid.setType("java.util.UUID");
        views.put("getUuid", new MethodSpec(getUuid, "    @Override\n" +
                "    public UUID getUuid() {\n" +
                "        return uuid;\n" +
                "    }"));

        MethodDescriptor setUuid = new MethodDescriptor();
        setUuid.setName("setUuid");
        setUuid.setModifiers("public");
        setUuid.setType("void");
        setUuid.setSignature(new String[]{"java.util.UUID"});
        setUuid.setParamNames(new String[]{"uuid"});
        views.put("setUuid", new MethodSpec(setUuid, "    @Override\n" +
                "    public void setUuid(UUID uuid) {\n" +
                "        this.uuid = uuid;\n" +
                "    }"));

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.UUID");

        EntityMetadata metadata = new EntityMetadata();
        metadata.setFieldNames(imports);
        metadata.setViews(views);
        metadata.setTitles(fieldNames);
        metadata.setEntities(entityAttrs);

        return metadata;
    }

    private static EntityMetadata versionedMixin(Project project, boolean isJpa) {
        // Editability is read from the project's base projects group; a non-editable version
        // becomes a read-only attribute and gets no setter.
        boolean editable = ProjectUtils.isVersionEditable(project.getBaseProjectsGroup());

        Map<String, String> fieldNames = new LinkedHashMap<>();

        // @Version always sits above the column or meta-property line, so with isJpa true the text
        // reads "@Version", then "@Column(name = \"VERSION\", nullable = false)", then "protected
        // Integer version;".
        String columnLine = isJpa ? "    @Column(name = \"VERSION\", nullable = false)\n" : "    @MetaProperty\n";
        fieldNames.put("version",
                "    @Version\n" +
                        columnLine +
                        "    protected Integer version;");

        Map<String, EntityAttribute> entityAttrs = new LinkedHashMap<>();
        // Unlike the other builders, the column name VERSION is set whatever isJpa is, and the
        // attribute is always mandatory.
        EntityAttribute version = new EntityAttribute("version", BasicDatatype.Integer, EntityAttribute.MappingType.DATATYPE, "VERSION", null);
        version.setReadOnly(!editable);
        version.setMandatory(true);
        entityAttrs.put("version", version);

        Map<String, MethodSpec> views = new LinkedHashMap<>();
        MethodDescriptor getVersion = new MethodDescriptor();
        getVersion.setName("getVersion");
        getVersion.setModifiers("public");
        getVersion.setType("java.lang.Integer");
        views.put("getVersion", new MethodSpec(getVersion, "    @Override\n" +
                "    public Integer getVersion() {\n" +
                "        return version;\n" +
                "    }"));
        // The setter is added only when the version is editable, so the views map holds one or two
        // entries.
        if (editable) {
            MethodDescriptor setVersion = new MethodDescriptor();
            setVersion.setName("setVersion");
            setVersion.setModifiers("public");
            setVersion.setType("void");
            setVersion.setSignature(new String[]{"java.lang.Integer"});
            setVersion.setParamNames(new String[]{"version"});
            views.put("setVersion", new MethodSpec(setVersion, "    @Override\n" +
                    "    public void setVersion(Integer version) {\n" +
                    "        this.version = version;\n" +
                    "    }"));
        }

        List<String> imports = new ArrayList<>();
        // JPA imports Column and Version; the non-JPA branch imports MetaProperty and Version,
        // since @Version is prepended in both.
        if (isJpa) {
            imports.add("javax.persistence.Column");
            imports.add("javax.persistence.Version");
        } else {
            imports.add("com.telsaria.chile.core.annotations.MetaProperty");
            imports.add("javax.persistence.Version");
        }

        EntityMetadata metadata = new EntityMetadata();
        metadata.setFieldNames(imports);
        metadata.setViews(views);
        metadata.setTitles(fieldNames);
        metadata.setEntities(entityAttrs);

        return metadata;
    }


}
