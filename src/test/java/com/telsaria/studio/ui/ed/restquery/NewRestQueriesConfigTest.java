package com.telsaria.studio.ui.ed.restquery;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQueryConfig;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;

import java.nio.file.Path;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The first REST query of a project (Data model > New > REST query) without a REST queries file: OK writes
 * rest-queries.xml from the studio's template with the query in it and names it in cuba.rest.queriesConfig; the
 * project opened again reads the file back with the query.
 */
class NewRestQueriesConfigTest {

    static final String WEB = "modules/web/src/com/company/sales/";

    @TempDir
    Path dir;

    @Test
    void firstQueryIsSavedInANewConfigAndReadBack() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            studio.ui(() -> {
                click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
                studio.button("DataModelNavigatorContent.restQuery").click();
                Component layout = studio.page().getPageLayout();
                ComboBox entities = find(layout, ComboBox.class, c -> c.getItemIds().stream()
                        .anyMatch(i -> String.valueOf(i).contains("sec$User")));
                entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
                ComboBox views = find(layout, ComboBox.class, c -> c.getItemIds().stream().anyMatch(i -> "_local".equals(String.valueOf(i))));
                views.setValue(views.getItemIds().stream().filter(i -> "_local".equals(String.valueOf(i))).findFirst().get());
                find(layout, CodeEditor.class, e -> true).setValue("select u from sec$User u");
                click(layout, "Ctrl+Enter");
            });
            assertNull(studio.page(), "OK closes the page");
            String queries = studio.read(WEB + "rest-queries.xml");
            assertTrue(queries.contains("<queries xmlns=\"http://schemas.telsaria.com/cuba/rest-queries.xsd\">"), queries);
            assertTrue(queries.contains("select u from sec$User u"), queries);
            assertTrue(studio.read(WEB + "web-app.properties").contains("cuba.rest.queriesConfig = +com/company/sales/rest-queries.xml"));

            // the reopened project reads the file named in the property, the query's element in it (the loader lists
            // the queries of the project's own entities only, and this project may have none without a subscription)
            RestQueryConfig saved = webConfigs(studio).iterator().next();
            studio.reopenProject();
            studio.await(() -> webConfigs(studio).stream().anyMatch(c -> c != saved));
            RestQueryConfig config = webConfigs(studio).iterator().next();
            assertEquals(studio.projectDir.resolve(WEB + "rest-queries.xml").toRealPath(), config.getRealPath());
            Element query = DomUtil.getChild(config.getDocument().getDocumentElement(), "query");
            assertEquals("new-query", query.getAttribute("name"));
            assertEquals("sec$User", query.getAttribute("entity"));
        }
    }

    private static Set<RestQueryConfig> webConfigs(StudioSessionFixture studio) {
        return studio.app.getBean(Project.class).getModule(Module.Web.class).getRestQueryConfigs();
    }
}
