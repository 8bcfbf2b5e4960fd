/*
 * Round-trips entity models through EntitySourceParser on a temporary StudioTestProject. Each test
 * loads an entity from Java source, edits the model, calls attributesToSource to rewrite the
 * source and checks the text. Several tests then call sourceToAttributes to read the model back.
 * The assertions fix which parts are regenerated: annotations, fields, accessors, interfaces,
 * imports and constraint annotations. They also fix which parts keep their written form:
 * unmodelled fields, enums, constructors, static constants and getter bodies. A parse failure must
 * carry the entity's qualified name and leave an empty attribute list.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class EntitySourceParserTest {

    /**
     * Collects attribute names in model order, so the reparse checks below also verify the order
     * in which the parser rebuilds the attributes.
     */
    private static List<String> names(Entity entity) {
        return entity.getAttributes().stream().map(EntityAttribute::getName).collect(Collectors.toList());
    }

    @Test
    void writesChangedAddedAndRemovedAttributesBackToSource(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // The stock Customer source holds the attributes name, status and createdBy, a field
        // notAnAttribute that the model does not list, and an enum Status.
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);

        // NAME keeps its nullable = false while only the length parameter is written from this
        // value, as the assertion on the full @Column text shows.
        entity.getAttribute("name").setLength("100");
        entity.getAttributes().remove(entity.getAttribute("createdBy"));
        EntityAttribute email = new EntityAttribute();
        email.setName("email");
        email.setType(Datatypes.BasicDatatype.String);
        email.setMappingType(EntityAttribute.MappingType.DATATYPE);
        email.setColumn("EMAIL");
        // A brand-new attribute, so the writer must produce its field, its @Column and both
        // accessors from these four settings alone.
        entity.getAttributes().add(email);
        entity.setTable("DEMO_CLIENT");

        p.entitySourceParser.attributesToSource(entity, true);
        String source = entity.getSource();

        // Each assertion passes the whole source as its failure message, so a mismatch prints the
        // generated text.
        assertTrue(source.contains("@Table(name = \"DEMO_CLIENT\")"), source);
        assertTrue(source.contains("@Column(name = \"NAME\", nullable = false, length = 100)"), source);
        assertFalse(source.contains("createdBy"), source);
        assertTrue(source.contains("@Column(name = \"EMAIL\")"), source);
        assertTrue(source.contains("protected String email;"), source);
        assertTrue(source.contains("public void setEmail(String email)"), source);
        assertTrue(source.contains("public String getEmail()"), source);
        // what the studio does not model stays as written
        assertTrue(source.contains("protected String notAnAttribute;"), source);
        assertTrue(source.contains("NEW(\"N\"), DONE(\"D\");"), source);

        // the written source reads back to the same model
        p.entitySourceParser.sourceToAttributes(entity);
        // Kept attributes stay in their old order and the added one comes last; createdBy is
        // absent because its text was removed entirely.
        assertEquals(List.of("name", "status", "email"), names(entity));
        assertEquals("100", entity.getAttribute("name").getLength());
        // Column, length and table survive the write and read cycle, showing the annotation text
        // is parsed back and not only generated.
        assertEquals("EMAIL", entity.getAttribute("email").getColumn());
        assertFalse(entity.getAttribute("email").isReadOnly());
        assertEquals("DEMO_CLIENT", entity.getTable());
    }

    @Test
    void sourceThatCannotBeParsedIsRejectedWithTheEntityName(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // The string literal opened after s = is never closed, so the source cannot be parsed,
        // while the package and class name stay readable.
        entity.setSource("package com.demo.entity;\npublic class Customer { String s = \"open;\n}\n");
        // The failure surfaces as a RuntimeException whose message names the entity by package
        // plus class, com.demo.entity.Customer.
        RuntimeException e = assertThrows(RuntimeException.class, () -> p.entitySourceParser.sourceToAttributes(entity));
        assertTrue(e.getMessage().contains("com.demo.entity.Customer"), e.getMessage());
        // a reparse starts from a clean model
        assertTrue(entity.getAttributes().isEmpty());
    }

    @Test
    void writesReferenceAndCollectionAttributes(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity customer = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // A second entity built from inline source with no attributes, only a serial version
        // constant, so every field below is new text.
        Entity order = EntityLoaderTest.load(p, "Order", "package com.demo.entity;\n\n"
                + "@Entity(name = \"demo$Order\")\npublic class Order extends StandardEntity {\n"
                + "    private static final long serialVersionUID = 1L;\n}\n");

        // A many-to-one reference to the loaded Customer entity stored in CUSTOMER_ID, which the
        // writer turns into a @JoinColumn.
        EntityAttribute ref = new EntityAttribute();
        ref.setName("customer");
        ref.setType(customer);
        ref.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        ref.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
        ref.setColumn("CUSTOMER_ID");
        // A one-to-many List of Customer mapped by an order property on the other side; it has no
        // column of its own.
        EntityAttribute lines = new EntityAttribute();
        lines.setName("lines");
        lines.setType(customer);
        lines.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        lines.setCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
        lines.setCollectionType(Datatypes.CollectionDatatype.List);
        lines.setMappedBy("order");
        order.getAttributes().add(ref);
        order.getAttributes().add(lines);
        p.entitySourceParser.attributesToSource(order, true);

        String source = order.getSource();
        // Using List in a field type makes the writer add the java.util.List import.
        assertTrue(source.contains("import java.util.List;"), source);
        assertTrue(source.contains("protected List<Customer> lines;"), source);
        assertTrue(source.contains("protected Customer customer;"), source);
        assertTrue(source.contains("@JoinColumn(name = \"CUSTOMER_ID\")"), source);
        p.entitySourceParser.sourceToAttributes(order);
        assertEquals(List.of("customer", "lines"), names(order));
        assertEquals(EntityAttribute.Cardinality.MANY_TO_ONE, order.getAttribute("customer").getCardinality());
        // assertSame shows the parser resolves the written type name back to the very Customer
        // object loaded above.
        assertSame(customer, order.getAttribute("customer").getType());
        assertEquals(EntityAttribute.Cardinality.ONE_TO_MANY, order.getAttribute("lines").getCardinality());
        assertEquals("order", order.getAttribute("lines").getMappedBy());
        assertSame(customer, order.getAttribute("lines").getType());
    }

    @Test
    void writesInterfacesAndParent(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // Turning creatable off and updatable on changes the interface list, and a null parent
        // removes the extends clause.
        entity.setCreatable(false);
        entity.setUpdatable(true);
        entity.setParent(null);
        p.entitySourceParser.attributesToSource(entity, true);

        String source = entity.getSource();
        // The (?s) flag lets .* cross newlines; the header must read implements Updatable with
        // nothing but whitespace after the class name.
        assertTrue(source.matches("(?s).*public class Customer\\s+implements Updatable \\{.*"), source);
        p.entitySourceParser.sourceToAttributes(entity);
        assertTrue(entity.isUpdatable());
        assertFalse(entity.isCreatable());
        // With no parent written, the reparsed parent class name is null or empty, and
        // isNullOrEmpty accepts either.
        assertTrue(Strings.isNullOrEmpty(entity.getParentClassName()));
        // the dropped interface takes its fields along
        assertNull(entity.getAttribute("createdBy"));
        // the interface brings its audit fields, marked system
        assertTrue(entity.getAttribute("updateTs").isSystem(), source);
        assertTrue(entity.getAttribute("updatedBy").isSystem(), source);
    }

    @Test
    void aNewFieldOfAnEntityWithOnlyAConstructorGoesIntoTheClass(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // The body holds only a no-argument constructor, so a new field has no existing field to
        // follow.
        Entity order = EntityLoaderTest.load(p, "Order", "package com.demo.entity;\n\n"
                + "@Entity(name = \"demo$Order\")\npublic class Order extends StandardEntity {\n"
                + "    public Order() {\n    }\n}\n");
        EntityAttribute code = new EntityAttribute();
        code.setName("code");
        code.setType(Datatypes.BasicDatatype.String);
        code.setMappingType(EntityAttribute.MappingType.DATATYPE);
        code.setColumn("CODE");
        order.getAttributes().add(code);
        p.entitySourceParser.attributesToSource(order, true);

        String source = order.getSource();
        // The package line stays first, so the field went inside the class body and not to the top
        // of the file.
        assertTrue(source.startsWith("package com.demo.entity;"), source);
        // The field text appears earlier than the constructor, so new fields are placed ahead of
        // it.
        assertTrue(source.indexOf("protected String code;") < source.indexOf("public Order()"), source);
    }

    @Test
    void movesEveryStaticFieldAboveTheInstanceFields(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // Two public static constants are inserted right after notAnAttribute; after the rewrite
        // both must precede the name field.
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER.replace("    protected String notAnAttribute;",
                "    protected String notAnAttribute;\n\n    public static final String A = \"a\";\n\n"
                        + "    public static final String B = \"b\";"));
        p.entitySourceParser.attributesToSource(entity, true);

        String source = entity.getSource();
        assertTrue(source.indexOf("String B = ") < source.indexOf("protected String name;"), source);
        // A must still come before B, so the move keeps the constants' relative order.
        assertTrue(source.indexOf("String A = ") < source.indexOf("String B = "), source);
    }

    @Test
    void aVersionedNonPersistentEntityImportsTheVersionAnnotation(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // A non-persistent entity declared with @MetaClass and extending
        // AbstractNotPersistentEntity, with no @Version in its text.
        Entity entity = EntityLoaderTest.load(p, "Draft", "package com.demo.entity;\n\n"
                + "@MetaClass(name = \"demo$Draft\")\npublic class Draft extends AbstractNotPersistentEntity {\n"
                + "    private static final long serialVersionUID = 1L;\n}\n");
        entity.setNonPersistent(true);
        entity.setVersioned(true);
        // Versioning on a non-persistent entity must still write the @Version annotation together
        // with its javax.persistence import.
        p.entitySourceParser.attributesToSource(entity, true);

        String source = entity.getSource();
        assertTrue(source.contains("@Version"), source);
        assertTrue(source.contains("import javax.persistence.Version;"), source);
    }

    @Test
    void aMetaPropertyGetterBelowAnEditedOneIsStillRemoved(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // Two @MetaProperty getters, label then note, are inserted just before the Status enum,
        // and the loader models them as attributes label and note.
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER.replace("    public enum Status",
                "    @MetaProperty\n    public String getLabel() {\n        return name;\n    }\n\n"
                        + "    @MetaProperty\n    public String getNote() {\n        return name;\n    }\n\n    public enum Status"));
        // Adding NotNull to label changes the text above getNote, and removing note must still
        // find and delete that getter afterwards.
        entity.getAttribute("label").getConstraints().add(new Constraint("NotNull", true));
        entity.getAttributes().remove(entity.getAttribute("note"));
        p.entitySourceParser.attributesToSource(entity, true);

        String source = entity.getSource();
        // @NotNull lands directly above @MetaProperty, and the getter body is kept verbatim.
        assertTrue(source.contains("    @NotNull\n    @MetaProperty\n    public String getLabel() {\n        return name;\n    }"), source);
        assertFalse(source.contains("getNote"), source);
    }

    @Test
    void clearingTheDiscriminatorColumnRemovesItsAnnotationOnly(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // A discriminator annotation with both a name and a type parameter is inserted between
        // @Table and @Entity.
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER.replace("@Table(name = \"DEMO_CUSTOMER\")\n",
                "@Table(name = \"DEMO_CUSTOMER\")\n@DiscriminatorColumn(name = \"KIND\", discriminatorType = DiscriminatorType.STRING)\n"));
        // With both values cleared the annotation has nothing left to hold, so it goes as a whole.
        entity.setDiscriminatorColumnName(null);
        entity.setDiscriminatorType(null);
        p.entitySourceParser.attributesToSource(entity, true);

        String source = entity.getSource();
        assertFalse(source.contains("DiscriminatorColumn("), source);
        // Only whitespace may remain between @Table and @Entity; the escaped dollar sign matches
        // the literal $ in demo$Customer.
        assertTrue(source.matches("(?s).*@Table\\(name = \"DEMO_CUSTOMER\"\\)\\s+@Entity\\(name = \"demo\\$Customer\"\\)\\s+public class Customer .*"), source);
    }

    @Test
    void clearingTheLastDiscriminatorParameterBeforeASpaceKeepsTheOthersWhole(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // Here a space sits between the last parameter and the closing parenthesis.
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER.replace("@Table(name = \"DEMO_CUSTOMER\")\n",
                "@Table(name = \"DEMO_CUSTOMER\")\n@DiscriminatorColumn(name = \"KIND\", discriminatorType = DiscriminatorType.STRING )\n"));
        // Only the type is cleared, so the annotation stays with its name parameter.
        entity.setDiscriminatorType(null);
        p.entitySourceParser.attributesToSource(entity, true);

        String source = entity.getSource();
        // The comma, the discriminatorType parameter and the trailing space all go, leaving name =
        // "KIND" whole with the parenthesis right after it.
        assertTrue(source.contains("@DiscriminatorColumn(name = \"KIND\")"), source);
    }

    @Test
    void aColumnDefinitionWithQuotesIsWrittenAsAJavaStringAndReadBack(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity entity = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // The definition itself contains double quotes around C.
        entity.getAttribute("name").setColumnDefinition("varchar(50) collate \"C\"");
        p.entitySourceParser.attributesToSource(entity, true);

        String source = entity.getSource();
        // In the source each inner quote is escaped with a backslash, so the annotation value
        // stays a valid Java string literal.
        assertTrue(source.contains("columnDefinition = \"varchar(50) collate \\\"C\\\"\""), source);
        p.entitySourceParser.sourceToAttributes(entity);
        // Reading back unescapes the literal and returns the exact text set above.
        assertEquals("varchar(50) collate \"C\"", entity.getAttribute("name").getColumnDefinition());
    }
}
