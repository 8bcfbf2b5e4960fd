/*
 * Builds an EntityCatalog for an entity that implements one of five supported interfaces, given
 * the interface's fully qualified name. The catalog holds attribute models, field declaration
 * source snippets, getter/setter MethodTemplates and import names. forInterface sends the name to
 * one private mixin builder, then markSystem flags every attribute model that builder produced as
 * system. The persistent flag makes each mixin choose between @Column fields with real column
 * names and @MetaProperty fields whose AttributeModel column is null. Only the Versioned mixin
 * reads the Project, whose base project group decides whether the version attribute is read-only
 * and whether a setter is emitted. No state is kept between calls, and every mixin creates its own
 * new EntityCatalog.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.common.model.AttributeModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.AttributeType2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, only static factory methods, so it is never instantiated.
 */
public class EntityInterfaceBuilder {

    /**
     * Matches i exactly, case included, against the five names; any other value throws
     * UnsupportedOperationException, and a null i throws NullPointerException from the String
     * switch. Example: "com.telsaria.cuba.core.entity.SoftDelete" with persistent true gives
     * deleteTs and deletedBy with columns DELETE_TS and DELETED_BY, plus the isDeleted template,
     * with both attributes marked system.
     */
    public static EntityCatalog forInterface(String i, Project p, boolean persistent) {
        switch (i){
            case "com.telsaria.cuba.core.entity.Versioned":
                return markSystem(versionedMixin(p, persistent));
            case "com.telsaria.cuba.core.entity.SoftDelete":
                return markSystem(softDeleteMixin(persistent));
            case "com.telsaria.cuba.core.entity.Updatable":
                return markSystem(updatableMixin(persistent));
            case "com.telsaria.cuba.core.entity.Creatable":
                return markSystem(creatableMixin(persistent));
            case "com.telsaria.cuba.core.entity.HasUuid":
                return markSystem(hasUuidMixin(persistent));
            default: {
                throw new UnsupportedOperationException("Interface is not supported: " + i);
            }
        }
    }

    /**
     * Changes the catalog in place, setting system on each AttributeModel in getEntityModels, and
     * returns the same instance. Labels, imports and method templates are not touched. Every mixin
     * sets entity models before returning, which this loop depends on.
     */
    private static EntityCatalog markSystem(EntityCatalog cat) {
        for (Map.Entry<String, AttributeModel> attribute : cat.getEntityModels().entrySet()) {
            attribute.getValue().setSystem(true);
        }
        return cat;
    }

