/*
 * Drives the Data model navigator of an open StudioSessionFixture project through its UI. Each
 * test finds the navigator's components by class and predicate and clicks buttons by caption or
 * key. It then checks the opened page, the windows shown, or the project files read back from
 * disk. Setup waits until the "new" popup button is enabled, so every test starts with a ready
 * navigator. The last test swaps the session for a project opened on the platform.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.TextDiffWindow;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
import com.telsaria.studio.ui.license.InvalidLicenseWindow;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 24, 26 and 57 from the Data model navigator of the open project: its "New" popup and its tree
 * with the Edit button. The case on the platform's entity sec$User opens a project on the platform
 * (PlatformArtifacts) instead.
 */
class DataModelNavigatorTest {

    /**
     * JUnit gives each test a fresh temporary directory, so files one test writes into the project
     * never reach another test.
     */
    @TempDir
    Path dir;
    /**
     * The open session; tearDown closes whatever session this field holds when the test ends.
     */
    StudioSessionFixture studio;
    /**
     * The navigator found once in setup; the platform test looks it up again because it opens a
     * different session.
     */
    DataModelNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        // The fixture opens the project under the temporary directory.
        studio = new StudioSessionFixture(dir);
        navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
        // The popup button is matched by its caption "new". Tests click it first, so setup blocks
        // in await until it is enabled rather than letting a test click a disabled button.
        PopupButton newButton = studio.ui(() -> find(navigator, PopupButton.class, b -> "new".equals(b.getCaption())));
        studio.await(newButton::isEnabled);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void newEntityIsRefusedWithoutSubscription() {
        studio.ui(() -> {
            // The popup has to be opened before its item button can be looked up by key and
            // clicked.
            click(navigator, "new");
            studio.button("DataModelNavigatorContent.newEntity").click();
        });
        // A license window together with no open page shows that the entity designer was refused.
        assertNotNull(studio.ui(() -> studio.find(InvalidLicenseWindow.class, w -> true)),
                "no entity may be added without a subscription (free limit 0)");
        assertNull(studio.page());
    }

    @Test
    void enumDesignerWritesRenamedValueToSource() {
        studio.ui(() -> {
            Tree tree = find(navigator, Tree.class, t -> true);
            // Tree item ids are matched by their string form; get() throws NoSuchElementException
            // if there is no Grade item, which fails the test.
            tree.setValue(tree.getItemIds().stream().filter(i -> "Grade".equals(String.valueOf(i))).findFirst().get());
            click(navigator, "edit");
        });
        assertTrue(studio.page() instanceof EnumDesignPage);
        studio.ui(() -> {
            // The value field is found by its current content GOLD, so the edit targets that
            // constant; Ctrl+Enter is the OK shortcut that saves and closes.
            find(studio.page().getPageLayout(), TextField.class, f -> "GOLD".equals(f.getValue())).setValue("PLATINUM");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        // The source must hold the renamed constant with id 10 and no trace of GOLD.
        String source = studio.read("modules/global/src/com/company/sales/entity/Grade.java");
        assertTrue(source.contains("PLATINUM(10)"), source);
        assertFalse(source.contains("GOLD"), source);
        assertNull(studio.page(), "OK closes the page");
    }

    @Test
    void enumDesignerShowsTheUnsavedChangeAsDiff() {
        studio.ui(() -> {
            Tree tree = find(navigator, Tree.class, t -> true);
            tree.setValue(tree.getItemIds().stream().filter(i -> "Grade".equals(String.valueOf(i))).findFirst().get());
            click(navigator, "edit");
            // Here the edit and the diff run in one ui block, without first asserting the page
            // type.
            find(studio.page().getPageLayout(), TextField.class, f -> "SILVER".equals(f.getValue())).setValue("BRONZE");
            click(studio.page().getPageLayout(), "showDiff");
        });
        assertNotNull(studio.ui(() -> studio.find(TextDiffWindow.class, w -> true)));
        // The file still holding SILVER shows that showDiff left the edit unsaved.
        assertTrue(studio.read("modules/global/src/com/company/sales/entity/Grade.java").contains("SILVER"),
                "the diff writes nothing");
    }

    @Test
    void aPlatformEntityWithARestQueryAndNoViewShowsTheQuery() throws Exception {
        // The session from setup is closed before the platform session replaces it; the new one
        // sits in the same field, so tearDown closes it.
        studio.close();
        // The empty lambda leaves the platform project's files as they are.
        studio = PlatformArtifacts.openPlatformProject(dir.resolve("platform"), s -> { });
        studio.ui(() -> {
            click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
            studio.button("DataModelNavigatorContent.restQuery").click();
            Component layout = studio.page().getPageLayout();
            // The entity combo is the one offering an item containing sec$User, and the view combo
            // below is the one offering _local.
            ComboBox entities = find(layout, ComboBox.class, c -> c.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("sec$User")));
            entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
            ComboBox views = find(layout, ComboBox.class, c -> c.getItemIds().stream().anyMatch(i -> "_local".equals(String.valueOf(i))));
            views.setValue(views.getItemIds().stream().filter(i -> "_local".equals(String.valueOf(i))).findFirst().get());
            find(layout, CodeEditor.class, e -> true).setValue("select u from sec$User u");
            // Ctrl+Enter saves the query under its default name new-query.
            click(layout, "Ctrl+Enter");
        });
        // the platform's entity has no view: the query is its only child in the tree
        String children = studio.ui(() -> {
            Tree tree = find(studio.find(DataModelNavigatorContent.class, c -> true), Tree.class, t -> true);
            Object user = tree.getItemIds().stream().filter(i -> "User".equals(String.valueOf(i))).findFirst().get();
            return tree.getChildren(user).stream().map(String::valueOf).collect(Collectors.joining(", "));
        });
        // Joined with ", ", a single child yields exactly this label, so any view child or extra
        // query makes the strings differ.
        assertEquals("query : new-query", children);
    }
}
