package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.autocomplete.jpql.DomainModelBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.vaadin.aceeditor.Suggestion;

import static org.junit.jupiter.api.Assertions.*;

class JpqlSuggestionFactoryTest {

    private static final String ORDER = "package com.demo.entity;\nimport java.util.List;\n"
            + "@Entity(name = \"demo$Order\")\npublic class Order extends StandardEntity {\n"
            + "    @ManyToOne\n    @JoinColumn(name = \"CUSTOMER_ID\")\n    protected Customer customer;\n"
            + "    @Column(name = \"NUM\")\n    protected String number;\n}\n";

    private JpqlSuggestionFactory factory;

    @BeforeEach
    void setUp(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        EntityLoaderTest.load(p, "Order", ORDER);
        // as PageBeans registers them over the project
        MutablePicoContainer pico = new PicoBuilder().build();
        pico.addComponent(Project.class, p.project);
        pico.addComponent(DomainModelBuilder.class);
        pico.addComponent(JpqlSuggestionFactory.class);
        factory = pico.getComponent(JpqlSuggestionFactory.class);
    }

    private List<String> values(String query, int cursor, Map<String, Object> params) {
        return factory.requestHint(query, cursor, params).stream()
                .map(Suggestion::getSuggestionText).collect(Collectors.toList());
    }

    private List<String> values(String query) {
        return values(query, query.length(), Map.of());
    }

    @Test
    void suggestsEntitiesAttributesPathsAndParametersAsTheQueryEditorsAsk() {
        assertEquals(List.of("demo$Customer", "demo$Order"), values("select o from "));
        assertEquals(List.of("demo$Order"), values("select o from demo$O"));
        assertEquals(List.of("customer"), values("select o from demo$Order o where o.cu"));
        assertEquals(List.of("name"), values("select o from demo$Order o where o.customer.na"));

        // the REST query panel passes its parameter names under "REST query"
        String rest = "select o from demo$Order o where o.number = :nu";
        assertEquals(List.of("number", "numberTo"),
                values(rest, rest.length(), Map.of("REST query", List.of("name", "number", "numberTo"))));

        // the editors insert the untyped rest at the cursor
        String query = "select o from demo$Order o where o.customer.na";
        List<Suggestion> hint = factory.requestHint(query, query.length(), Map.of());
        StudioSuggestion name = (StudioSuggestion) hint.get(0);
        assertEquals("name (String)", name.getDisplayText());
        assertEquals(query.length() - 2, name.getStartPosition());
        StudioSuggester suggester = new StudioSuggester() {
            public List<Suggestion> getSuggestions(String text, int cursor) {
                return factory.requestHint(text, cursor, Map.of());
            }
        };
        assertEquals(query + "me = 1", suggester.applySuggestion(name, query + " = 1", query.length()));
    }

    @Test
    void aliasesOfFromAndJoinResolvePathsAndUnknownOnesGiveNothing() {
        // JOIN over a path, with AS, and JOIN FETCH
        assertEquals(List.of("status"), values("select c from demo$Order o join o.customer c where c.st"));
        assertEquals(List.of("number"), values("select o from demo$Order as o where o.nu"));
        assertEquals(List.of("createdBy"), values("select o from demo$Order o join fetch o.customer c where c.cr"));
        // a JOIN without alias does not take the next keyword as one
        assertEquals(List.of(), values("select o from demo$Order o join o.customer where where.na"));
        // unknown alias, a path through a non-entity attribute, an unknown attribute
        assertEquals(List.of(), values("select o from demo$Order o where x.na"));
        assertEquals(List.of(), values("select o from demo$Order o where o.number.x"));
        assertEquals(List.of(), values("select o from demo$Order o where o.nothing.na"));
        // a trailing dot offers every attribute of the path's end
        assertEquals(List.of("name", "createdBy", "status"), values("select o from demo$Order o where o.customer."));
    }

    @Test
    void cursorInsideWordsAliasesKeywordsAndBounds() {
        String query = "select o from demo$Order o where o.customer.name = :p";
        // inside a word only the part before the cursor counts; the alias is declared after the cursor
        int inName = query.indexOf("name") + 2;
        assertEquals(List.of("name"), values(query, inName, Map.of()));
        assertEquals(List.of("customer"), values(query, query.indexOf("customer") + 1, Map.of()));
        // an empty word after select offers the aliases, with their entity
        List<Suggestion> aliases = factory.requestHint(query, 7, Map.of());
        assertEquals(List.of("o (demo$Order)"),
                aliases.stream().map(Suggestion::getDisplayText).collect(Collectors.toList()));
        // keywords in the case typed; a complete keyword or alias is not offered again
        assertEquals(List.of("null"), values("select o from demo$Order o where o.number is nu"));
        assertEquals(List.of("NULL"), values("select o from demo$Order o where o.number IS NU"));
        assertEquals(List.of(), values("select o from demo$Order o where o.number is null"));
        // a parameter with no names given, null text, cursor out of range
        assertEquals(List.of(), values(query));
        assertEquals(List.of(), values(null, 0, Map.of()));
        assertEquals(List.of(), values(query, query.length() + 1, Map.of()));
        assertEquals(List.of(), values(query, -1, Map.of()));
    }
}
