/*
 * Builds entity sources in a temporary StudioTestProject and asks AttributeSuggestionFactory to
 * complete dotted attribute paths from an Order entity. A path walks from entity to entity through
 * many-to-one references. The JPQL factory, built from the same project, must reach the same
 * attribute. The last check reads the fields of a suggestion, to show how the typed prefix and the
 * inserted text are split.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.autocomplete.jpql.DomainModelBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.aceeditor.Suggestion;

import static org.junit.jupiter.api.Assertions.*;

/** Attribute paths as the property editors type them, and the path walk the JPQL completion shares. */
class AttributeSuggestionFactoryTest {

    /**
     * The generated entity name is demo$ plus the class name, which is the name the JPQL query
     * uses.
     */
    private static String entity(String className, String fields) {
        return "package com.demo.entity;\n@Entity(name = \"demo$" + className + "\")\n"
                + "public class " + className + " extends StandardEntity {\n" + fields + "}\n";
    }

    /**
     * The reference's target type is the %s placeholder, so the same field name, owner, can point
     * to a different entity in each class.
     */
    private static final String OWNER = "    @ManyToOne\n    @JoinColumn(name = \"OWNER_ID\")\n    protected %s owner;\n";

    private static List<String> values(List<Suggestion> suggestions) {
        return suggestions.stream().map(Suggestion::getSuggestionText).collect(Collectors.toList());
    }

    /**
     * The cursor is always placed at the end of the text, as if the user had just typed it.
     */
    private static List<String> hint(Entity owner, String text) {
        return values(AttributeSuggestionFactory.requestHint(text, text.length(), owner,
                new AutoCompleteSupportImpl(text.length(), text)));
    }

    @Test
    void pathsWalkReferencesToTheEntityTheyReach(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // an order's owner is a customer, a customer's owner an employee: one name, two targets
        EntityLoaderTest.load(p, "Employee", entity("Employee", "    @Column(name = \"LOGIN\")\n    protected String login;\n"));
        EntityLoaderTest.load(p, "Customer", entity("Customer",
                "    @Column(name = \"NAME\")\n    protected String name;\n" + String.format(OWNER, "Employee")));
        Entity order = EntityLoaderTest.load(p, "Order", entity("Order",
                "    @Column(name = \"NUM\")\n    protected String number;\n" + String.format(OWNER, "Customer")));

        assertEquals(List.of("number", "owner"), hint(order, ""));
        assertEquals(List.of("number"), hint(order, "nu"));
        // Order's owner reaches Customer, so Customer's attributes are offered, and Customer's own
        // owner reaches Employee on the next step.
        assertEquals(List.of("name", "owner"), hint(order, "owner."));
        assertEquals(List.of("login"), hint(order, "owner.owner."));
        assertEquals(List.of("login"), hint(order, "owner.owner.lo"));
        // a path through a non-reference or an unknown attribute reaches nothing; matching is case-sensitive
        assertEquals(List.of(), hint(order, "number.x"));
        assertEquals(List.of(), hint(order, "nobody.na"));
        assertEquals(List.of(), hint(order, "Nu"));

        // the JPQL completion walks the same way
        String query = "select o from demo$Order o where o.owner.owner.lo";
        JpqlSuggestionFactory jpql = new JpqlSuggestionFactory(new DomainModelBuilder(p.project));
        assertEquals(List.of("login"), values(jpql.requestHint(query, query.length(), Map.of())));

        // the suggestion shows the type and inserts only the untyped rest
        StudioSuggestion login = (StudioSuggestion) AttributeSuggestionFactory.requestHint("owner.owner.lo", 14,
                order, new AutoCompleteSupportImpl(14, "owner.owner.lo")).get(0);
        assertEquals("login (String)", login.getDisplayText());
        assertEquals("gin", login.getValueSuffix());
        // "owner.owner." is 12 characters long, so the replaced word starts at 12, and of "login"
        // only "gin" is inserted after the typed "lo".
        assertEquals(12, login.getStartPosition());
    }
}
