/*
 * Builds ready-made source fragments and attribute metadata that implement one of five fixed
 * entity interfaces. Each result holds three maps: attribute models, field declarations as source
 * text, and method descriptors paired with method bodies. implementInterface picks one builder by
 * the fully qualified interface name. Each builder fills a fresh Implementation with
 * LinkedHashMaps, so entries keep the order in which they were put. fillSystemProperty then flags
 * every EntityAttributeModel in the result as a system attribute. The persistent flag switches
 * each field between a JPA Column annotation with a column name and a MetaProperty annotation with
 * no column.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.common.model.Method;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class has no fields, and every builder creates new maps and models on each call, so results
 * from separate calls share no objects.
 */
public class ImplementationGenerator {

    /**
     * Matching is by exact string equality on the fully qualified name, so a simple name such as
     * "Versioned" falls to the default branch and throws UnsupportedOperationException; a null
     * name makes the String switch itself throw NullPointerException. For example,
     * "com.telsaria.cuba.core.entity.Creatable" with persistent true yields attributes createTs
     * and createdBy mapped to columns CREATE_TS and CREATED_BY.
     */
    public static Implementation implementInterface(String interfaceName, boolean persistent) {
        Implementation implementation;
        switch (interfaceName) {
            case "com.telsaria.cuba.core.entity.Versioned":
                implementation = implementVersioned(persistent);
                break;
            case "com.telsaria.cuba.core.entity.SoftDelete":
                implementation = implementSoftDelete(persistent);
                break;
            case "com.telsaria.cuba.core.entity.Updatable":
                implementation = implementUpdatable(persistent);
                break;
            case "com.telsaria.cuba.core.entity.Creatable":
                implementation = implementCreatable(persistent);
                break;
            case "com.telsaria.cuba.core.entity.HasUuid":
                implementation = implementHasUuid(persistent);
                break;
            default:
                throw new UnsupportedOperationException("Interface is not supported: " + interfaceName);
        }
        // The system flag is applied here, after whichever builder ran, so builders never set it
        // themselves and a newly added case gets it without extra code.
        return fillSystemProperty(implementation);
    }

    /**
     * Mutates the given implementation in place and returns the same instance for chaining. Only
     * values that are EntityAttributeModel instances are flagged; any other EntityAttribute type
     * in the map is left as it is.
     */
    private static Implementation fillSystemProperty(Implementation implementation) {
        for (Map.Entry<String, EntityAttribute> entry : implementation.getAttributes().entrySet()) {
            EntityAttribute entityAttribute = entry.getValue();
            if (entityAttribute instanceof EntityAttributeModel) {
                ((EntityAttributeModel) entityAttribute).setSystem(true);
            }
        }
        return implementation;
    }

