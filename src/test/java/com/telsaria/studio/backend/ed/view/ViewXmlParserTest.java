/*
 * Tests ViewXmlParser round trips. read() puts XML into a fresh View bound to an entity and parses
 * it into properties, and attributesToXml writes an edited view back so it can be parsed again.
 * Reference properties resolve to entities of the same project, so each test loads its entities
 * before parsing.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ViewXmlParserTest {

    @TempDir
    Path dir;

    private static List<String> names(List<View.Property> properties) {
        return properties.stream().map(View.Property::getName).collect(Collectors.toList());
    }

    private static View read(ViewXmlParser parser, Entity entity, String xml) {
        View view = new View();
        view.setXml(xml);
        // The entity is set before parsing, because property names are resolved against its
        // attributes.
        view.setEntity(entity);
        parser.xmlToAttributes(view);
        return view;
    }

    @Test
    void writesChangedPropertiesAndNestedReferencesBack() throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity customer = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        Entity order = EntityLoaderTest.load(p, "Order", "package com.demo.entity;\n"
                + "@Entity(name = \"demo$Order\")\npublic class Order extends StandardEntity {\n"
                + "    @Column(name = \"NUM\")\n    protected String number;\n"
                + "    @ManyToOne\n    @JoinColumn(name = \"CUSTOMER_ID\")\n    protected Customer customer;\n}\n");
        ViewXmlParser parser = new ViewXmlParser(p.project);
        View view = read(parser, order, "<view class=\"com.demo.entity.Order\" name=\"order-edit\">"
                + "<property name=\"number\"/><property name=\"customer\" view=\"_minimal\">"
                + "<property name=\"status\"/></property></view>");
        View.Property ref = view.getProperty("customer");
        // customer is a class property, because Order maps it ManyToOne. It resolves to the very
        // Customer instance loaded above.
        assertTrue(ref.isClass());
        assertSame(customer, ref.getEntity());
        assertEquals(List.of("status"), names(ref.getSubProperties()));

        // The view is edited by dropping number, replacing the reference's sub-properties with
        // name, and turning system properties on.
        view.getProperties().remove(view.getProperty("number"));
        ref.getSubProperties().clear();
        ref.getSubProperties().add(new View.Property("name", ref.getFqn(), null, false, null));
        view.setSystemProperties(true);
        parser.attributesToXml(view, order);

        // Parsing the written XML shows what survived: the name, the system-properties flag, the
        // reference's _minimal view and its new sub-property.
        View back = read(parser, order, view.getXml());
        assertEquals("order-edit", back.getName());
        assertTrue(back.isSystemProperties());
        assertEquals(List.of("customer"), names(back.getProperties()));
        assertEquals("_minimal", back.getProperty("customer").getViewName());
        assertEquals(List.of("name"), names(back.getProperty("customer").getSubProperties()));
    }

    @Test
    void reservedViewNamesCannotBeDefinedInXml() throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity customer = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // _local is a built-in view name, so defining it in XML is a ParseException.
        assertThrows(ParseException.class, () -> read(new ViewXmlParser(p.project), customer,
                "<view class=\"com.demo.entity.Customer\" name=\"_local\"/>"));
    }
}
