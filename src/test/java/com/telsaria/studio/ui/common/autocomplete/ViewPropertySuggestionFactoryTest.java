/*
 * Tests the property paths that ViewPropertySuggestionFactory offers for a view. Two entities are
 * loaded into a temporary project, and web.xml, app.properties and views.xml are written so that
 * ViewLoader finds two views of Order. The hint helper then asks for suggestions at the end of the
 * typed text and returns their display texts, so each assertion also checks the type shown beside
 * each name. The cases cover a view's own and inherited properties, a step into a reference's
 * nested properties, unknown or datatype steps, and when the id is added.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.ed.view.ViewLoader;
import com.telsaria.studio.backend.ed.view.ViewXmlParser;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.aceeditor.Suggestion;

import static org.junit.jupiter.api.Assertions.*;

/** Property paths of a data-aware component whose datasource has a view, as AttributeDataAwarePropertyEditor asks. */
class ViewPropertySuggestionFactoryTest {

    /**
     * Creates the parent folders first, since the module folders do not exist yet in the temporary
     * project.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Builds the source of an entity in com.demo.entity named demo$ plus the class name, with a
     * UUID id column; fields must be whole declarations ending in a newline, as they go straight
     * before the closing brace.
     */
    private static String entity(String className, String fields) {
        return "package com.demo.entity;\nimport java.util.UUID;\n@Entity(name = \"demo$" + className + "\")\n"
                + "public class " + className + " extends BaseUuidEntity {\n"
                + "    @Id\n    @Column(name = \"ID\")\n    protected UUID id;\n" + fields + "}\n";
    }

    /**
     * A new factory for each call, given the project, the text and the view; the prefix properties
     * are added before the request.
     */
    private static List<String> hint(StudioTestProject p, View view, List<String> prefix, String text) {
        ViewPropertySuggestionFactory factory = new ViewPropertySuggestionFactory(p.project, text, view);
        // The query position is the text's length, so all of the typed text counts.
        factory.setQueryPosition(text.length());
        factory.setView(view);
        // Prefix properties are path steps collected before the typed text, so List.of("customer")
        // with "ci" gives the same as "customer.ci".
        factory.getPrefixProperties().addAll(prefix);
        return factory.requestHint(new AutoCompleteSupportImpl(text.length(), text)).stream()
                .map(Suggestion::getDisplayText).collect(Collectors.toList());
    }

    @Test
    void suggestsViewPropertiesAlongPaths(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // Customer has name and city, but order-edit lists only city under customer, so name must
        // not be offered after "customer.".
        EntityLoaderTest.load(p, "Customer", entity("Customer",
                "    @Column(name = \"NAME\")\n    protected String name;\n    @Column(name = \"CITY\")\n    protected String city;\n"));
        // The returned Entity is kept so that its views can be looked up once ViewLoader has read
        // views.xml.
        Entity order = EntityLoaderTest.load(p, "Order", entity("Order", "    @Column(name = \"NUM\")\n    protected String number;\n"
                + "    @ManyToOne\n    @JoinColumn(name = \"CUSTOMER_ID\")\n    protected Customer customer;\n"));
        // views.xml reached as ViewLoaderTest sets it up
        write(dir.resolve("modules/core/web/WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">"
                + "<context-param><param-name>appPropertiesConfig</param-name>"
                + "<param-value>classpath:com/demo/app.properties</param-value></context-param></web-app>");
        // app.properties points the views config at com/demo/views.xml, which is written in the
        // global module's source folder.
        write(dir.resolve("modules/core/src/com/demo/app.properties"), "cuba.viewsConfig = com/demo/views.xml\n");
        // order-edit extends _local and lists city inline under customer, which uses the _minimal
        // view; order-sys sets systemProperties to true.
        write(dir.resolve("modules/global/src/com/demo/views.xml"), "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n"
                + "  <view class=\"com.demo.entity.Order\" name=\"order-edit\" extends=\"_local\">\n"
                + "    <property name=\"customer\" view=\"_minimal\">\n      <property name=\"city\"/>\n    </property>\n"
                + "  </view>\n  <view class=\"com.demo.entity.Order\" name=\"order-sys\" systemProperties=\"true\"/>\n</views>\n");
        // load(false) reads views.xml into the project's entities, which order.getView relies on
        // below.
        new ViewLoader(p.project, p.eventEngine, null, new CoreAppPropertiesLoader(null, p.project, p.baseSources,
                p.eventEngine, null, p.project.getAppLock()), null, null, p.typeHandler, new ViewXmlParser(p.project),
                null, new ViewController(p.project), new StatManager(null, p.project.getAppLock(), null, null, null))
                .load(false);
        View edit = order.getView("order-edit");

        // A reference shows its simple class name and entity name in brackets after the property
        // name.
        String customer = "customer (Customer [demo$Customer])";
        // the view's properties (with _local's), then the entity's id
        assertEquals(List.of("number", customer, "id (UUID)"), hint(p, edit, List.of(), ""));
        assertEquals(List.of(customer), hint(p, edit, List.of(), "cu"));
        // a reference continues in its view and inline properties, then its entity's id
        assertEquals(List.of("city", "id (UUID)"), hint(p, edit, List.of(), "customer."));
        assertEquals(List.of("city"), hint(p, edit, List.of(), "customer.ci"));
        // the editor's collected property paths go before the typed text
        assertEquals(List.of("city"), hint(p, edit, List.of("customer"), "ci"));
        // unknown first step, a step through a datatype property
        assertEquals(List.of(), hint(p, edit, List.of(), "nobody.na"));
        // number is a String, so a step through it has no properties to offer.
        assertEquals(List.of(), hint(p, edit, List.of(), "number."));
        // a view with system properties does not get the id added again
        assertEquals(List.of(), hint(p, order.getView("order-sys"), List.of(), "id"));
        // _minimal does not set system properties, so the id is appended and "id" finds it.
        assertEquals(List.of("id (UUID)"), hint(p, order.getView("_minimal"), List.of(), "id"));
    }
}