    /**
     * Describes a createTs Date attribute and a createdBy String attribute. The attribute map and
     * the label map are keyed by the attribute name, while the method map is keyed by the method
     * name. All maps are LinkedHashMaps, so insertion order, timestamp before user, is kept.
     */
    private static EntityCatalog creatableMixin(boolean persistent) {
        EntityCatalog cat = new EntityCatalog();
        LinkedHashMap<String, AttributeModel> attrs = new LinkedHashMap<>();
        // column belongs to the timestamp attribute and columnName to the user attribute; both are
        // null when not persistent.
        String column = persistent ? "CREATE_TS" : null;
        String columnName = persistent ? "CREATED_BY" : null;
        attrs.put("createTs", new AttributeModel("createTs", AttributeType2.Time, MappingType.DATATYPE, column, null));
        // createdBy uses the seven-argument AttributeModel constructor with "50" and true. The
        // persistent label below also declares length = 50 for this column.
        attrs.put("createdBy", new AttributeModel("createdBy", AttributeType2.String, MappingType.DATATYPE, columnName, null, "50", true));

        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        // Each label value is the complete source of a field declaration: the annotation on its
        // own line, then the field, with four-space indentation. The annotation chosen here must
        // agree with the first import added below.
        String tsAnn = persistent ? "    @Column(name = \"CREATE_TS\")\n" : "    @MetaProperty\n";
        String byAnn = persistent ? "    @Column(name = \"CREATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        labels.put("createTs", tsAnn + "    protected Date createTs;");
        labels.put("createdBy", byAnn + "    protected String createdBy;");

        // Each MethodTemplate pairs a MethodModel with the method's full source text, @Override
        // and signature included. The MethodModel holds the name, the modifiers, the return type
        // as a fully qualified name and, for setters, parameter types and names at matching
        // indexes.
        LinkedHashMap<String, MethodTemplate> methods = new LinkedHashMap<>();
        MethodModel m = new MethodModel();
        m.setName("getCreateTs");
        m.setModifiers("public");
        m.setType("java.util.Date");
        methods.put("getCreateTs", new MethodTemplate(m, "    @Override\n" +
                "    public Date getCreateTs() {\n" +
                "        return createTs;\n" +
                "    }"));
        // A new MethodModel is created for each template because the previous instance is already
        // stored in the map; changing it would alter that template.
        m = new MethodModel();
        m.setName("setCreateTs");
        m.setModifiers("public");
        m.setType("void");
        // Getters leave signature and parameter names unset, while setters give exactly one type
        // and one name at index 0.
        m.setSignature(new String[]{"java.util.Date"});
        m.setParamNames(new String[]{"createTs"});
        methods.put("setCreateTs", new MethodTemplate(m, "    @Override\n" +
                "    public void setCreateTs(Date createTs) {\n" +
                "        this.createTs = createTs;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("getCreatedBy");
        m.setModifiers("public");
        m.setType("java.lang.String");
        methods.put("getCreatedBy", new MethodTemplate(m, "    @Override\n" +
                "    public String getCreatedBy() {\n" +
                "        return createdBy;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("setCreatedBy");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.lang.String"});
        m.setParamNames(new String[]{"createdBy"});
        methods.put("setCreatedBy", new MethodTemplate(m, "    @Override\n" +
                "    public void setCreatedBy(String createdBy) {\n" +
                "        this.createdBy = createdBy;\n" +
                "    }"));

        List<String> imports = new ArrayList<>();
        // Column is imported when persistent and MetaProperty otherwise, matching the label
        // annotations. Date is needed by both the field and the accessors.
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");

        // Imports are stored through setEntityNames and method templates through
        // setEntityAttributes. Anything reading the catalog must use the matching getters.
        cat.setEntityNames(imports);
        cat.setEntityAttributes(methods);
        cat.setEntityModels(attrs);
        cat.setEntityLabels(labels);
        return cat;
    }

    /**
     * Mirrors creatableMixin for updateTs and updatedBy, with columns UPDATE_TS and UPDATED_BY
     * when persistent.
     */
    private static EntityCatalog updatableMixin(boolean persistent) {
        EntityCatalog cat = new EntityCatalog();
        LinkedHashMap<String, AttributeModel> attrs = new LinkedHashMap<>();
        String column = persistent ? "UPDATE_TS" : null;
        String columnName = persistent ? "UPDATED_BY" : null;
        attrs.put("updateTs", new AttributeModel("updateTs", AttributeType2.Time, MappingType.DATATYPE, column, null));
        // Uses the same "50" and true constructor arguments as the other user-name attributes,
        // matching length = 50 in its persistent label.
        attrs.put("updatedBy", new AttributeModel("updatedBy", AttributeType2.String, MappingType.DATATYPE, columnName, null, "50", true));

        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        String tsAnn = persistent ? "    @Column(name = \"UPDATE_TS\")\n" : "    @MetaProperty\n";
        String byAnn = persistent ? "    @Column(name = \"UPDATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        labels.put("updateTs", tsAnn + "    protected Date updateTs;");
        labels.put("updatedBy", byAnn + "    protected String updatedBy;");

        LinkedHashMap<String, MethodTemplate> methods = new LinkedHashMap<>();
        MethodModel m = new MethodModel();
        m.setName("getUpdateTs");
        m.setModifiers("public");
        m.setType("java.util.Date");
        methods.put("getUpdateTs", new MethodTemplate(m, "    @Override\n" +
                "    public Date getUpdateTs() {\n" +
                "        return updateTs;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("setUpdateTs");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.util.Date"});
        m.setParamNames(new String[]{"updateTs"});
        methods.put("setUpdateTs", new MethodTemplate(m, "    @Override\n" +
                "    public void setUpdateTs(Date updateTs) {\n" +
                "        this.updateTs = updateTs;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("getUpdatedBy");
        m.setModifiers("public");
        m.setType("java.lang.String");
        methods.put("getUpdatedBy", new MethodTemplate(m, "    @Override\n" +
                "    public String getUpdatedBy() {\n" +
                "        return updatedBy;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("setUpdatedBy");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.lang.String"});
        m.setParamNames(new String[]{"updatedBy"});
        methods.put("setUpdatedBy", new MethodTemplate(m, "    @Override\n" +
                "    public void setUpdatedBy(String updatedBy) {\n" +
                "        this.updatedBy = updatedBy;\n" +
                "    }"));

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");

        cat.setEntityNames(imports);
        cat.setEntityAttributes(methods);
        cat.setEntityModels(attrs);
        cat.setEntityLabels(labels);
        return cat;
    }

    /**
     * Mirrors creatableMixin for deleteTs and deletedBy, with columns DELETE_TS and DELETED_BY. It
     * also adds an isDeleted template that has no attribute model or label of its own.
     */
    private static EntityCatalog softDeleteMixin(boolean persistent) {
        EntityCatalog cat = new EntityCatalog();
        LinkedHashMap<String, AttributeModel> attrs = new LinkedHashMap<>();
        String column = persistent ? "DELETE_TS" : null;
        String columnName = persistent ? "DELETED_BY" : null;
        attrs.put("deleteTs", new AttributeModel("deleteTs", AttributeType2.Time, MappingType.DATATYPE, column, null));
        attrs.put("deletedBy", new AttributeModel("deletedBy", AttributeType2.String, MappingType.DATATYPE, columnName, null, "50", true));

        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        String tsAnn = persistent ? "    @Column(name = \"DELETE_TS\")\n" : "    @MetaProperty\n";
        String byAnn = persistent ? "    @Column(name = \"DELETED_BY\", length = 50)\n" : "    @MetaProperty\n";
        labels.put("deleteTs", tsAnn + "    protected Date deleteTs;");
        labels.put("deletedBy", byAnn + "    protected String deletedBy;");

        LinkedHashMap<String, MethodTemplate> methods = new LinkedHashMap<>();
        MethodModel m = new MethodModel();
        m.setName("getDeleteTs");
        m.setModifiers("public");
        m.setType("java.util.Date");
        methods.put("getDeleteTs", new MethodTemplate(m, "    @Override\n" +
                "    public Date getDeleteTs() {\n" +
                "        return deleteTs;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("setDeleteTs");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.util.Date"});
        m.setParamNames(new String[]{"deleteTs"});
        methods.put("setDeleteTs", new MethodTemplate(m, "    @Override\n" +
                "    public void setDeleteTs(Date deleteTs) {\n" +
                "        this.deleteTs = deleteTs;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("getDeletedBy");
        m.setModifiers("public");
        m.setType("java.lang.String");
        methods.put("getDeletedBy", new MethodTemplate(m, "    @Override\n" +
                "    public String getDeletedBy() {\n" +
                "        return deletedBy;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("setDeletedBy");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.lang.String"});
        m.setParamNames(new String[]{"deletedBy"});
        methods.put("setDeletedBy", new MethodTemplate(m, "    @Override\n" +
                "    public void setDeletedBy(String deletedBy) {\n" +
                "        this.deletedBy = deletedBy;\n" +
                "    }"));
        // isDeleted returns java.lang.Boolean, not boolean, and takes no parameters.
        m = new MethodModel();
        m.setName("isDeleted");
        m.setModifiers("public");
        m.setType("java.lang.Boolean");
        // The generated isDeleted derives its value from deleteTs: true once a delete timestamp is
        // set, and false while it is null.
        methods.put("isDeleted", new MethodTemplate(m, "    @Override\n" +
                "    public Boolean isDeleted() {\n" +
                "        return deleteTs != null;\n" +
                "    }"));
        cat.setEntityAttributes(methods);
        cat.setEntityModels(attrs);
        cat.setEntityLabels(labels);

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");

        cat.setEntityNames(imports);
        return cat;
    }

    /**
     * Describes a single uuid attribute of type UUID, with column UUID when persistent. It uses
     * the five-argument AttributeModel constructor, with no length argument.
     */
    private static EntityCatalog hasUuidMixin(boolean persistent) {
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        String ann = persistent ? "    @Column(name = \"UUID\")\n" : "    @MetaProperty\n";
        // Unlike the other mixins, this field snippet declares the field private rather than
        // protected.
        labels.put("uuid", ann + "    private UUID uuid;");

        LinkedHashMap<String, AttributeModel> attrs = new LinkedHashMap<>();
        String column = persistent ? "UUID" : null;
        attrs.put("uuid", new AttributeModel("uuid", AttributeType2.UUID, MappingType.DATATYPE, column, null));

        LinkedHashMap<String, MethodTemplate> methods = new LinkedHashMap<>();
        MethodModel m = new MethodModel();
        m.setName("getUuid");
        m.setModifiers("public");
        m.setType("java.util.UUID");
        methods.put("getUuid", new MethodTemplate(m, "    @Override\n" +
                "    public UUID getUuid() {\n" +
                "        return uuid;\n" +
                "    }"));
        m = new MethodModel();
        m.setName("setUuid");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.util.UUID"});
        m.setParamNames(new String[]{"uuid"});
        methods.put("setUuid", new MethodTemplate(m, "    @Override\n" +
                "    public void setUuid(UUID uuid) {\n" +
                "        this.uuid = uuid;\n" +
                "    }"));

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        // java.util.UUID is imported in place of Date because both the field and the accessors use
        // UUID.
        imports.add("java.util.UUID");

        EntityCatalog cat = new EntityCatalog();
        cat.setEntityNames(imports);
        cat.setEntityAttributes(methods);
        cat.setEntityLabels(labels);
        cat.setEntityModels(attrs);
        return cat;
    }

    /**
     * The only mixin whose result depends on the Project. When the core is not editable, the
     * version attribute is read-only and no setVersion template is produced.
     */
    private static EntityCatalog versionedMixin(Project p, boolean persistent) {
        // Computed once and used both for the read-only flag and for the setter condition below,
        // so the two always agree.
        boolean isCoreEditable = ProjectGroupUtils.isCoreEditable(p.getBaseProjectsGroup());

        // Entity Labels
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        // Persistent columns add nullable = false, matching setMandatory(true) on the attribute
        // model.
        String ann = persistent ? "    @Column(name = \"VERSION\", nullable = false)\n" : "    @MetaProperty\n";
        // @Version is always placed above the column or MetaProperty annotation, whichever
        // persistent selects.
        labels.put("version", "    @Version\n" + ann + "    protected Integer version;");

        // Entity attributes
        LinkedHashMap<String, AttributeModel> attrs = new LinkedHashMap<>();
        String column = persistent ? "VERSION" : null;
        AttributeModel r = new AttributeModel("version", AttributeType2.Integer, MappingType.DATATYPE, column, null);
        // Read-only is the opposite of isCoreEditable. Example: isCoreEditable false gives
        // readOnly true, and the method map then holds only getVersion.
        r.setReadOnly(!isCoreEditable);
        r.setMandatory(true);
        attrs.put("version", r);

        // Entity methods
        LinkedHashMap<String, MethodTemplate> methods = new LinkedHashMap<>();
        MethodModel m = new MethodModel();
        m.setName("getVersion");
        m.setModifiers("public");
        m.setType("java.lang.Integer");
        methods.put("getVersion", new MethodTemplate(m, "    @Override\n" +
                "    public Integer getVersion() {\n" +
                "        return version;\n" +
                "    }"));
        // setVersion is generated only when the core is editable, which keeps the generated class
        // consistent with the read-only attribute.
        if (isCoreEditable) {
            m = new MethodModel();
            m.setName("setVersion");
            m.setModifiers("public");
            m.setType("void");
            m.setSignature(new String[]{"java.lang.Integer"});
            m.setParamNames(new String[]{"version"});
            methods.put("setVersion", new MethodTemplate(m, "    @Override\n" +
                    "    public void setVersion(Integer version) {\n" +
                    "        this.version = version;\n" +
                    "    }"));
        }

        // Entity imports
        List<String> imports = new ArrayList<>();
        // javax.persistence.Version is added in both branches because the label always carries
        // @Version. Only the second annotation's import differs.
        if (persistent) {
            imports.add("javax.persistence.Column");
            imports.add("javax.persistence.Version");
        } else {
            imports.add("com.telsaria.chile.core.annotations.MetaProperty");
            imports.add("javax.persistence.Version");
        }

        EntityCatalog cat = new EntityCatalog();
        cat.setEntityNames(imports);
        cat.setEntityAttributes(methods);
        cat.setEntityLabels(labels);
        cat.setEntityModels(attrs);
        return cat;
    }
}
