/*
 * Opens a platform project whose web module has an empty REST queries file and uses the "New"
 * popup to design views and REST queries on sec$User. The private helper opens a designer and
 * picks the entity, then returns the page layout that each test edits and saves with Ctrl+Enter.
 * The tests then read views.xml or rest-queries.xml back. One test checks a static line lookup on
 * views.xml, and another checks that the tree's listener count stays the same when the entity is
 * picked again.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.restquery.RestQueryDesignPage;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 27 and 28 from the Data model navigator's "New" popup of a project opened on the platform
 * (PlatformArtifacts): the view designer and the REST query designer take the platform's entity
 * sec$User, which the studio read from the base project's sources, and OK writes the project's file; a view
 * of it is opened in the IDE at the line where its definition starts.
 */
class ViewAndRestQueryDesignerTest {

    /**
     * Path prefix of the web module's sources, used by setup and the REST query checks.
     */
    static final String WEB = "modules/web/src/com/company/sales/";

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    DataModelNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        studio = PlatformArtifacts.openPlatformProject(dir, s -> {
            // a project whose REST queries file exists (the designer makes a new one from the templates/ folder)
            s.write(WEB + "web-app.properties", s.read(WEB + "web-app.properties")
                    + "cuba.rest.queriesConfig = +com/company/sales/rest-queries.xml\n");
            // The queries file starts with an empty root element, so the designer adds to a file
            // the properties line above points to.
            s.write(WEB + "rest-queries.xml", "<queries xmlns=\"http://schemas.telsaria.com/cuba/rest-queries.xsd\">\n</queries>\n");
        });
        // Looked up once; the helper clicks "new" on it.
        navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    /** New > the item, then the platform entity in the page's entity field. */
    private Component newItemForUser(String item) {
        // Everything runs in one ui call and returns the page layout, so callers keep finding
        // fields in it. assertNotNull fails with a message when the entity is missing instead of a
        // NullPointerException on the next line.
        return studio.ui(() -> {
            click(navigator, "new");
            studio.button(item).click();
            Component layout = studio.page().getPageLayout();
            ComboBox entities = find(layout, ComboBox.class, c -> c.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("sec$User")));
            assertNotNull(entities, "the platform's entity is offered");
            entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
            return layout;
        });
    }

    @Test
    void viewDesignerWritesAViewOfThePlatformEntity() {
        // The helper has already picked sec$User in the view designer.
        Component layout = newItemForUser("DataModelNavigatorContent.view");
        assertTrue(studio.page() instanceof ViewDesignPage);
        studio.ui(() -> {
            find(layout, TextField.class, f -> "new-view".equals(f.getValue())).setValue("user-view");
            click(layout, "Ctrl+Enter");
        });
        String views = studio.read("modules/global/src/com/company/sales/views.xml");
        // The view names the entity by its Java class, even though it was picked as sec$User.
        assertTrue(views.contains("class=\"com.telsaria.cuba.security.entity.User\""), views);
        assertTrue(views.contains("name=\"user-view\""), views);
        // Ctrl+Enter saved and closed the page, so no page is left.
        assertNull(studio.page(), "OK closes the page");
    }

    @Test
    void pickingTheEntityAgainAddsNoSecondTreeListener() {
        Component layout = newItemForUser("DataModelNavigatorContent.view");
        studio.ui(() -> {
            ViewPropertiesPanel panel = find(layout, ViewPropertiesPanel.class, p -> true);
            // panel.tree is read directly; the count of ValueChangeEvent listeners before
            // re-picking is the baseline.
            int listeners = panel.tree.getListeners(Property.ValueChangeEvent.class).size();
            ComboBox entities = find(layout, ComboBox.class, c -> c.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("sec$User")));
            Object user = entities.getValue();
            // Clearing and setting the same entity runs the combo's change handling twice; the
            // listener count must stay the same.
            entities.setValue(null);
            entities.setValue(user);
            assertEquals(listeners, panel.tree.getListeners(Property.ValueChangeEvent.class).size());
        });
    }

    @Test
    void aViewIsOpenedInTheIdeAtItsFirstLine() throws Exception {
        // user-view starts on line 2, below a one-line view of the same entity that starts alike
        studio.write("modules/global/src/com/company/sales/views.xml", "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n"
                + "    <view class=\"com.telsaria.cuba.security.entity.User\" extends=\"_local\" name=\"user-browse\"/>\n"
                + "    <view class=\"com.telsaria.cuba.security.entity.User\"\n"
                + "          extends=\"_local\"\n"
                + "          name=\"user-view\"/>\n</views>\n");
        // The project is reopened so the views just written are read in.
        studio.reopenProject();
        Project project = studio.ui(() -> studio.app.getBean(Project.class));
        // The views are awaited because the reopened project may not list user-view at once.
        studio.await(() -> project.getViews(true).stream().anyMatch(v -> "user-view".equals(v.getName())));
        View view = studio.ui(() -> project.getViews(true).stream().filter(v -> "user-view".equals(v.getName())).findFirst().get());
        assertEquals(2, DataModelNavigatorContent.getLineForIde(view, view.getViewConfig().getRealPath()));
    }

    @Test
    void restQueryDesignerWritesAQueryOfThePlatformEntity() {
        Component layout = newItemForUser("DataModelNavigatorContent.restQuery");
        assertTrue(studio.page() instanceof RestQueryDesignPage);
        studio.ui(() -> {
            ComboBox views = find(layout, ComboBox.class, c -> c.getItemIds().stream().anyMatch(i -> "_local".equals(String.valueOf(i))));
            // The view combo is the one offering _local; picking it and a query gives the designer
            // what it needs before Ctrl+Enter saves.
            views.setValue(views.getItemIds().stream().filter(i -> "_local".equals(String.valueOf(i))).findFirst().get());
            find(layout, CodeEditor.class, e -> true).setValue("select u from sec$User u");
            click(layout, "Ctrl+Enter");
        });
        // The message supplier runs only on failure and lists the open windows and notifications
        // that show why the page stayed.
        assertNull(studio.page(), () -> "OK closes the page: " + studio.ui(() -> studio.app.getWindows() + " " + studio.notifications()));
        String queries = studio.read(WEB + "rest-queries.xml");
        // The query file names the entity as sec$User and holds the query text.
        assertTrue(queries.contains("entity=\"sec$User\""), queries);
        assertTrue(queries.contains("select u from sec$User u"), queries);
    }

    @Test
    void aSecondQueryOfTheEntityUnderTheSameNameIsRefused() {
        // The first query is saved under its default name new-query.
        Component first = newItemForUser("DataModelNavigatorContent.restQuery");
        studio.ui(() -> {
            ComboBox views = find(first, ComboBox.class, c -> c.getItemIds().stream().anyMatch(i -> "_local".equals(String.valueOf(i))));
            views.setValue(views.getItemIds().stream().filter(i -> "_local".equals(String.valueOf(i))).findFirst().get());
            find(first, CodeEditor.class, e -> true).setValue("select u from sec$User u");
            click(first, "Ctrl+Enter");
        });
        Component second = newItemForUser("DataModelNavigatorContent.restQuery");
        studio.ui(() -> {
            // The second page proposes the same default name, which must already be invalid
            // because the first query took it; renaming it to other-query makes the field valid.
            TextField name = find(second, TextField.class, f -> "new-query".equals(f.getValue()));
            assertFalse(name.isValid(), "the entity has a query of that name");
            name.setValue("other-query");
            assertTrue(name.isValid());
        });
    }
}