    /**
     * Produces two attributes, two field declarations and four accessor methods; every map is
     * keyed by the attribute or method name, so the same name links an attribute model to its
     * field text.
     */
    private static Implementation implementCreatable(boolean persistent) {
        Implementation implementation = new Implementation();

        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();
        // A null column name in the non-persistent case matches the MetaProperty branch of the
        // annotations below, which names no column either.
        String createTsColumnValue = persistent ? "CREATE_TS" : null;
        String createdByColumnValue = persistent ? "CREATED_BY" : null;
        attributes.put("createTs", new EntityAttributeModel("createTs",
                Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, createTsColumnValue, null));
        // The string "50" passed here is the same figure as length = 50 in the CREATED_BY column
        // annotation below; nothing ties the two together, so a change to one needs the same
        // change to the other.
        attributes.put("createdBy", new EntityAttributeModel("createdBy",
                Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, createdByColumnValue, null, "50", true));

        Map<String, String> attributesImplementation = new LinkedHashMap<>();
        // Each annotation string starts with a four-space indent and ends with a newline, so
        // adding the field declaration gives two indented lines, e.g. persistent true yields "
        // @javax.persistence.Column(name = \"CREATE_TS\")\n    protected java.util.Date
        // createTs;".
        String createTsAnnotation = persistent ? "    @javax.persistence.Column(name = \"CREATE_TS\")\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        String createdByAnnotation = persistent ? "    @javax.persistence.Column(name = \"CREATED_BY\", length = 50)\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        // Keys here must equal the keys of the attributes map above so a field declaration can be
        // paired with its attribute model by name.
        attributesImplementation.put("createTs", createTsAnnotation + "    protected java.util.Date createTs;");
        attributesImplementation.put("createdBy", createdByAnnotation + "    protected String createdBy;");

        // Each MethodImpl pairs a Method descriptor with the full body text; the bodies carry
        // @Override because they implement the interface's accessors.
        Map<String, MethodImpl> methods = new LinkedHashMap<>();
        //createTs
        Method getCreateTsMethod = new Method();
        // Getter descriptors get a name, modifiers and return type but no signature or parameter
        // names, since the generated getter takes no arguments.
        getCreateTsMethod.setName("getCreateTs");
        getCreateTsMethod.setModifiers("public");
        getCreateTsMethod.setType("java.util.Date");
        methods.put("getCreateTs",
                new MethodImpl(getCreateTsMethod, "    @Override\n" +
                        "    public java.util.Date getCreateTs() {\n" +
                        "        return createTs;\n" +
                        "    }"));
        Method setCreateTsMethod = new Method();
        setCreateTsMethod.setName("setCreateTs");
        setCreateTsMethod.setModifiers("public");
        setCreateTsMethod.setType("void");
        // Signature and parameter names are parallel arrays with one entry per parameter, so the
        // single type here lines up with the single name on the next line.
        setCreateTsMethod.setSignature(new String[]{"java.util.Date"});
        setCreateTsMethod.setParamNames(new String[]{"createTs"});
        methods.put("setCreateTs",
                new MethodImpl(setCreateTsMethod, "    @Override\n" +
                        "    public void setCreateTs(java.util.Date createTs) {\n" +
                        "        this.createTs = createTs;\n" +
                        "    }"));
        //createdBy
        Method getCreatedByMethod = new Method();
        getCreatedByMethod.setName("getCreatedBy");
        getCreatedByMethod.setModifiers("public");
        // The descriptor uses the fully qualified "java.lang.String" even though the body text
        // writes plain String, which compiles because java.lang is imported implicitly.
        getCreatedByMethod.setType("java.lang.String");
        methods.put("getCreatedBy",
                new MethodImpl(getCreatedByMethod, "    @Override\n" +
                        "    public String getCreatedBy() {\n" +
                        "        return createdBy;\n" +
                        "    }"));
        Method setCreatedByMethod = new Method();
        setCreatedByMethod.setName("setCreatedBy");
        setCreatedByMethod.setModifiers("public");
        setCreatedByMethod.setType("void");
        setCreatedByMethod.setSignature(new String[]{"java.lang.String"});
        setCreatedByMethod.setParamNames(new String[]{"createdBy"});
        methods.put("setCreatedBy",
                new MethodImpl(setCreatedByMethod, "    @Override\n" +
                        "    public void setCreatedBy(String createdBy) {\n" +
                        "        this.createdBy = createdBy;\n" +
                        "    }"));
        implementation.setMethods(methods);
        implementation.setAttributes(attributes);
        implementation.setAttributesImplementation(attributesImplementation);
        // The returned object holds no system flags yet; they are added only when this builder is
        // reached through implementInterface.
        return implementation;
    }

    /**
     * Mirrors the Creatable builder with update names: attributes updateTs and updatedBy, columns
     * UPDATE_TS and UPDATED_BY, and four matching accessors.
     */
    private static Implementation implementUpdatable(boolean persistent) {
        Implementation implementation = new Implementation();

        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();
        String updateTsColumnValue = persistent ? "UPDATE_TS" : null;
        String updatedByColumnValue = persistent ? "UPDATED_BY" : null;
        attributes.put("updateTs", new EntityAttributeModel("updateTs",
                Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, updateTsColumnValue, null));
        // As with createdBy, the "50" here and length = 50 in the UPDATED_BY annotation below are
        // separate literals that must be changed together.
        attributes.put("updatedBy", new EntityAttributeModel("updatedBy",
                Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, updatedByColumnValue, null, "50", true));

        Map<String, String> attributesImplementation = new LinkedHashMap<>();
        // In the non-persistent case both fields get the same MetaProperty line, so the choice of
        // column name affects only persistent output.
        String updateTsAnnotation = persistent ? "    @javax.persistence.Column(name = \"UPDATE_TS\")\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        String updatedByAnnotation = persistent ? "    @javax.persistence.Column(name = \"UPDATED_BY\", length = 50)\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        attributesImplementation.put("updateTs", updateTsAnnotation + "    protected java.util.Date updateTs;");
        attributesImplementation.put("updatedBy", updatedByAnnotation + "    protected String updatedBy;");

        Map<String, MethodImpl> methods = new LinkedHashMap<>();
        //updateTs
        Method getUpdateTsMethod = new Method();
        getUpdateTsMethod.setName("getUpdateTs");
        getUpdateTsMethod.setModifiers("public");
        getUpdateTsMethod.setType("java.util.Date");
        // The map key equals the generated method name, so a later put with the same name would
        // replace this entry rather than add a second one.
        methods.put("getUpdateTs",
                new MethodImpl(getUpdateTsMethod, "    @Override\n" +
                        "    public java.util.Date getUpdateTs() {\n" +
                        "        return updateTs;\n" +
                        "    }"));
        Method setUpdateTsMethod = new Method();
        setUpdateTsMethod.setName("setUpdateTs");
        setUpdateTsMethod.setModifiers("public");
        setUpdateTsMethod.setType("void");
        setUpdateTsMethod.setSignature(new String[]{"java.util.Date"});
        setUpdateTsMethod.setParamNames(new String[]{"updateTs"});
        methods.put("setUpdateTs",
                new MethodImpl(setUpdateTsMethod, "    @Override\n" +
                        "    public void setUpdateTs(java.util.Date updateTs) {\n" +
                        "        this.updateTs = updateTs;\n" +
                        "    }"));
        //updatedBy
        Method getUpdatedByMethod = new Method();
        getUpdatedByMethod.setName("getUpdatedBy");
        getUpdatedByMethod.setModifiers("public");
        getUpdatedByMethod.setType("java.lang.String");
        methods.put("getUpdatedBy",
                new MethodImpl(getUpdatedByMethod, "    @Override\n" +
                        "    public String getUpdatedBy() {\n" +
                        "        return updatedBy;\n" +
                        "    }"));
        Method setUpdatedByMethod = new Method();
        setUpdatedByMethod.setName("setUpdatedBy");
        setUpdatedByMethod.setModifiers("public");
        setUpdatedByMethod.setType("void");
        setUpdatedByMethod.setSignature(new String[]{"java.lang.String"});
        setUpdatedByMethod.setParamNames(new String[]{"updatedBy"});
        methods.put("setUpdatedBy",
                new MethodImpl(setUpdatedByMethod, "    @Override\n" +
                        "    public void setUpdatedBy(String updatedBy) {\n" +
                        "        this.updatedBy = updatedBy;\n" +
                        "    }"));
        implementation.setMethods(methods);
        implementation.setAttributes(attributes);
        implementation.setAttributesImplementation(attributesImplementation);
        return implementation;
    }

    /**
     * Follows the same pattern with deleteTs and deletedBy and columns DELETE_TS and DELETED_BY,
     * and adds a fifth method, isDeleted, that has no attribute or field of its own.
     */
    private static Implementation implementSoftDelete(boolean persistent) {
        Implementation implementation = new Implementation();

        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();
        String deleteTsColumnValue = persistent ? "DELETE_TS" : null;
        String deletedByColumnValue = persistent ? "DELETED_BY" : null;
        attributes.put("deleteTs", new EntityAttributeModel("deleteTs",
                Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, deleteTsColumnValue, null));
        // Same hand-kept pairing of "50" with length = 50 in the DELETED_BY annotation as in the
        // other builders.
        attributes.put("deletedBy", new EntityAttributeModel("deletedBy",
                Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, deletedByColumnValue, null, "50", true));

        Map<String, String> attributesImplementation = new LinkedHashMap<>();
        String deleteTsAnnotation = persistent ? "    @javax.persistence.Column(name = \"DELETE_TS\")\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        String deletedByAnnotation = persistent ? "    @javax.persistence.Column(name = \"DELETED_BY\", length = 50)\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        attributesImplementation.put("deleteTs", deleteTsAnnotation + "    protected java.util.Date deleteTs;");
        attributesImplementation.put("deletedBy", deletedByAnnotation + "    protected String deletedBy;");

        Map<String, MethodImpl> methods = new LinkedHashMap<>();
        //deleteTs
        Method getDeleteTsMethod = new Method();
        getDeleteTsMethod.setName("getDeleteTs");
        getDeleteTsMethod.setModifiers("public");
        getDeleteTsMethod.setType("java.util.Date");
        methods.put("getDeleteTs",
                new MethodImpl(getDeleteTsMethod, "    @Override\n" +
                        "    public java.util.Date getDeleteTs() {\n" +
                        "        return deleteTs;\n" +
                        "    }"));
        Method setDeleteTsMethod = new Method();
        setDeleteTsMethod.setName("setDeleteTs");
        setDeleteTsMethod.setModifiers("public");
        setDeleteTsMethod.setType("void");
        setDeleteTsMethod.setSignature(new String[]{"java.util.Date"});
        setDeleteTsMethod.setParamNames(new String[]{"deleteTs"});
        methods.put("setDeleteTs",
                new MethodImpl(setDeleteTsMethod, "    @Override\n" +
                        "    public void setDeleteTs(java.util.Date deleteTs) {\n" +
                        "        this.deleteTs = deleteTs;\n" +
                        "    }"));
        //deletedBy
        Method getDeletedByMethod = new Method();
        getDeletedByMethod.setName("getDeletedBy");
        getDeletedByMethod.setModifiers("public");
        getDeletedByMethod.setType("java.lang.String");
        methods.put("getDeletedBy",
                new MethodImpl(getDeletedByMethod, "    @Override\n" +
                        "    public String getDeletedBy() {\n" +
                        "        return deletedBy;\n" +
                        "    }"));
        Method setDeletedByMethod = new Method();
        setDeletedByMethod.setName("setDeletedBy");
        setDeletedByMethod.setModifiers("public");
        setDeletedByMethod.setType("void");
        setDeletedByMethod.setSignature(new String[]{"java.lang.String"});
        setDeletedByMethod.setParamNames(new String[]{"deletedBy"});
        methods.put("setDeletedBy",
                new MethodImpl(setDeletedByMethod, "    @Override\n" +
                        "    public void setDeletedBy(String deletedBy) {\n" +
                        "        this.deletedBy = deletedBy;\n" +
                        "    }"));
        //isDeleted
        Method isDeletedMethod = new Method();
        // isDeleted is derived state, so it gets a descriptor and body but no entry in the
        // attributes or field maps.
        isDeletedMethod.setName("isDeleted");
        isDeletedMethod.setModifiers("public");
        // The descriptor declares the boxed java.lang.Boolean to match the body's Boolean return
        // type.
        isDeletedMethod.setType("java.lang.Boolean");
        methods.put("isDeleted",
                new MethodImpl(isDeletedMethod, "    @Override\n" +
                        "    public Boolean isDeleted() {\n" +
                        "        return deleteTs != null;\n" +
                        "    }"));
        implementation.setMethods(methods);
        implementation.setAttributes(attributes);
        implementation.setAttributesImplementation(attributesImplementation);
        return implementation;
    }

    /**
     * Builds a single uuid attribute with its field and two accessors; the field maps are filled
     * before the Implementation is created, but since nothing reads them in between, the order has
     * no effect.
     */
    private static Implementation implementHasUuid(boolean persistent) {
        Map<String, String> attributesImplementation = new LinkedHashMap<>();
        String uuidAnnotation = persistent ? "    @javax.persistence.Column(name = \"UUID\")\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        // The generated uuid field is private, unlike the protected fields of the other builders,
        // so subclasses of the generated class can reach it only through getUuid and setUuid.
        attributesImplementation.put("uuid", uuidAnnotation + "    private java.util.UUID uuid;");

        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();
        String uuidColumnValue = persistent ? "UUID" : null;
        // Uses the UUID basic datatype and, when persistent, the UUID column, matching the Column
        // annotation text above.
        attributes.put("uuid", new EntityAttributeModel("uuid",
                Datatypes.BasicDatatype.UUID, EntityAttribute.MappingType.DATATYPE, uuidColumnValue, null));

        Map<String, MethodImpl> methods = new LinkedHashMap<>();
        Method getMethod = new Method();
        getMethod.setName("getUuid");
        getMethod.setModifiers("public");
        getMethod.setType("java.util.UUID");
        methods.put("getUuid",
                new MethodImpl(getMethod, "    @Override\n" +
                        "    public java.util.UUID getUuid() {\n" +
                        "        return uuid;\n" +
                        "    }"));
        Method setMethod = new Method();
        setMethod.setName("setUuid");
        setMethod.setModifiers("public");
        setMethod.setType("void");
        // The single parameter type matches the field type java.util.UUID, so the descriptor and
        // the body text describe the same setter.
        setMethod.setSignature(new String[]{"java.util.UUID"});
        setMethod.setParamNames(new String[]{"uuid"});
        methods.put("setUuid",
                new MethodImpl(setMethod, "    @Override\n" +
                        "    public void setUuid(java.util.UUID uuid) {\n" +
                        "        this.uuid = uuid;\n" +
                        "    }"));

        Implementation implementation = new Implementation();
        implementation.setMethods(methods);
        implementation.setAttributesImplementation(attributesImplementation);
        implementation.setAttributes(attributes);
        return implementation;
    }

    /**
     * Builds the version attribute; unlike the other builders it sets mandatory and read-only
     * flags on the model and adds an extra annotation to the field.
     */
    private static Implementation implementVersioned(boolean persistent) {
        Map<String, String> attributesImplementation = new LinkedHashMap<>();
        // Only the persistent annotation adds nullable = false; the non-persistent MetaProperty
        // form carries no nullability, so the mandatory flag set below is the only not-null marker
        // in that case.
        String versionAnnotation = persistent ? "    @javax.persistence.Column(name = \"VERSION\", nullable = false)\n" : "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        // @Version is written before the column or MetaProperty line in both modes and is
        // unqualified, so the generated source compiles only where an import or the same package
        // makes Version resolvable.
        attributesImplementation.put("version", "    @Version\n" +
                versionAnnotation +
                "    protected Integer version;");

        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();
        EntityAttributeModel versionAttribute = new EntityAttributeModel("version",
                Datatypes.BasicDatatype.Integer, EntityAttribute.MappingType.DATATYPE, persistent ? "VERSION" : null, null);
        // Both flags are set explicitly on the model, so version is editable and mandatory whether
        // or not the entity is persistent.
        versionAttribute.setReadOnly(false);
        versionAttribute.setMandatory(true);
        attributes.put("version", versionAttribute);

        Map<String, MethodImpl> methods = new LinkedHashMap<>();
        Method getMethod = new Method();
        getMethod.setName("getVersion");
        getMethod.setModifiers("public");
        // The descriptor's boxed java.lang.Integer matches the Integer field, so a version never
        // set stays null instead of defaulting to zero.
        getMethod.setType("java.lang.Integer");
        methods.put("getVersion",
                new MethodImpl(getMethod, "    @Override\n" +
                        "    public Integer getVersion() {\n" +
                        "        return version;\n" +
                        "    }"));
        Method setMethod = new Method();
        setMethod.setName("setVersion");
        setMethod.setModifiers("public");
        setMethod.setType("void");
        // The parameter type and the name "version" line up by index with the generated
        // setVersion(Integer version) in the body text below.
        setMethod.setSignature(new String[]{"java.lang.Integer"});
        setMethod.setParamNames(new String[]{"version"});
        methods.put("setVersion",
                new MethodImpl(setMethod, "    @Override\n" +
                        "    public void setVersion(Integer version) {\n" +
                        "        this.version = version;\n" +
                        "    }"));

        // The three maps are attached only after all of them are complete, as in the HasUuid
        // builder, and system flags come later from implementInterface.
        Implementation implementation = new Implementation();
        implementation.setMethods(methods);
        implementation.setAttributesImplementation(attributesImplementation);
        implementation.setAttributes(attributes);
        return implementation;
    }

}
