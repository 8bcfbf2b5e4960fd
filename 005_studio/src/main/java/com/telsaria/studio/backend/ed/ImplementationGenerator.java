/*
 * Builds ready-made implementations of five entity interfaces for a code generator, each packaged
 * as an Implementation that holds attribute models, field source text, method source text with
 * Method descriptors, and import names. implementInterface picks one private builder by the exact
 * interface name, then passes the result through fillSystemProperty, which flags every attribute
 * as system. Each builder has two forms chosen by isPersistent: a persistent form with Column
 * annotations and column names, and a non-persistent form with MetaProperty and a null column. The
 * Versioned builder also reads the project's base platform version, which decides whether a setter
 * is emitted and whether the attribute is read-only. All maps are LinkedHashMaps, so each one
 * keeps the order in which its entries are put.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImplementationGenerator {

    /**
     * Matching is an exact, case-sensitive string switch, so any other name throws
     * UnsupportedOperationException, and a null fqn throws NullPointerException as the language
     * requires for a switch on a String. project is read only by the Versioned branch. Every value
     * returned here has already had all of its attributes marked as system.
     */
    public static Implementation implementInterface(String fqn, Project project, boolean isPersistent) {
        switch (fqn) {
            case "com.telsaria.cuba.core.entity.Versioned":
                return fillSystemProperty(implementVersioned(project, isPersistent));
            case "com.telsaria.cuba.core.entity.SoftDelete":
                return fillSystemProperty(implementSoftDelete(isPersistent));
            case "com.telsaria.cuba.core.entity.Updatable":
                return fillSystemProperty(implementUpdatable(isPersistent));
            case "com.telsaria.cuba.core.entity.Creatable":
                return fillSystemProperty(implementCreatable(isPersistent));
            case "com.telsaria.cuba.core.entity.HasUuid":
                return fillSystemProperty(implementHasUuid(isPersistent));
            default:
                throw new UnsupportedOperationException("Interface is not supported: " + fqn);
        }
    }

    /**
     * Changes the attributes in place and returns the same instance, so it can wrap each builder
     * call inline. The cast to EntityAttribute holds because every builder in this class puts only
     * EntityAttribute values into the attribute map.
     */
    private static Implementation fillSystemProperty(Implementation implementation) {
        for (Map.Entry<String, Attribute> attr : implementation.getAttributes().entrySet()) {
            ((EntityAttribute) attr.getValue()).setSystem(true);
        }
        return implementation;
    }

    /**
     * The keys of the attribute map, the field-text map and the method map are the property and
     * method names themselves, for example createTs and getCreateTs.
     */
    private static Implementation implementCreatable(boolean isPersistent) {


        Implementation impl = new Implementation();
        Map<String, Attribute> attributes = new LinkedHashMap<>();
        // A non-persistent entity gets a null column name on the model attribute, matching the
        // MetaProperty annotation chosen below in place of Column.
        String createTsColumn = isPersistent ? "CREATE_TS" : null;
        String createdByColumn = isPersistent ? "CREATED_BY" : null;
        attributes.put("createTs",
                new EntityAttribute("createTs", Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, createTsColumn, null));
        attributes.put("createdBy",
                new EntityAttribute("createdBy", Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, createdByColumn, null, "50", true));


        Map<String, String> attrsImpl = new LinkedHashMap<>();
        // Each annotation string ends with a newline and the next line starts with four spaces, so
        // joining it to the field text gives two member-indented lines, for example "
        // @Column(name = \"CREATE_TS\")\n    protected Date createTs;" when persistent.
        String createTsAnnotation = isPersistent ? "    @Column(name = \"CREATE_TS\")\n" : "    @MetaProperty\n";
        String createdByAnnotation = isPersistent ? "    @Column(name = \"CREATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        attrsImpl.put("createTs", createTsAnnotation + "    protected Date createTs;");
        attrsImpl.put("createdBy", createdByAnnotation + "    protected String createdBy;");

        Map<String, MethodImpl> methodsImpl = new LinkedHashMap<>();
        // The descriptor's type is the fully qualified return type, but the method text uses the
        // simple name Date, which compiles only because java.util.Date is added to the imports
        // below. Getters set no signature or parameter names.
        Method method = new Method();
        method.setName("getCreateTs");
        method.setModifiers("public");
        method.setType("java.util.Date");
        String methodImplementation = "    @Override\n    public Date getCreateTs() {\n        return createTs;\n    }";
        methodsImpl.put("getCreateTs", new MethodImpl(method, methodImplementation));

        // A fresh Method is created for each entry, so the later setter calls cannot alter a
        // descriptor already passed to an earlier MethodImpl.
        method = new Method();
        method.setName("setCreateTs");
        method.setModifiers("public");
        method.setType("void");
        // Signature and parameter names are parallel arrays: index 0 pairs the type java.util.Date
        // with the name createTs, so both arrays must keep the same length.
        method.setSignature(new String[]{"java.util.Date"});
        method.setParamNames(new String[]{"createTs"});
        methodImplementation = "    @Override\n    public void setCreateTs(Date createTs) {\n        this.createTs = createTs;\n    }";
        methodsImpl.put("setCreateTs", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("getCreatedBy");
        method.setModifiers("public");
        method.setType("java.lang.String");
        methodImplementation = "    @Override\n    public String getCreatedBy() {\n        return createdBy;\n    }";
        methodsImpl.put("getCreatedBy", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("setCreatedBy");
        method.setModifiers("public");
        method.setType("void");
        method.setSignature(new String[]{"java.lang.String"});
        method.setParamNames(new String[]{"createdBy"});
        methodImplementation = "    @Override\n    public void setCreatedBy(String createdBy) {\n        this.createdBy = createdBy;\n    }";
        methodsImpl.put("setCreatedBy", new MethodImpl(method, methodImplementation));

        List<String> imports = new ArrayList<>();
        // Only one annotation import is added, chosen by the same flag as the annotation strings
        // above. If the two choices drifted apart, the generated source would use an annotation it
        // does not import.
        String attrAnnotationImport = isPersistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty";
        imports.add(attrAnnotationImport);
        imports.add("java.util.Date");

        impl.setImports(imports);
        impl.setMethods(methodsImpl);
        impl.setAttributes(attributes);
        impl.setAttributesImplementation(attrsImpl);

        return impl;
    }

    /**
     * Follows the same pattern as the Creatable builder, with updateTs and updatedBy mapped to
     * UPDATE_TS and UPDATED_BY.
     */
    private static Implementation implementUpdatable(boolean isPersistent) {

        Implementation impl = new Implementation();

        Map<String, Attribute> attributes = new LinkedHashMap<>();
        String updTsColumn = isPersistent ? "UPDATE_TS" : null;
        String updByColumn = isPersistent ? "UPDATED_BY" : null;
        attributes.put("updateTs",
                new EntityAttribute("updateTs", Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, updTsColumn, null));
        attributes.put("updatedBy",
                new EntityAttribute("updatedBy", Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, updByColumn, null, "50", true));


        Map<String, String> attrsImpl = new LinkedHashMap<>();
        String updTsAnnotation = isPersistent ? "    @Column(name = \"UPDATE_TS\")\n" : "    @MetaProperty\n";
        String updByAnnotation = isPersistent ? "    @Column(name = \"UPDATED_BY\", length = 50)\n" : "    @MetaProperty\n";
        attrsImpl.put("updateTs", updTsAnnotation + "    protected Date updateTs;");
        attrsImpl.put("updatedBy", updByAnnotation + "    protected String updatedBy;");

        Map<String, MethodImpl> methodsImpl = new LinkedHashMap<>();
        Method method = new Method();
        method.setName("getUpdateTs");
        method.setModifiers("public");
        method.setType("java.util.Date");
        String methodImplementation = "    @Override\n    public Date getUpdateTs() {\n        return updateTs;\n    }";
        methodsImpl.put("getUpdateTs", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("setUpdateTs");
        method.setModifiers("public");
        method.setType("void");
        method.setSignature(new String[]{"java.util.Date"});
        method.setParamNames(new String[]{"updateTs"});
        methodImplementation = "    @Override\n    public void setUpdateTs(Date updateTs) {\n        this.updateTs = updateTs;\n    }";
        methodsImpl.put("setUpdateTs", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("getUpdatedBy");
        method.setModifiers("public");
        method.setType("java.lang.String");
        methodImplementation = "    @Override\n    public String getUpdatedBy() {\n        return updatedBy;\n    }";
        methodsImpl.put("getUpdatedBy", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("setUpdatedBy");
        method.setModifiers("public");
        method.setType("void");
        method.setSignature(new String[]{"java.lang.String"});
        method.setParamNames(new String[]{"updatedBy"});
        methodImplementation = "    @Override\n    public void setUpdatedBy(String updatedBy) {\n        this.updatedBy = updatedBy;\n    }";
        methodsImpl.put("setUpdatedBy", new MethodImpl(method, methodImplementation));


        List<String> imports = new ArrayList<>();
        String attrAnnotationImport = isPersistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty";
        imports.add(attrAnnotationImport);
        imports.add("java.util.Date");

        impl.setImports(imports);
        impl.setMethods(methodsImpl);
        impl.setAttributes(attributes);
        impl.setAttributesImplementation(attrsImpl);

        return impl;
    }

    /**
     * Builds the same timestamp-and-user pair as the Creatable builder, with DELETE_TS and
     * DELETED_BY, and adds one method that has no attribute or field of its own.
     */
    private static Implementation implementSoftDelete(boolean isPersistent) {
        Implementation impl = new Implementation();
        Map<String, Attribute> attributes = new LinkedHashMap<>();
        String delTsColumn = isPersistent ? "DELETE_TS" : null;
        String delByColumn = isPersistent ? "DELETED_BY" : null;
        attributes.put("deleteTs",
                new EntityAttribute("deleteTs", Datatypes.BasicDatatype.Time, EntityAttribute.MappingType.DATATYPE, delTsColumn, null));
        attributes.put("deletedBy",
                new EntityAttribute("deletedBy", Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, delByColumn, null, "50", true));

        Map<String, String> attrsImpl = new LinkedHashMap<>();
        String delTsAnnotation = isPersistent ? "    @Column(name = \"DELETE_TS\")\n" : "    @MetaProperty\n";
        String delByAnnotation = isPersistent ? "    @Column(name = \"DELETED_BY\", length = 50)\n" : "    @MetaProperty\n";
        attrsImpl.put("deleteTs", delTsAnnotation + "    protected Date deleteTs;");
        attrsImpl.put("deletedBy", delByAnnotation + "    protected String deletedBy;");

        Map<String, MethodImpl> methodsImpl = new LinkedHashMap<>();
        Method method = new Method();
        method.setName("getDeleteTs");
        method.setModifiers("public");
        method.setType("java.util.Date");
        String methodImplementation = "    @Override\n    public Date getDeleteTs() {\n        return deleteTs;\n    }";
        methodsImpl.put("getDeleteTs", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("setDeleteTs");
        method.setModifiers("public");
        method.setType("void");
        method.setSignature(new String[]{"java.util.Date"});
        method.setParamNames(new String[]{"deleteTs"});
        methodImplementation = "    @Override\n    public void setDeleteTs(Date deleteTs) {\n        this.deleteTs = deleteTs;\n    }";
        methodsImpl.put("setDeleteTs", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("getDeletedBy");
        method.setModifiers("public");
        method.setType("java.lang.String");
        methodImplementation = "    @Override\n    public String getDeletedBy() {\n        return deletedBy;\n    }";
        methodsImpl.put("getDeletedBy", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("setDeletedBy");
        method.setModifiers("public");
        method.setType("void");
        method.setSignature(new String[]{"java.lang.String"});
        method.setParamNames(new String[]{"deletedBy"});
        methodImplementation = "    @Override\n    public void setDeletedBy(String deletedBy) {\n        this.deletedBy = deletedBy;\n    }";
        methodsImpl.put("setDeletedBy", new MethodImpl(method, methodImplementation));

        // isDeleted returns the Boolean wrapper and is computed as deleteTs != null. Setting
        // deleteTs makes the entity report deleted, and setting it back to null clears that. No
        // attribute or field text is added for it.
        method = new Method();
        method.setName("isDeleted");
        method.setModifiers("public");
        method.setType("java.lang.Boolean");
        methodImplementation = "    @Override\n    public Boolean isDeleted() {\n        return deleteTs != null;\n    }";
        methodsImpl.put("isDeleted", new MethodImpl(method, methodImplementation));

        impl.setMethods(methodsImpl);
        impl.setAttributes(attributes);
        impl.setAttributesImplementation(attrsImpl);
        // Imports are built after the other parts are set here. No call in this builder reads
        // them, so this order has no effect.
        List<String> imports = new ArrayList<>();
        String attrAnnotationImport = isPersistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty";
        imports.add(attrAnnotationImport);
        imports.add("java.util.Date");

        impl.setImports(imports);
        return impl;
    }

    /**
     * Builds a single uuid attribute with the UUID datatype and a UUID column when persistent.
     * Unlike the other builders, it passes no length argument.
     */
    private static Implementation implementHasUuid(boolean isPersistent) {

        Map<String, String> attrsImpl = new LinkedHashMap<>();
        String attrAnnotation = isPersistent ? "    @Column(name = \"UUID\")\n" : "    @MetaProperty\n";
        // This field is private, while the other builders emit protected fields, so generated
        // subclasses can reach uuid only through getUuid and setUuid.
        attrsImpl.put("uuid", attrAnnotation + "    private UUID uuid;");

        Map<String, Attribute> attributes = new LinkedHashMap<>();
        String column = isPersistent ? "UUID" : null;
        attributes.put("uuid",
                new EntityAttribute("uuid", Datatypes.BasicDatatype.UUID, EntityAttribute.MappingType.DATATYPE, column, null));


        Map<String, MethodImpl> methodsImpl = new LinkedHashMap<>();
        Method method = new Method();
        method.setName("getUuid");
        method.setModifiers("public");
        method.setType("java.util.UUID");
        String methodImplementation = "    @Override\n    public UUID getUuid() {\n        return uuid;\n    }";
        methodsImpl.put("getUuid", new MethodImpl(method, methodImplementation));

        method = new Method();
        method.setName("setUuid");
        method.setModifiers("public");
        method.setType("void");
        method.setSignature(new String[]{"java.util.UUID"});
        method.setParamNames(new String[]{"uuid"});
        methodImplementation = "    @Override\n    public void setUuid(UUID uuid) {\n        this.uuid = uuid;\n    }";
        methodsImpl.put("setUuid", new MethodImpl(method, methodImplementation));

        List<String> imports = new ArrayList<>();
        String attrAnnotationImport = isPersistent ? "javax.persistence.Column" : "com.telsaria.chile.core.annotations.MetaProperty";
        imports.add(attrAnnotationImport);
        // java.util.UUID is imported because the field and method text use the simple name UUID.
        imports.add("java.util.UUID");

        Implementation impl = new Implementation();

        impl.setImports(imports);
        impl.setMethods(methodsImpl);
        impl.setAttributesImplementation(attrsImpl);
        impl.setAttributes(attributes);

        return impl;
    }

    /**
     * This is the only builder that needs the project. It reads the base projects group to decide
     * the setter and the read-only flag.
     */
    private static Implementation implementVersioned(Project project, boolean isPersistent) {

        // project must be non-null here, or the getBaseProjectsGroup call throws. The flag drives
        // both the read-only setting and the setter below.
        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());

        Map<String, String> attrsImpl = new LinkedHashMap<>();
        // nullable = false in the persistent annotation matches the mandatory flag set on the
        // model attribute below.
        String attrAnnotation = isPersistent ? "    @Column(name = \"VERSION\", nullable = false)\n" : "    @MetaProperty\n";
        // @Version is prepended in both forms. The persistent text is therefore three lines: "
        // @Version\n    @Column(name = \"VERSION\", nullable = false)\n    protected Integer
        // version;".
        attrsImpl.put("version", "    @Version\n" + attrAnnotation + "    protected Integer version;");

        Map<String, Attribute> attributes = new LinkedHashMap<>();
        // As in the other builders, only a persistent entity gets a column name.
        String column = isPersistent ? "VERSION" : null;
        EntityAttribute version = new EntityAttribute("version", Datatypes.BasicDatatype.Integer, EntityAttribute.MappingType.DATATYPE, column, null);
        // Read-only is the inverse of the platform flag. On an older platform the attribute is
        // read-only and no setVersion is generated. On 6.0 or later it is editable and the setter
        // is generated. This line and the if below must test the same flag.
        version.setReadOnly(!platform_6_0_plus);
        // The attribute is mandatory in both forms, not only when a nullable = false column is
        // written.
        version.setMandatory(true);
        attributes.put("version", version);


        Map<String, MethodImpl> methodsImpl = new LinkedHashMap<>();
        Method method = new Method();
        method.setName("getVersion");
        method.setModifiers("public");
        method.setType("java.lang.Integer");
        String methodImplementation = "    @Override\n" +
                "    public Integer getVersion() {\n        return version;\n    }";

        // The getter is generated on every platform, so the generated entity always exposes the
        // version.
        methodsImpl.put("getVersion", new MethodImpl(method, methodImplementation));

        // the version setter exists only on platform 6.0 and later
        if (platform_6_0_plus) {
            method = new Method();
            method.setName("setVersion");
            method.setModifiers("public");
            method.setType("void");
            method.setSignature(new String[]{"java.lang.Integer"});
            method.setParamNames(new String[]{"version"});
            methodImplementation = "    @Override\n    public void setVersion(Integer version) {\n        this.version = version;\n    }";
            methodsImpl.put("setVersion", new MethodImpl(method, methodImplementation));
        }


        // The persistent branch needs Column and Version imports; the other branch needs
        // MetaProperty and Version, since @Version is prepended in both.
        List<String> imports = new ArrayList<>();
        if (isPersistent) {
            imports.add("javax.persistence.Column");
            imports.add("javax.persistence.Version");
        } else {
            imports.add("com.telsaria.chile.core.annotations.MetaProperty");
            imports.add("javax.persistence.Version");
        }

        // The Implementation is created only after all of its parts are built. The order of the
        // four setter calls differs between builders, and no call in this class depends on that
        // order.
        Implementation impl = new Implementation();
        impl.setImports(imports);
        impl.setMethods(methodsImpl);
        impl.setAttributesImplementation(attrsImpl);
        impl.setAttributes(attributes);

        return impl;
    }


}
