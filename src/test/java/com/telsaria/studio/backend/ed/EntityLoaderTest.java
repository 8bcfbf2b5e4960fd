/*
 * Checks that EntityLoader reads an entity's model from its Java source. That model covers the
 * entity name, table, parent class, interfaces and nested enums. It also covers per-field
 * attributes with column, length, type, mapping, cardinality and flags. The static load helpers
 * write the source under com.demo.entity in the global module, create an Entity pointing at it,
 * load it, and then add it to the project. That order lets an entity loaded later resolve fields
 * whose type is one loaded earlier.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class EntityLoaderTest {

    /**
     * The fixture covers each attribute rule: a static field, annotated fields with and without a
     * setter, a field with no annotation, a Creatable audit field, and a String field whose getter
     * returns the nested enum.
     */
    public static final String CUSTOMER = "package com.demo.entity;\n\n"
            + "import javax.persistence.Column;\nimport javax.persistence.Entity;\nimport javax.persistence.Table;\n"
            + "import com.demo.base.StandardEntity;\n\n"
            + "@Table(name = \"DEMO_CUSTOMER\")\n@Entity(name = \"demo$Customer\")\n"
            + "public class Customer extends StandardEntity implements Creatable {\n"
            + "    private static final long serialVersionUID = 1L;\n\n"
            + "    @Column(name = \"NAME\", nullable = false, length = 50)\n    protected String name;\n\n"
            + "    @Column(name = \"CREATED_BY\")\n    protected String createdBy;\n\n"
            + "    @Column(name = \"STATUS\")\n    protected String status;\n\n"
            + "    protected String notAnAttribute;\n\n"
            + "    public void setName(String name) {\n        this.name = name;\n    }\n\n"
            + "    public String getName() {\n        return name;\n    }\n\n"
            + "    public Status getStatus() {\n        return Status.fromId(status);\n    }\n\n"
            + "    public enum Status implements EnumClass<String> {\n"
            + "        NEW(\"N\"), DONE(\"D\");\n        private String id;\n"
            + "        Status(String id) { this.id = id; }\n    }\n}\n";

    /** Sets up an entity the way RegisteredEntitiesLoader does, then loads it. */
    public static Entity load(StudioTestProject p, String source) throws Exception {
        return load(p, "Customer", source);
    }

    public static Entity load(StudioTestProject p, String className, String source) throws Exception {
        Module global = p.project.getModule(Module.Global.class);
        // ClassName supplies the package, the simple name and the .java reference, and that
        // reference serves both as the file path and as the entity's reference.
        ClassName name = ClassName.from("com.demo.entity." + className);
        Path file = global.getReferencePath(name.getReference(".java"));
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);

        Entity entity = new Entity();
        entity.setPackageName(name.getPackage());
        entity.setClassName(name.getSimple());
        entity.setReference(name.getReference(".java"));
        entity.setModule(global);
        // The entity is added to the project only after loading, which lets a later load resolve
        // fields of this type, as the association test needs.
        p.entityLoader.load(entity);
        p.project.getEntities().add(entity);
        return entity;
    }

    @Test
    void loadsEntityFromItsSourceFile(@TempDir Path dir) throws Exception {
        Entity entity = load(new StudioTestProject(dir), CUSTOMER);

        assertEquals("demo$Customer", entity.getName());
        assertEquals("DEMO_CUSTOMER", entity.getTable());
        assertTrue(entity.isPersistentEntity());
        assertTrue(entity.isCreatable());
        assertEquals("StandardEntity", entity.getParentClassName());
        assertEquals("com.demo.base", entity.getParentPackage());
        assertEquals("com.demo.entity.Customer.Status", entity.getNestedEnums().get(0).getFqn());

        // static fields and fields without annotations are no attributes
        assertEquals(3, entity.getAttributes().size());
        assertNull(entity.getAttribute("notAnAttribute"));

        EntityAttribute name = entity.getAttribute("name");
        assertEquals("NAME", name.getColumn());
        // The length is kept as the annotation's text, so it compares as a string.
        assertEquals("50", name.getLength());
        assertSame(Datatypes.BasicDatatype.String, name.getType());
        assertFalse(name.isReadOnly());
        assertFalse(name.isSystem());

        // no setter: read only; audit field of a Creatable: system
        EntityAttribute createdBy = entity.getAttribute("createdBy");
        assertTrue(createdBy.isReadOnly());
        assertTrue(createdBy.isSystem());
        // Without a length in @Column the attribute reports 255.
        assertEquals("255", createdBy.getLength());

        // the getter returns another type than the field: an enum attribute over the id field
        EntityAttribute status = entity.getAttribute("status");
        assertEquals(EntityAttribute.MappingType.ENUM, status.getMappingType());
        assertEquals("com.demo.entity.Customer.Status", status.getType().getFqn());
    }

    @Test
    void brokenSourceIsReportedNotThrown(@TempDir Path dir) throws Exception {
        Entity entity = load(new StudioTestProject(dir), CUSTOMER.replace("length = 50", "length = 50, precision = SCALE"));
        // precision must be a number literal: parsing fails, the entity keeps what was read
        assertNull(entity.getAttribute("name"));
    }

    @Test
    void readsAssociationsCompositionsAndMetaProperties(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // Customer is loaded and added first, so Order's Customer fields resolve to that same
        // Entity object, as the assertSame checks confirm.
        Entity customer = load(p, CUSTOMER);
        Entity order = load(p, "Order", "package com.demo.entity;\nimport java.util.List;\n"
                + "@Entity(name = \"demo$Order\")\npublic class Order extends StandardEntity {\n"
                + "    @ManyToOne(fetch = FetchType.LAZY)\n    @JoinColumn(name = \"CUSTOMER_ID\")\n"
                + "    protected Customer customer;\n"
                + "    @Composition\n    @OneToMany(mappedBy = \"order\")\n    protected List<Customer> lines;\n"
                + "    @Composition\n    @OneToOne\n    protected Customer owner;\n"
                + "    @Composition\n    @ManyToOne\n    protected Customer buyer;\n"
                + "    @Transient\n    @MetaProperty\n    protected Customer cached;\n"
                + "    @MetaProperty\n    public String getCaption() {\n        return \"\";\n    }\n}\n");

        EntityAttribute ref = order.getAttribute("customer");
        assertEquals(EntityAttribute.MappingType.ASSOCIATION, ref.getMappingType());
        assertEquals(EntityAttribute.Cardinality.MANY_TO_ONE, ref.getCardinality());
        assertSame(customer, ref.getType());
        // The name from @JoinColumn becomes the column of the reference attribute.
        assertEquals("CUSTOMER_ID", ref.getColumn());

        // A List<Customer> field gives the List collection type, with Customer as the attribute
        // type.
        EntityAttribute lines = order.getAttribute("lines");
        assertEquals(EntityAttribute.MappingType.COMPOSITION, lines.getMappingType());
        assertSame(Datatypes.CollectionDatatype.List, lines.getCollectionType());
        assertSame(customer, lines.getType());
        // composition stays for one-to-one (platform 6.6 and later) and falls back for many-to-one
        assertEquals(EntityAttribute.MappingType.COMPOSITION, order.getAttribute("owner").getMappingType());
        assertEquals(EntityAttribute.MappingType.ASSOCIATION, order.getAttribute("buyer").getMappingType());

        // A @Transient @MetaProperty field of entity type still gets MANY_TO_ONE cardinality
        // without any relation annotation.
        EntityAttribute cached = order.getAttribute("cached");
        assertTrue(cached.isTransient());
        assertEquals(EntityAttribute.Cardinality.MANY_TO_ONE, cached.getCardinality());
        // A @MetaProperty getter with no field becomes the attribute caption, typed from its
        // return type and not flagged to create a field.
        EntityAttribute caption = order.getAttribute("caption");
        assertTrue(caption.isMetaProperty());
        assertFalse(caption.isCreateField());
        assertSame(Datatypes.BasicDatatype.String, caption.getType());
    }

    @Test
    void anAbstractNestedClassLeavesTheEntityConcrete(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // Only the top-level class's modifier counts, so a nested abstract class leaves Customer
        // concrete.
        Entity entity = load(p, CUSTOMER.replace("    public enum Status",
                "    public abstract static class Helper {\n    }\n\n    public enum Status"));
        assertFalse(entity.isAbstractClass());
        // Party gets its own class name and file, so it overwrites neither Customer's source nor
        // its entity.
        assertTrue(load(p, "Party", CUSTOMER.replace("public class Customer", "public abstract class Party")
                .replace("Customer", "Party")).isAbstractClass());
    }

    @Test
    void keepsTheTextOfAnUnknownFieldAnnotation(@TempDir Path dir) throws Exception {
        // An annotation the loader does not know is stored under its simple name with its full
        // source text.
        Entity entity = load(new StudioTestProject(dir), CUSTOMER.replace("    protected String name;",
                "    @Marker(level = 2)\n    protected String name;"));
        assertEquals("@Marker(level = 2)", entity.getAttribute("name").getUnknownAnnotations().get("Marker"));
    }

    @Test
    void aQualifiedLobLeavesTheColumnLengthUnset(@TempDir Path dir) throws Exception {
        // The Lob annotation is written with its package prefix and is still recognised, so the
        // 255 default seen for createdBy earlier is not applied.
        Entity entity = load(new StudioTestProject(dir), CUSTOMER.replace("    @Column(name = \"CREATED_BY\")",
                "    @javax.persistence.Lob\n    @Column(name = \"CREATED_BY\")"));
        assertNull(entity.getAttribute("createdBy").getLength());
    }
}
