/*
 * Builds, for five fixed interface names, a template holding the properties, field source text,
 * method snippets and imports an entity needs to implement that interface. Each builder fills
 * LinkedHashMaps keyed by the same property or method names, so insertion order is kept when the
 * pieces are emitted. The dispatcher marks every property of the result as a system property. Only
 * the Versioned template depends on the project: a base-group project gets a writable version with
 * a setter, while any other project gets a read-only version with only a getter. Any other name
 * throws UnsupportedOperationException.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.PropertyKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InterfaceTemplateFactory {

    /**
     * Matches the exact fully qualified interface name; each supported case passes its new
     * template through markSystemFields before returning it.
     */
    public static InterfaceTemplate createInterfaceTemplate(String interfaceName, Project project) {
        switch (interfaceName) {
            case "com.telsaria.cuba.core.entity.Versioned":
                return markSystemFields(createVersionedTemplate(project));
            case "com.telsaria.cuba.core.entity.SoftDelete":
                return markSystemFields(createSoftDeleteTemplate());
            case "com.telsaria.cuba.core.entity.Updatable":
                return markSystemFields(createUpdatableTemplate());
            case "com.telsaria.cuba.core.entity.Creatable":
                return markSystemFields(createCreatableTemplate());
            case "com.telsaria.cuba.core.entity.HasUuid":
                return markSystemFields(createHasUuidTemplate());
            default:
                throw new UnsupportedOperationException("Interface is not supported: " + interfaceName);
        }
    }

    /**
     * Mutates the template's Property objects in place and returns the same template, so the
     * properties map must already be set. Each builder here sets it.
     */
    private static InterfaceTemplate markSystemFields(InterfaceTemplate template) {
        for (Map.Entry<String, Property> entry : template.getProperties().entrySet()) {
            entry.getValue().setSystem(true);
        }
        return template;
    }

    /**
     * Two properties, createTs as a Time column CREATE_TS and createdBy as a String column
     * CREATED_BY. The "50" given to createdBy matches the length = 50 in its field text.
     */
    private static InterfaceTemplate createCreatableTemplate() {
        InterfaceTemplate template = new InterfaceTemplate();
        Map<String, Property> properties = new LinkedHashMap<>();
        properties.put("createTs", new Property("createTs", DataType.Time, PropertyKind.DATATYPE, "CREATE_TS", null));
        properties.put("createdBy", new Property("createdBy", DataType.String, PropertyKind.DATATYPE, "CREATED_BY", null, "50", true));

        // Field text is complete declaration source with a four-space indent, keyed like the
        // properties so each property has its field.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("createTs", "    @Column(name = \"CREATE_TS\")\n    protected Date createTs;");
        fields.put("createdBy", "    @Column(name = \"CREATED_BY\", length = 50)\n    protected String createdBy;");

        // Methods are keyed by method name. Each Method carries public modifiers and a fully
        // qualified return type, while the snippet text uses simple type names that rely on the
        // imports listed below.
        Map<String, MethodSnippet> methods = new LinkedHashMap<>();
        Method getCreateTs = new Method();
        getCreateTs.setName("getCreateTs");
        getCreateTs.setModifiers("public");
        getCreateTs.setType("java.util.Date");
        methods.put("getCreateTs", new MethodSnippet(getCreateTs, "    @Override\n    public Date getCreateTs() {\n        return createTs;\n    }"));

        Method setCreateTs = new Method();
        setCreateTs.setName("setCreateTs");
        setCreateTs.setModifiers("public");
        setCreateTs.setType("void");
        // Signature and parameter names are parallel arrays with one entry each, here
        // java.util.Date and createTs. Getters set neither.
        setCreateTs.setSignature(new String[]{"java.util.Date"});
        setCreateTs.setParamNames(new String[]{"createTs"});
        methods.put("setCreateTs", new MethodSnippet(setCreateTs, "    @Override\n    public void setCreateTs(Date createTs) {\n        this.createTs = createTs;\n    }"));

        Method getCreatedBy = new Method();
        getCreatedBy.setName("getCreatedBy");
        getCreatedBy.setModifiers("public");
        getCreatedBy.setType("java.lang.String");
        methods.put("getCreatedBy", new MethodSnippet(getCreatedBy, "    @Override\n    public String getCreatedBy() {\n        return createdBy;\n    }"));

        Method setCreatedBy = new Method();
        setCreatedBy.setName("setCreatedBy");
        setCreatedBy.setModifiers("public");
        setCreatedBy.setType("void");
        setCreatedBy.setSignature(new String[]{"java.lang.String"});
        setCreatedBy.setParamNames(new String[]{"createdBy"});
        methods.put("setCreatedBy", new MethodSnippet(setCreatedBy, "    @Override\n    public void setCreatedBy(String createdBy) {\n        this.createdBy = createdBy;\n    }"));

        // Date and Column are needed because the field and method text use the simple names Date
        // and @Column.
        List<String> imports = new ArrayList<>();
        imports.add("java.util.Date");
        imports.add("javax.persistence.Column");

        template.setImports(imports);
        template.setMethods(methods);
        template.setProperties(properties);
        template.setFields(fields);
        return template;
    }

    /**
     * Same shape as the Creatable template, with the UPDATE_TS and UPDATED_BY columns and their
     * getters and setters.
     */
    private static InterfaceTemplate createUpdatableTemplate() {
        InterfaceTemplate template = new InterfaceTemplate();
        Map<String, Property> properties = new LinkedHashMap<>();
        properties.put("updateTs", new Property("updateTs", DataType.Time, PropertyKind.DATATYPE, "UPDATE_TS", null));
        properties.put("updatedBy", new Property("updatedBy", DataType.String, PropertyKind.DATATYPE, "UPDATED_BY", null, "50", true));

        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("updateTs", "    @Column(name = \"UPDATE_TS\")\n    protected Date updateTs;");
        fields.put("updatedBy", "    @Column(name = \"UPDATED_BY\", length = 50)\n    protected String updatedBy;");

        Map<String, MethodSnippet> methods = new LinkedHashMap<>();
        Method getUpdateTs = new Method();
        getUpdateTs.setName("getUpdateTs");
        getUpdateTs.setModifiers("public");
        getUpdateTs.setType("java.util.Date");
        methods.put("getUpdateTs", new MethodSnippet(getUpdateTs, "    @Override\n    public Date getUpdateTs() {\n        return updateTs;\n    }"));

        Method setUpdateTs = new Method();
        setUpdateTs.setName("setUpdateTs");
        setUpdateTs.setModifiers("public");
        setUpdateTs.setType("void");
        setUpdateTs.setSignature(new String[]{"java.util.Date"});
        setUpdateTs.setParamNames(new String[]{"updateTs"});
        methods.put("setUpdateTs", new MethodSnippet(setUpdateTs, "    @Override\n    public void setUpdateTs(Date updateTs) {\n        this.updateTs = updateTs;\n    }"));

        Method getUpdatedBy = new Method();
        getUpdatedBy.setName("getUpdatedBy");
        getUpdatedBy.setModifiers("public");
        getUpdatedBy.setType("java.lang.String");
        methods.put("getUpdatedBy", new MethodSnippet(getUpdatedBy, "    @Override\n    public String getUpdatedBy() {\n        return updatedBy;\n    }"));

        Method setUpdatedBy = new Method();
        setUpdatedBy.setName("setUpdatedBy");
        setUpdatedBy.setModifiers("public");
        setUpdatedBy.setType("void");
        setUpdatedBy.setSignature(new String[]{"java.lang.String"});
        setUpdatedBy.setParamNames(new String[]{"updatedBy"});
        methods.put("setUpdatedBy", new MethodSnippet(setUpdatedBy, "    @Override\n    public void setUpdatedBy(String updatedBy) {\n        this.updatedBy = updatedBy;\n    }"));

        List<String> imports = new ArrayList<>();
        imports.add("java.util.Date");
        imports.add("javax.persistence.Column");

        template.setImports(imports);
        template.setMethods(methods);
        template.setProperties(properties);
        template.setFields(fields);
        return template;
    }

    /**
     * Same shape as Creatable for the DELETE_TS and DELETED_BY columns, plus one extra method,
     * isDeleted, that has no field or property of its own.
     */
    private static InterfaceTemplate createSoftDeleteTemplate() {
        InterfaceTemplate template = new InterfaceTemplate();
        Map<String, Property> properties = new LinkedHashMap<>();
        properties.put("deleteTs", new Property("deleteTs", DataType.Time, PropertyKind.DATATYPE, "DELETE_TS", null));
        properties.put("deletedBy", new Property("deletedBy", DataType.String, PropertyKind.DATATYPE, "DELETED_BY", null, "50", true));

        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("deleteTs", "    @Column(name = \"DELETE_TS\")\n    protected Date deleteTs;");
        fields.put("deletedBy", "    @Column(name = \"DELETED_BY\", length = 50)\n    protected String deletedBy;");

        Map<String, MethodSnippet> methods = new LinkedHashMap<>();
        Method getDeleteTs = new Method();
        getDeleteTs.setName("getDeleteTs");
        getDeleteTs.setModifiers("public");
        getDeleteTs.setType("java.util.Date");
        methods.put("getDeleteTs", new MethodSnippet(getDeleteTs, "    @Override\n    public Date getDeleteTs() {\n        return deleteTs;\n    }"));

        Method setDeleteTs = new Method();
        setDeleteTs.setName("setDeleteTs");
        setDeleteTs.setModifiers("public");
        setDeleteTs.setType("void");
        setDeleteTs.setSignature(new String[]{"java.util.Date"});
        setDeleteTs.setParamNames(new String[]{"deleteTs"});
        methods.put("setDeleteTs", new MethodSnippet(setDeleteTs, "    @Override\n    public void setDeleteTs(Date deleteTs) {\n        this.deleteTs = deleteTs;\n    }"));

        Method getDeletedBy = new Method();
        getDeletedBy.setName("getDeletedBy");
        getDeletedBy.setModifiers("public");
        getDeletedBy.setType("java.lang.String");
        methods.put("getDeletedBy", new MethodSnippet(getDeletedBy, "    @Override\n    public String getDeletedBy() {\n        return deletedBy;\n    }"));

        Method setDeletedBy = new Method();
        setDeletedBy.setName("setDeletedBy");
        setDeletedBy.setModifiers("public");
        setDeletedBy.setType("void");
        setDeletedBy.setSignature(new String[]{"java.lang.String"});
        setDeletedBy.setParamNames(new String[]{"deletedBy"});
        methods.put("setDeletedBy", new MethodSnippet(setDeletedBy, "    @Override\n    public void setDeletedBy(String deletedBy) {\n        this.deletedBy = deletedBy;\n    }"));

        // isDeleted returns java.lang.Boolean derived from the field, true exactly when deleteTs
        // is not null.
        Method isDeleted = new Method();
        isDeleted.setName("isDeleted");
        isDeleted.setModifiers("public");
        isDeleted.setType("java.lang.Boolean");
        methods.put("isDeleted", new MethodSnippet(isDeleted, "    @Override\n    public Boolean isDeleted() {\n        return deleteTs != null;\n    }"));

        // The setters run in a different order from the other builders, but all four parts are
        // still filled before return.
        template.setMethods(methods);
        template.setProperties(properties);
        template.setFields(fields);

        List<String> imports = new ArrayList<>();
        imports.add("java.util.Date");
        imports.add("javax.persistence.Column");
        template.setImports(imports);
        return template;
    }

    /**
     * One uuid property of DataType.UUID in column UUID, with a getter and setter. Its imports are
     * Column and java.util.UUID for the simple names in the text.
     */
    private static InterfaceTemplate createHasUuidTemplate() {
        Map<String, Object> fields = new LinkedHashMap<>();
        // This field is declared private, while the fields of the other templates are protected.
        fields.put("uuid", "    @Column(name = \"UUID\")\n    private UUID uuid;");

        Map<String, Property> properties = new LinkedHashMap<>();
        properties.put("uuid", new Property("uuid", DataType.UUID, PropertyKind.DATATYPE, "UUID", null));

        Map<String, MethodSnippet> methods = new LinkedHashMap<>();
        Method uuid = new Method();
        uuid.setName("getUuid");
        uuid.setModifiers("public");
        uuid.setType("java.util.UUID");
        methods.put("getUuid", new MethodSnippet(uuid, "    @Override\n    public UUID getUuid() {\n        return uuid;\n    }"));
        Method setUuid = new Method();
        setUuid.setName("setUuid");
        setUuid.setModifiers("public");
        setUuid.setType("void");
        setUuid.setSignature(new String[]{"java.util.UUID"});
        setUuid.setParamNames(new String[]{"uuid"});
        methods.put("setUuid", new MethodSnippet(setUuid, "    @Override\n    public void setUuid(UUID uuid) {\n        this.uuid = uuid;\n    }"));

        List<String> imports = new ArrayList<>();
        imports.add("javax.persistence.Column");
        imports.add("java.util.UUID");

        InterfaceTemplate template = new InterfaceTemplate();
        template.setImports(imports);
        template.setMethods(methods);
        template.setFields(fields);
        template.setProperties(properties);
        return template;
    }

    private static InterfaceTemplate createVersionedTemplate(Project project) {
        // Decides from the project's base-projects group whether version may be written. The
        // property flags and the presence of a setter below both depend on this value.
        boolean baseProject = ProjectGroups.isBase(project.getBaseProjectsGroup());
        Map<String, Object> fields = new LinkedHashMap<>();
        // The field carries @Version and a non-nullable VERSION column, which is why Version is
        // among the imports.
        fields.put("version", "    @Version\n" +
                "    @Column(name = \"VERSION\", nullable = false)\n" +
                "    protected Integer version;");

        Map<String, Property> properties = new LinkedHashMap<>();
        Property versionProp = new Property("version", DataType.Integer, PropertyKind.DATATYPE, "VERSION", null);
        // Read-only unless the project is in the base group, and mandatory in every case, matching
        // nullable = false in the field text.
        versionProp.setReadOnly(!baseProject);
        versionProp.setMandatory(true);
        properties.put("version", versionProp);

        Map<String, MethodSnippet> methods = new LinkedHashMap<>();
        Method getVersion = new Method();
        getVersion.setName("getVersion");
        getVersion.setModifiers("public");
        getVersion.setType("java.lang.Integer");
        methods.put("getVersion", new MethodSnippet(getVersion, "    @Override\n    public Integer getVersion() {\n        return version;\n    }"));

        // The setter is added only for base-group projects, so any other project gets a
        // getter-only version.
        if (baseProject) {
            Method setVersion = new Method();
            setVersion.setName("setVersion");
            setVersion.setModifiers("public");
            setVersion.setType("void");
            setVersion.setSignature(new String[]{"java.lang.Integer"});
            setVersion.setParamNames(new String[]{"version"});
            methods.put("setVersion", new MethodSnippet(setVersion, "    @Override\n    public void setVersion(Integer version) {\n        this.version = version;\n    }"));
        }
        // No Date import is needed here because the version field and methods use Integer.
        List<String> imports = new ArrayList<>();
        imports.add("javax.persistence.Column");
        imports.add("javax.persistence.Version");

        InterfaceTemplate versionTemplate = new InterfaceTemplate();
        versionTemplate.setImports(imports);
        versionTemplate.setMethods(methods);
        versionTemplate.setFields(fields);
        versionTemplate.setProperties(properties);
        return versionTemplate;
    }
}
