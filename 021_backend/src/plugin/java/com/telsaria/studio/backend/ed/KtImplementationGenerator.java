/*
 * Builds the pieces needed to add one of five entity interfaces, named by fully qualified string,
 * to a generated entity. These pieces are attribute models, field declaration source text keyed by
 * attribute name, and Kotlin override source for each accessor, keyed by method name.
 * implementInterface picks one private builder by exact name and passes the persistent flag
 * through. That flag selects between a JPA column annotation with a fixed column name and a
 * MetaProperty annotation with a null column name. Each builder's result then passes through
 * fillSystemProperty, which flags its attribute models as system attributes. Every map is a
 * LinkedHashMap, so entries keep the order in which the builder inserts them.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.common.model.Method;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stateless holder of static builders; each call creates new Implementation, map and Method
 * objects, so results share nothing between calls.
 */
public class KtImplementationGenerator {

    /**
     * Matches interfaceName by exact string equality, so a simple name or different package falls
     * through to the exception. A null name throws NullPointerException from the string switch.
     * For example, "com.telsaria.cuba.core.entity.Creatable" with persistent true yields createTs
     * and createdBy mapped to CREATE_TS and CREATED_BY, both marked as system.
     */
    public static Implementation implementInterface(String interfaceName, boolean persistent) {
        switch (interfaceName) {
            case "com.telsaria.cuba.core.entity.Versioned":
                return fillSystemProperty(implementVersioned(persistent));
            case "com.telsaria.cuba.core.entity.SoftDelete":
                return fillSystemProperty(implementSoftDelete(persistent));
            case "com.telsaria.cuba.core.entity.Updatable":
                return fillSystemProperty(implementUpdatable(persistent));
            case "com.telsaria.cuba.core.entity.Creatable":
                return fillSystemProperty(implementCreatable(persistent));
            case "com.telsaria.cuba.core.entity.HasUuid":
                return fillSystemProperty(implementHasUuid(persistent));
        }
        // Reached only when no case matched; callers must handle this for any interface outside
        // the five listed.
        throw new UnsupportedOperationException("Interface is not supported: " + interfaceName);
    }

    /**
     * Mutates the given Implementation in place and returns the same instance. It requires
     * getAttributes to be non-null, which every builder here ensures by setting it before
     * returning.
     */
    private static Implementation fillSystemProperty(Implementation impl) {
        for(Map.Entry<String, EntityAttribute> attr : impl.getAttributes().entrySet()) {
            EntityAttribute attribute = attr.getValue();
            // Attributes of other EntityAttribute types are left unchanged. Every builder here
            // creates only EntityAttributeModel values, so all their attributes end up flagged.
            if(attribute instanceof EntityAttributeModel)
                ((EntityAttributeModel) attribute).setSystem(true);
        }
        return impl;
    }

