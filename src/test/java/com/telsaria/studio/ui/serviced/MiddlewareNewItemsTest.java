/*
 * Each test opens a fresh StudioSessionFixture on its own temporary directory and finds the
 * Middleware navigator. create runs the navigator's New popup, optionally ticks a designer check
 * box, and confirms with Ctrl+Enter, all in one studio.ui call. The tests for written items then
 * read the generated Java sources back through studio.read and check their package, annotation and
 * declaration text. The reload test loads the entity listeners once, subscribes to the EventEngine
 * for ProjectChangeEvents posted by that loader, and loads again, expecting no events.
 */
package com.telsaria.studio.ui.serviced;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.listener.RegisteredEntityListenersLoader;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.CheckBox;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 29, 30 and 31 from the Middleware navigator's "New" popup: a new entity listener, transaction
 * listener and service start from the studio's templates (modules/backend/templates) and are written
 * to the core and global modules by the designer's OK. Loading the entity listeners again, with no listener file
 * changed, reports no change of the project.
 */
class MiddlewareNewItemsTest {

    @TempDir
    Path dir;
    /**
     * Set in openProject before each test and closed in close after it, so no session outlives its
     * test.
     */
    StudioSessionFixture studio;
    /**
     * Looked up once per test, and create clicks through this same instance.
     */
    MiddlewareNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        navigator = studio.ui(() -> studio.find(MiddlewareNavigatorContent.class, c -> true));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    /** New > item, then the box with this caption ticked (if any) and OK on the designer page. */
    private void create(String item, String checkBox) {
        studio.ui(() -> {
            click(navigator, "new");
            // item is the caption key of the popup entry, e.g.
            // MiddlewareNavigatorContent.newService.
            studio.button(item).click();
            assertNotNull(studio.page(), item + " opens its designer");
            // A null checkBox, as for the service, leaves the designer's boxes as they are;
            // otherwise the box whose caption equals it exactly is ticked.
            if (checkBox != null) {
                find(studio.page().getPageLayout(), CheckBox.class, c -> checkBox.equals(c.getCaption())).setValue(true);
            }
            // Ctrl+Enter is the designer's OK, and the tests read the files only after create
            // returns.
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
    }

    @Test
    void newEntityListenerIsWritten() {
        create("MiddlewareNavigatorContent.newEntityListener", "EntityListenerPropertiesPanel.beforeInsertEntityListener");
        // The listener is written to the core module under the project's listener package,
        // com.company.sales.listener.
        String source = studio.read("modules/core/src/com/company/sales/listener/NewEntityListener.java");
        assertTrue(source.startsWith("package com.company.sales.listener;"), source);
        assertTrue(source.contains("@Component(\"sales_NewEntityListener\")"), source);
        assertTrue(source.contains("public class NewEntityListener implements BeforeInsertEntityListener"), source);
    }

    @Test
    void reloadingUnchangedEntityListenersPostsNoChange() {
        create("MiddlewareNavigatorContent.newEntityListener", "EntityListenerPropertiesPanel.beforeInsertEntityListener");
        // The first load is started directly, not through an event, so it picks up the listener
        // file just written.
        RegisteredEntityListenersLoader loader = studio.app.getBean(RegisteredEntityListenersLoader.class);
        studio.ui(() -> loader.onEntitiesLoaded(new EntitiesLoadedEvent()));
        assertFalse(studio.ui(() -> studio.app.getBean(Project.class).getEntityListeners().isEmpty()), "the new listener is loaded");
        // A thread-safe list, so additions from whichever thread posts the event are visible to
        // the assertion.
        List<ProjectChangeEvent> events = new CopyOnWriteArrayList<>();
        studio.app.getBean(EventEngine.class).register(new Object() {
            @Subscribe
            public void onProjectChange(ProjectChangeEvent event) {
                // Only events the loader itself posts are kept; changes announced by other sources
                // are ignored.
                if (event.getSource() == loader) {
                    events.add(event);
                }
            }
        });
        studio.ui(() -> loader.onEntitiesLoaded(new EntitiesLoadedEvent()));
        // An empty list means the second load, with no file changed, announced nothing.
        assertEquals(List.of(), events);
    }

    @Test
    void newTransactionListenerIsWritten() {
        create("MiddlewareNavigatorContent.newTransactionListener", "TransactionListenerPropertiesPanel.beforeCommitTransactionListener");
        String source = studio.read("modules/core/src/com/company/sales/listener/NewTransactionListener.java");
        assertTrue(source.startsWith("package com.company.sales.listener;"), source);
        assertTrue(source.contains("@Component(\"sales_NewTransactionListener\")"), source);
        assertTrue(source.contains("public void beforeCommit(EntityManager entityManager"), source);
    }

    @Test
    void newServiceIsWritten() {
        create("MiddlewareNavigatorContent.newService", null);
        // A service yields two files: the interface in the global module and its bean in the core
        // module.
        String api = studio.read("modules/global/src/com/company/sales/service/NewService.java");
        assertTrue(api.contains("public interface NewService"), api);
        assertTrue(api.contains("String NAME = \"sales_NewService\";"), api);
        String bean = studio.read("modules/core/src/com/company/sales/service/NewServiceBean.java");
        assertTrue(bean.contains("@Service(NewService.NAME)"), bean);
        assertTrue(bean.contains("public class NewServiceBean implements NewService"), bean);
    }
}
