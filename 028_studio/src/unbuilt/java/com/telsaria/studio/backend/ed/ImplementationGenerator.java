/*
 * Describes how to generate code for a fixed set of entity interfaces, as data rather than
 * finished classes. implementInterface picks one builder per supported interface name and passes
 * the result through fillSystemProperty, which flags every generated EntityAttributeModel as a
 * system attribute. Each builder returns a fresh Implementation holding four parts: attribute
 * models, field source snippets keyed by attribute name, method source snippets with Method
 * metadata keyed by method name, and the imports those snippets need. The persistent flag decides
 * between a @Column annotation with an upper-case database column name and a @MetaProperty
 * annotation with a null database name. LinkedHashMap is used throughout, so entries keep the
 * order in which they are put.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.Method;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ImplementationGenerator {

    /**
     * Matches the fully-qualified interface name exactly, so a simple name or any other interface
     * throws UnsupportedOperationException. A null name makes the String switch throw
     * NullPointerException. Each supported case goes through fillSystemProperty, so callers always
     * receive attributes already flagged as system.
     */
    public static Implementation implementInterface(String ancestor, boolean persistent) {
        switch (ancestor) {
            case "com.telsaria.cuba.core.entity.HasUuid":
                return fillSystemProperty(implementHasUuid(persistent));
            case "com.telsaria.cuba.core.entity.Versioned":
                return fillSystemProperty(implementVersioned(persistent));
            case "com.telsaria.cuba.core.entity.Creatable":
                return fillSystemProperty(implementCreatable(persistent));
            case "com.telsaria.cuba.core.entity.Updatable":
                return fillSystemProperty(implementUpdatable(persistent));
            case "com.telsaria.cuba.core.entity.SoftDelete":
                return fillSystemProperty(implementSoftDelete(persistent));
            default:
                throw new UnsupportedOperationException("Interface is not supported: " + ancestor);
        }
    }

    /**
     * Changes the given Implementation in place and returns that same object. Attributes that are
     * EntityAttribute but not EntityAttributeModel are left unflagged. It reads getAttributes(),
     * so the builder must call setAttributes before this runs, as all five builders here do.
     */
    private static Implementation fillSystemProperty(Implementation implementation) {
        Set<Entry<String,EntityAttribute>> entries = implementation.getAttributes().entrySet();
        for (Entry<String, EntityAttribute> entry : entries) {
            EntityAttribute prop = entry.getValue();
            if (prop instanceof EntityAttributeModel) {
                ((EntityAttributeModel) prop).setSystem(true);
            }
        }
        return implementation;
    }

    private static Implementation implementCreatable(boolean persistent) {
        final Implementation implementation = new Implementation();
        Map<String, EntityAttribute> attr = new LinkedHashMap<>();
        // The DB names here must match the names written into the @Column snippets below. Both are
        // literals, so a rename has to be made in both places.
        String tsDbName = persistent ? "CREATE_TS" : null;
        String byDbName = persistent ? "CREATED_BY" : null;
        attr.put("createTs", new EntityAttributeModel("createTs", Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, tsDbName, null));
        // The "50" passed here matches length = 50 in the generated @Column for CREATED_BY.
        // Changing one without the other makes the model and the generated field disagree.
        attr.put("createdBy", new EntityAttributeModel("createdBy", Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, byDbName, null, "50", true));
        Map<String, String> attrImpl = new LinkedHashMap<>();
        // Each annotation prefix ends in a newline and uses four-space indentation, so joining it
        // with the field declaration gives two properly indented source lines.
        String tsImpl = persistent ? "    @Column(name = \"CREATE_TS\")\n" : "    @MetaProperty\n";
        String byImpl = persistent ? "    @Column(name = \"CREATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        attrImpl.put("createTs", tsImpl + "    protected Date createTs;");
        attrImpl.put("createdBy", byImpl + "    protected String createdBy;");

        // Method metadata carries the return type fully qualified and, for setters only, the
        // parameter types and names as parallel arrays of equal length. Getters set neither array.
        Map<String, MethodImpl> mi = new LinkedHashMap<>();
        Method m = new Method();
        m.setName("getCreateTs");
        m.setModifiers("public");
        m.setType("java.util.Date");
        // The snippet uses the simple name Date, so it compiles only because java.util.Date is
        // added to the imports below.
        mi.put("getCreateTs", new MethodImpl(m, "    @Override\n    public Date getCreateTs() {\n        return createTs;\n    }"));


        m = new Method();
        m.setName("setCreateTs");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.util.Date"});
        m.setParamNames(new String[]{"createTs"});
        mi.put("setCreateTs", new MethodImpl(m, "    @Override\n    public void setCreateTs(Date createTs) {\n        this.createTs = createTs;\n    }"));

        m = new Method();
        m.setName("getCreatedBy");
        m.setModifiers("public");
        m.setType("java.lang.String");
        mi.put("getCreatedBy", new MethodImpl(m, "    @Override\n    public String getCreatedBy() {\n        return createdBy;\n    }"));

        m = new Method();
        m.setName("setCreatedBy");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.lang.String"});
        m.setParamNames(new String[]{"createdBy"});
        mi.put("setCreatedBy", new MethodImpl(m, "    @Override\n    public void setCreatedBy(String createdBy) {\n        this.createdBy = createdBy;\n    }"));

        List<String> imports = new ArrayList<>();

        // Only the import for the annotation actually chosen above is added, since the field
        // snippets use exactly one of @Column or @MetaProperty.
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");

        imports.add("java.util.Date");
        implementation.setImports(imports);
        implementation.setMethods(mi);
        implementation.setAttributes(attr);
        implementation.setAttributesImplementation(attrImpl);
        return implementation;
    }

    /**
     * Has the same structure as implementCreatable, with updateTs/updatedBy, UPDATE_TS/UPDATED_BY
     * and the same length of 50 on the String column.
     */
    private static Implementation implementUpdatable(boolean persistent) {
        final Implementation implementation = new Implementation();
        Map<String, EntityAttribute> attr = new LinkedHashMap<>();
        String tsDbName = persistent ? "UPDATE_TS" : null;
        String byDbName = persistent ? "UPDATED_BY" : null;
        attr.put("updateTs", new EntityAttributeModel("updateTs", Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, tsDbName, null));
        attr.put("updatedBy", new EntityAttributeModel("updatedBy", Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, byDbName, null, "50", true));
        Map<String, String> attrImpl = new LinkedHashMap<>();
        String tsImpl = persistent ? "    @Column(name = \"UPDATE_TS\")\n" : "    @MetaProperty\n";
        String byImpl = persistent ? "    @Column(name = \"UPDATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        attrImpl.put("updateTs", tsImpl + "    protected Date updateTs;");
        attrImpl.put("updatedBy", byImpl + "    protected String updatedBy;");

        Map<String, MethodImpl> mi = new LinkedHashMap<>();
        Method m = new Method();
        m.setName("getUpdateTs");
        m.setModifiers("public");
        m.setType("java.util.Date");
        mi.put("getUpdateTs", new MethodImpl(m, "    @Override\n    public Date getUpdateTs() {\n        return updateTs;\n    }"));

        m = new Method();
        m.setName("setUpdateTs");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.util.Date"});
        m.setParamNames(new String[]{"updateTs"});
        mi.put("setUpdateTs", new MethodImpl(m, "    @Override\n    public void setUpdateTs(Date updateTs) {\n        this.updateTs = updateTs;\n    }"));

        m = new Method();
        m.setName("getUpdatedBy");
        m.setModifiers("public");
        m.setType("java.lang.String");
        mi.put("getUpdatedBy", new MethodImpl(m, "    @Override\n    public String getUpdatedBy() {\n        return updatedBy;\n    }"));

        m = new Method();
        m.setName("setUpdatedBy");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.lang.String"});
        m.setParamNames(new String[]{"updatedBy"});
        mi.put("setUpdatedBy", new MethodImpl(m, "    @Override\n    public void setUpdatedBy(String updatedBy) {\n        this.updatedBy = updatedBy;\n    }"));

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");
        implementation.setImports(imports);
        implementation.setMethods(mi);
        implementation.setAttributes(attr);
        implementation.setAttributesImplementation(attrImpl);
        return implementation;
    }

    /**
     * Builds deleteTs/deletedBy like the other audit builders and adds an isDeleted method. That
     * method has no attribute and no field snippet behind it.
     */
    private static Implementation implementSoftDelete(boolean persistent) {
        final Implementation implementation = new Implementation();
        Map<String, EntityAttribute> attr = new LinkedHashMap<>();
        String tsDbName = persistent ? "DELETE_TS" : null;
        String byDbName = persistent ? "DELETED_BY" : null;
        attr.put("deleteTs", new EntityAttributeModel("deleteTs", Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, tsDbName, null));
        attr.put("deletedBy", new EntityAttributeModel("deletedBy", Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, byDbName, null, "50", true));
        Map<String, String> attrImpl = new LinkedHashMap<>();
        String tsImpl = persistent ? "    @Column(name = \"DELETE_TS\")\n" : "    @MetaProperty\n";
        String byImpl = persistent ? "    @Column(name = \"DELETED_BY\", length = 50)\n" : "    @MetaProperty\n";
        attrImpl.put("deleteTs", tsImpl + "    protected Date deleteTs;");
        attrImpl.put("deletedBy", byImpl + "    protected String deletedBy;");

        Map<String, MethodImpl> mi = new LinkedHashMap<>();
        Method m = new Method();
        m.setName("getDeleteTs");
        m.setModifiers("public");
        m.setType("java.util.Date");
        mi.put("getDeleteTs", new MethodImpl(m, "    @Override\n    public Date getDeleteTs() {\n        return deleteTs;\n    }"));

        m = new Method();
        m.setName("setDeleteTs");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.util.Date"});
        m.setParamNames(new String[]{"deleteTs"});
        mi.put("setDeleteTs", new MethodImpl(m, "    @Override\n    public void setDeleteTs(Date deleteTs) {\n        this.deleteTs = deleteTs;\n    }"));

        m = new Method();
        m.setName("getDeletedBy");
        m.setModifiers("public");
        m.setType("java.lang.String");
        mi.put("getDeletedBy", new MethodImpl(m, "    @Override\n    public String getDeletedBy() {\n        return deletedBy;\n    }"));

        m = new Method();
        m.setName("setDeletedBy");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.lang.String"});
        m.setParamNames(new String[]{"deletedBy"});
        mi.put("setDeletedBy", new MethodImpl(m, "    @Override\n    public void setDeletedBy(String deletedBy) {\n        this.deletedBy = deletedBy;\n    }"));

        m = new Method();
        m.setName("isDeleted");
        m.setModifiers("public");
        m.setType("java.lang.Boolean");
        // The result comes from deleteTs alone. For example, deleteTs set while deletedBy is null
        // still returns true, and a null deleteTs returns false whatever deletedBy holds.
        mi.put("isDeleted", new MethodImpl(m, "    @Override\n    public Boolean isDeleted() {\n        return deleteTs != null;\n    }"));

        implementation.setMethods(mi);
        implementation.setAttributes(attr);
        implementation.setAttributesImplementation(attrImpl);


        // Imports are set after methods and attributes here, but the list is the same as in the
        // Creatable and Updatable builders: one annotation import plus java.util.Date.
        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        imports.add("java.util.Date");
        implementation.setImports(imports);
        return implementation;
    }

    /**
     * Builds a single uuid attribute of type UUID with getter and setter. Unlike the audit fields,
     * the generated field is private rather than protected.
     */
    private static Implementation implementHasUuid(boolean persistent) {
        Map<String, MethodImpl> mi = new LinkedHashMap<>();
        Method m = new Method();
        Map<String, String> attrImpl = new LinkedHashMap<>();
        // Despite its name, tsDbName holds the annotation line of the field snippet, not a
        // database name. The DB name is dbName, set below.
        String tsDbName = persistent ? "    @Column(name = \"UUID\")\n" : "    @MetaProperty\n";
        attrImpl.put("uuid", tsDbName + "    private UUID uuid;");
        Map<String, EntityAttribute> attr = new LinkedHashMap<>();
        String dbName = persistent ? "UUID" : null;
        // Uses the five-argument constructor, so no length or extra flag is given, unlike the
        // String audit attributes.
        attr.put("uuid", new EntityAttributeModel("uuid", Datatypes.BasicDatatype.UUID, EntityAttribute.MappingType.DATATYPE, dbName, null));

        m.setName("getUuid");
        m.setModifiers("public");
        m.setType("java.util.UUID");
        mi.put("getUuid", new MethodImpl(m, "    @Override\n    public UUID getUuid() {\n        return uuid;\n    }"));

        m = new Method();
        m.setName("setUuid");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.util.UUID"});
        m.setParamNames(new String[]{"uuid"});
        mi.put("setUuid", new MethodImpl(m, "    @Override\n    public void setUuid(UUID uuid) {\n        this.uuid = uuid;\n    }"));

        List<String> imports = new ArrayList<>();
        imports.add(persistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty");
        // Needed because the snippets refer to UUID by its simple name.
        imports.add("java.util.UUID");

        Implementation interfaceImpl = new Implementation();
        interfaceImpl.setImports(imports);
        interfaceImpl.setMethods(mi);
        interfaceImpl.setAttributesImplementation(attrImpl);
        interfaceImpl.setAttributes(attr);
        return interfaceImpl;
    }

    private static Implementation implementVersioned(boolean persistent) {
        Map<String, String> attrImpl = new LinkedHashMap<>();
        String impl = persistent ? "    @Column(name = \"VERSION\", nullable = false)\n" : "    @MetaProperty\n";
        // With persistent=true the snippet is three lines: @Version, then @Column(name =
        // \"VERSION\", nullable = false), then the protected Integer field. With persistent=false
        // the middle line is @MetaProperty.
        attrImpl.put("version", "    @Version\n" + impl + "    protected Integer version;");
        Map<String, EntityAttribute> attr = new LinkedHashMap<>();
        final EntityAttributeModel entityAttribute = new EntityAttributeModel("version", Datatypes.BasicDatatype.Integer, EntityAttribute.MappingType.DATATYPE, persistent ? "VERSION" : null, null);
        // Mandatory true matches nullable = false in the persistent @Column. The system flag is
        // added afterwards by fillSystemProperty, not here.
        entityAttribute.setReadOnly(false);
        entityAttribute.setMandatory(true);
        attr.put("version", entityAttribute);

        Map<String, MethodImpl> mi = new LinkedHashMap<>();
        Method m = new Method();
        m.setName("getVersion");
        m.setModifiers("public");
        m.setType("java.lang.Integer");
        mi.put("getVersion", new MethodImpl(m, "    @Override\n    public Integer getVersion() {\n        return version;\n    }"));

        m = new Method();
        m.setName("setVersion");
        m.setModifiers("public");
        m.setType("void");
        m.setSignature(new String[]{"java.lang.Integer"});
        m.setParamNames(new String[]{"version"});
        mi.put("setVersion", new MethodImpl(m, "    @Override\n    public void setVersion(Integer version) {\n        this.version = version;\n    }"));

        List<String> imports = new ArrayList<>();
        // No java.util import is added, because Integer is in java.lang. Both branches import
        // javax.persistence.Version, since @Version is prepended in both.
        if (persistent) {
            imports.add("javax.persistence.Column");
            imports.add("javax.persistence.Version");
        } else {
            imports.add("com.telsaria.chile.core.annotations.MetaProperty");
            imports.add("javax.persistence.Version");
        }
        // Assembles the result from the maps built above. The Implementation is created last,
        // unlike in the audit builders, and the outcome is the same.
        Implementation interfaceImpl = new Implementation();
        interfaceImpl.setImports(imports);
        interfaceImpl.setMethods(mi);
        interfaceImpl.setAttributesImplementation(attrImpl);
        interfaceImpl.setAttributes(attr);
        return interfaceImpl;
    }

}