    /**
     * Produces the createTs timestamp and the createdBy string. Each has a model, a field
     * declaration and a getter/setter pair, four methods in all.
     */
    private static Implementation implementCreatable(boolean persistent) {
        Implementation impl = new Implementation();
        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();

        // With persistent false the column names are null, so the models carry no column mapping,
        // matching the MetaProperty annotation chosen below.
        String createTsColumn = persistent ? "CREATE_TS" : null;
        String createdByColumn = persistent ? "CREATED_BY" : null;

        attributes.put("createTs", new EntityAttributeModel("createTs", Datatypes.BasicDatatype.Time,
                EntityAttribute.MappingType.DATATYPE, createTsColumn, null));
        // The "50" passed here matches length = 50 in the persistent createdBy annotation. Change
        // both together or the model and generated column will disagree.
        attributes.put("createdBy", new EntityAttributeModel("createdBy", Datatypes.BasicDatatype.String,
                EntityAttribute.MappingType.DATATYPE, createdByColumn, null, "50", true));

        // Values are an annotation line ending in a newline followed by the field line, so each
        // entry renders as two lines indented by four spaces.
        Map<String, String> implementation = new LinkedHashMap<>();

        // Persistent mode names the column explicitly. Otherwise the field gets only a
        // MetaProperty annotation, with no column.
        String createTsAnn = persistent ? "    @javax.persistence.Column(name = \"CREATE_TS\")\n" :
                "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        String createdByAnn = persistent ? "    @javax.persistence.Column(name = \"CREATED_BY\", length = 50)\n" :
                "    @com.telsaria.chile.core.annotations.MetaProperty\n";

        implementation.put("createTs", createTsAnn + "    protected java.util.Date createTs;");
        implementation.put("createdBy", createdByAnn + "    protected String createdBy;");

        // Each MethodImpl pairs a Method descriptor, giving the Java-side name, modifiers, return
        // type and parameters, with the Kotlin source of its override.
        Map<String, MethodImpl> methods = new LinkedHashMap<>();

        // Getters set only name, modifiers and return type; no signature or parameter names are
        // assigned.
        Method createTsGetter = new Method();
        createTsGetter.setName("getCreateTs");
        createTsGetter.setModifiers("public");
        createTsGetter.setType("java.util.Date");

        // The Kotlin return type is nullable because the backing field has no initializer and may
        // hold null.
        methods.put("getCreateTs",
                new MethodImpl(createTsGetter, "    override fun getCreateTs(): java.util.Date? = createTs"));

        Method createTsSetter = new Method();
        createTsSetter.setName("setCreateTs");
        createTsSetter.setModifiers("public");
        createTsSetter.setType("void");
        // Signature and parameter names are parallel one-element arrays: the type at index 0
        // belongs to the parameter named at index 0.
        createTsSetter.setSignature(new String[]{"java.util.Date"});
        createTsSetter.setParamNames(new String[]{"createTs"});

        methods.put("setCreateTs", new MethodImpl(createTsSetter, "    override fun setCreateTs(createTs: java.util.Date?) {\n" +
                "    this.createTs = createTs\n" +
                "}"));

        Method createdByGetter = new Method();
        createdByGetter.setName("getCreatedBy");
        createdByGetter.setModifiers("public");
        createdByGetter.setType("java.lang.String");

        methods.put("getCreatedBy", new MethodImpl(createdByGetter, "    override fun getCreatedBy(): String? = createdBy"));

        Method createdBySetter = new Method();
        createdBySetter.setName("setCreatedBy");
        createdBySetter.setModifiers("public");
        createdBySetter.setType("void");
        createdBySetter.setSignature(new String[]{"java.lang.String"});
        createdBySetter.setParamNames(new String[]{"createdBy"});

        methods.put("setCreatedBy", new MethodImpl(createdBySetter, "    override fun setCreatedBy(createdBy: String?) {\n" +
                "    this.createdBy = createdBy\n" +
                "}"));
        // All three maps must be set before returning, since fillSystemProperty iterates
        // getAttributes on the result.
        impl.setMethods(methods);
        impl.setAttributes(attributes);
        impl.setAttributesImplementation(implementation);
        return impl;
    }

    /**
     * Same shape as implementCreatable, with updateTs and updatedBy mapped to UPDATE_TS and
     * UPDATED_BY in persistent mode.
     */
    private static Implementation implementUpdatable(boolean persistent) {
        Implementation impl = new Implementation();
        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();

        String updateTsColumn = persistent ? "UPDATE_TS" : null;
        String updatedByColumn = persistent ? "UPDATED_BY" : null;

        attributes.put("updateTs", new EntityAttributeModel("updateTs", Datatypes.BasicDatatype.Time,
                EntityAttribute.MappingType.DATATYPE, updateTsColumn, null));
        // Length "50" mirrors the length = 50 written into the UPDATED_BY column annotation below.
        attributes.put("updatedBy", new EntityAttributeModel("updatedBy", Datatypes.BasicDatatype.String,
                EntityAttribute.MappingType.DATATYPE, updatedByColumn, null, "50", true));

        Map<String, String> implementation = new LinkedHashMap<>();

        String updateTsAnn = persistent ? "    @javax.persistence.Column(name = \"UPDATE_TS\")\n" :
                "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        String updatedByAnn = persistent ? "    @javax.persistence.Column(name = \"UPDATED_BY\", length = 50)\n" :
                "    @com.telsaria.chile.core.annotations.MetaProperty\n";

        implementation.put("updateTs", updateTsAnn + "    protected java.util.Date updateTs;");
        implementation.put("updatedBy", updatedByAnn + "    protected String updatedBy;");

        Map<String, MethodImpl> methods = new LinkedHashMap<>();

        Method updateTsGetter = new Method();
        updateTsGetter.setName("getUpdateTs");
        updateTsGetter.setModifiers("public");
        updateTsGetter.setType("java.util.Date");

        methods.put("getUpdateTs", new MethodImpl(updateTsGetter, "    override fun getUpdateTs(): java.util.Date? = updateTs"));

        Method updateTsSetter = new Method();
        updateTsSetter.setName("setUpdateTs");
        updateTsSetter.setModifiers("public");
        updateTsSetter.setType("void");
        updateTsSetter.setSignature(new String[]{"java.util.Date"});
        updateTsSetter.setParamNames(new String[]{"updateTs"});

        methods.put("setUpdateTs", new MethodImpl(updateTsSetter, "    override fun setUpdateTs(updateTs: java.util.Date?) {\n" +
                "    this.updateTs = updateTs\n" +
                "}"));

        Method updatedByGetter = new Method();
        updatedByGetter.setName("getUpdatedBy");
        updatedByGetter.setModifiers("public");
        updatedByGetter.setType("java.lang.String");

        methods.put("getUpdatedBy", new MethodImpl(updatedByGetter, "    override fun getUpdatedBy(): String? = updatedBy"));

        Method updatedBySetter = new Method();
        updatedBySetter.setName("setUpdatedBy");
        updatedBySetter.setModifiers("public");
        updatedBySetter.setType("void");
        updatedBySetter.setSignature(new String[]{"java.lang.String"});
        updatedBySetter.setParamNames(new String[]{"updatedBy"});

        methods.put("setUpdatedBy", new MethodImpl(updatedBySetter, "    override fun setUpdatedBy(updatedBy: String?) {\n" +
                "    this.updatedBy = updatedBy\n" +
                "}"));
        impl.setMethods(methods);
        impl.setAttributes(attributes);
        impl.setAttributesImplementation(implementation);
        return impl;
    }

    /**
     * Same shape as the other audit builders for deleteTs and deletedBy, plus an isDeleted method
     * with no attribute or field of its own.
     */
    private static Implementation implementSoftDelete(boolean persistent) {
        Implementation impl = new Implementation();
        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();

        String deleteTsColumn = persistent ? "DELETE_TS" : null;
        String deletedByColumn = persistent ? "DELETED_BY" : null;

        attributes.put("deleteTs", new EntityAttributeModel("deleteTs", Datatypes.BasicDatatype.Time,
                EntityAttribute.MappingType.DATATYPE, deleteTsColumn, null));
        // Length "50" mirrors the length = 50 in the DELETED_BY column annotation.
        attributes.put("deletedBy", new EntityAttributeModel("deletedBy", Datatypes.BasicDatatype.String,
                EntityAttribute.MappingType.DATATYPE, deletedByColumn, null, "50", true));

        Map<String, String> implementation = new LinkedHashMap<>();

        String deleteTsAnn = persistent ? "    @javax.persistence.Column(name = \"DELETE_TS\")\n" :
                "    @com.telsaria.chile.core.annotations.MetaProperty\n";
        String deletedByAnn = persistent ? "    @javax.persistence.Column(name = \"DELETED_BY\", length = 50)\n" :
                "    @com.telsaria.chile.core.annotations.MetaProperty\n";

        implementation.put("deleteTs", deleteTsAnn + "    protected java.util.Date deleteTs;");
        implementation.put("deletedBy", deletedByAnn + "    protected String deletedBy;");

        Map<String, MethodImpl> methods = new LinkedHashMap<>();

        Method deleteTsGetter = new Method();
        deleteTsGetter.setName("getDeleteTs");
        deleteTsGetter.setModifiers("public");
        deleteTsGetter.setType("java.util.Date");

        methods.put("getDeleteTs", new MethodImpl(deleteTsGetter, "    override fun getDeleteTs(): java.util.Date? = deleteTs"));

        Method deleteTsSetter = new Method();
        deleteTsSetter.setName("setDeleteTs");
        deleteTsSetter.setModifiers("public");
        deleteTsSetter.setType("void");
        deleteTsSetter.setSignature(new String[]{"java.util.Date"});
        deleteTsSetter.setParamNames(new String[]{"deleteTs"});

        methods.put("setDeleteTs", new MethodImpl(deleteTsSetter, "    override fun setDeleteTs(deleteTs: java.util.Date?) {\n" +
                "    this.deleteTs = deleteTs\n" +
                "}"));

        Method deletedByGetter = new Method();
        deletedByGetter.setName("getDeletedBy");
        deletedByGetter.setModifiers("public");
        deletedByGetter.setType("java.lang.String");

        methods.put("getDeletedBy", new MethodImpl(deletedByGetter, "    override fun getDeletedBy(): String? = deletedBy"));

        Method deletedBySetter = new Method();
        deletedBySetter.setName("setDeletedBy");
        deletedBySetter.setModifiers("public");
        deletedBySetter.setType("void");
        deletedBySetter.setSignature(new String[]{"java.lang.String"});
        deletedBySetter.setParamNames(new String[]{"deletedBy"});

        methods.put("setDeletedBy", new MethodImpl(deletedBySetter, "    override fun setDeletedBy(deletedBy: String?) {\n" +
                "    this.deletedBy = deletedBy\n" +
                "}"));

        // isDeleted is derived from deleteTs rather than stored. After setDeleteTs with a date it
        // returns true; after setDeleteTs(null) it returns false. Its Kotlin type is Boolean?, but
        // the expression itself never yields null.
        Method isDeleted = new Method();
        isDeleted.setName("isDeleted");
        isDeleted.setModifiers("public");
        isDeleted.setType("java.lang.Boolean");

        methods.put("isDeleted", new MethodImpl(isDeleted, "    override fun isDeleted(): Boolean? = deleteTs != null"));
        impl.setMethods(methods);
        impl.setAttributes(attributes);
        impl.setAttributesImplementation(implementation);
        return impl;
    }

    /**
     * Produces a single uuid attribute. Its field is emitted as private, whereas the audit and
     * version fields are protected.
     */
    private static Implementation implementHasUuid(boolean persistent) {
        // In this builder "attributes" holds the field source text, not the models; the models go
        // into attrModels.
        Map<String, String> attributes = new LinkedHashMap<>();

        String uuidAnnotation = persistent ? "    @javax.persistence.Column(name = \"UUID\")\n"
                : "    @com.telsaria.chile.core.annotations.MetaProperty\n";

        attributes.put("uuid", uuidAnnotation +
                "    private java.util.UUID uuid;");

        Map<String, EntityAttribute> attrModels = new LinkedHashMap<>();

        // Null in non-persistent mode, consistent with the MetaProperty annotation chosen above.
        String uuidColumnName = persistent ? "UUID" : null;

        attrModels.put("uuid", new EntityAttributeModel("uuid", Datatypes.BasicDatatype.UUID,
                EntityAttribute.MappingType.DATATYPE, uuidColumnName, null));

        Map<String, MethodImpl> methods = new LinkedHashMap<>();

        Method getUuid = new Method();
        getUuid.setName("getUuid");
        getUuid.setModifiers("public");
        getUuid.setType("java.util.UUID");

        methods.put("getUuid", new MethodImpl(getUuid, "    override fun getUuid(): java.util.UUID? = uuid"));

        Method setUuid = new Method();
        setUuid.setName("setUuid");
        setUuid.setModifiers("public");
        setUuid.setType("void");
        setUuid.setSignature(new String[]{"java.util.UUID"});
        setUuid.setParamNames(new String[]{"uuid"});

        methods.put("setUuid", new MethodImpl(setUuid, "    override fun setUuid(uuid: java.util.UUID?) {\n" +
                "    this.uuid = uuid\n" +
                "}"));

        Implementation impl = new Implementation();
        impl.setMethods(methods);
        // Text goes to setAttributesImplementation and models to setAttributes, the same
        // destinations as in the other builders despite the swapped local variable names.
        impl.setAttributesImplementation(attributes);
        impl.setAttributes(attrModels);

        return impl;
    }

    /**
     * Produces the version attribute as a mandatory Integer. It is the only builder that sets the
     * model's read-only and mandatory flags explicitly.
     */
    private static Implementation implementVersioned(boolean persistent) {
        // As in implementHasUuid, this map holds field source text; the model goes into
        // attrModels.
        Map<String, String> attributes = new LinkedHashMap<>();

        // The persistent column is declared nullable = false, in line with the model being marked
        // mandatory below.
        String versionAnnotation = persistent ? "    @javax.persistence.Column(name = \"VERSION\", nullable = false)\n"
                : "    @com.telsaria.chile.core.annotations.MetaProperty\n";

        // @Version is prepended in both modes, so a non-persistent field gets @Version followed by
        // MetaProperty, three lines in all.
        attributes.put("version", "    @Version\n" + versionAnnotation + "    protected Integer version;");

        Map<String, EntityAttribute> attrModels = new LinkedHashMap<>();
        EntityAttributeModel attr = new EntityAttributeModel("version", Datatypes.BasicDatatype.Integer,
                EntityAttribute.MappingType.DATATYPE, persistent ? "VERSION" : null, null);
        // Set after construction, overriding whatever the five-argument constructor assigns for
        // these flags.
        attr.setReadOnly(false);
        attr.setMandatory(true);
        attrModels.put("version", attr);

        Map<String, MethodImpl> methods = new LinkedHashMap<>();

        Method getVersion = new Method();
        getVersion.setName("getVersion");
        getVersion.setModifiers("public");
        getVersion.setType("java.lang.Integer");

        // The descriptor's java.lang.Integer corresponds to Kotlin's nullable Int? in the override
        // source.
        methods.put("getVersion", new MethodImpl(getVersion, "    override fun getVersion(): Int? = version"));

        Method setVersion = new Method();
        setVersion.setName("setVersion");
        setVersion.setModifiers("public");
        setVersion.setType("void");
        setVersion.setSignature(new String[]{"java.lang.Integer"});
        setVersion.setParamNames(new String[]{"version"});

        methods.put("setVersion", new MethodImpl(setVersion, "    override fun setVersion(version: Int?) {\n" +
                "    this.version = version\n" +
                "}"));

        // The Implementation is created last here, after all maps are filled, unlike the audit
        // builders; the order does not affect the result because all three setters run before
        // returning.
        Implementation impl = new Implementation();
        impl.setMethods(methods);
        impl.setAttributesImplementation(attributes);
        impl.setAttributes(attrModels);

        return impl;
    }
}
