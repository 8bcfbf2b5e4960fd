/*
 * Opens the default project before each test, keeps its search window, and waits for the Gradle
 * project properties to finish loading, which search and history need. Each test fires MainWindow
 * shortcuts by caption and checks the result: the found page opens and then enters history, New
 * opens the chooser, the close confirmation returns to the welcome view, and arrows move focus
 * between the confirmation's buttons. press fires actions held by a panel itself through its
 * private action manager, and the focus test reads UI's private pendingFocus field the same way.
 * The fixture is closed after each test.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.vaadin.event.Action;
import com.vaadin.event.ActionManager;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 51, 52, 53 and 59 through MainWindow's keyboard shortcuts in the open project: search
 * (Alt+/), page history (Ctrl+Shift+H), the "New..." chooser (Ctrl+\) and Esc, which closes the
 * project when no page is open.
 */
class ProjectViewShortcutsTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    SearchWindow search;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        // Found once and reused, since the tests read its popup after each shortcut.
        search = studio.ui(() -> studio.find(SearchWindow.class, w -> true));
        // search and history wait for the Gradle project properties, which offline end in failure
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
    }

    @AfterEach
    void close() throws Exception {
        // Closing here instead of in try-with-resources lets one fixture span the set-up and the
        // test.
        studio.close();
    }

    @Test
    void searchOpensTheChosenPageAndHistoryListsIt() {
        studio.ui(() -> {
            studio.shortcut("Search");
            assertTrue(search.isPopupVisible());
            ComboBox field = find(search.getContent().getPopupComponent(), ComboBox.class, c -> true);
            // Choosing the item by its string form opens that page, and the AssertionError lists
            // the items if it is missing.
            field.setValue(field.getItemIds().stream()
                    .filter(i -> String.valueOf(i).equals("Project properties")).findFirst().orElseThrow(() -> new AssertionError(field.getItemIds())));
            return null;
        });
        assertTrue(studio.page() instanceof ProjectPropertiesPage, "the found page opens");

        studio.ui(() -> {
            StudioSessionFixture.click(studio.page().getPageLayout(), "Esc"); // a page enters history on closing
            studio.shortcut("History");
            ListSelect history = find(search.getContent().getPopupComponent(), ListSelect.class, l -> true);
            assertTrue(history.getItemIds().stream().anyMatch(i -> String.valueOf(i).equals("Project properties")),
                    "history lists the closed page: " + history.getItemIds());
            return null;
        });
    }

    @Test
    void newShortcutWithNoPageOpenShowsTheChooser() {
        studio.ui(() -> {
            studio.shortcut("New");
            return null;
        });
        assertNotNull(studio.ui(() -> studio.find(NewItemWindow.class, w -> true)));
    }

    @Test
    void escapeWithNoPageOpenClosesTheProjectOnceConfirmed() {
        studio.ui(() -> {
            studio.shortcut("Close project or page");
            // With no page open, Esc asks for confirmation, and ok closes the project.
            StudioSessionFixture.click(studio.find(OptionsDialog.class, d -> true), "ok");
            return null;
        });
        assertNotNull(studio.ui(() -> studio.find(WelcomeView.class, v -> true)), "back on the welcome view");
        assertNull(studio.ui(() -> studio.find(ProjectView.class, v -> true)));
    }

    /** Presses the shortcut with this caption that a panel or window holds (its own or its handlers'). */
    private static void press(Panel panel, String caption) throws ReflectiveOperationException {
        Field managerField = Panel.class.getDeclaredField("actionManager");
        managerField.setAccessible(true);
        ActionManager manager = (ActionManager) managerField.get(panel);
        for (Action action : manager.getActions(panel, panel)) {
            // Every action with a matching caption is handled, not only the first.
            if (caption.equals(action.getCaption())) {
                manager.handleAction(action, panel, panel);
            }
        }
    }

    @Test
    void escapeInTheSearchPopupHidesIt() {
        studio.ui(() -> {
            studio.shortcut("Search");
            press(find(search.getContent().getPopupComponent(), Panel.class, p -> true), "Close");
            assertFalse(search.isPopupVisible());
            return null;
        });
    }

    @Test
    void arrowsMoveTheFocusBetweenTheConfirmDialogsButtons() {
        studio.ui(() -> {
            studio.shortcut("Close project or page");
            OptionsDialog dialog = studio.find(OptionsDialog.class, d -> true);
            Field focus = UI.class.getDeclaredField("pendingFocus");
            focus.setAccessible(true);
            // pendingFocus holds the component the UI will focus next, read before and after each
            // arrow key.
            Object first = focus.get(studio.app);
            press(dialog, "right");
            Object second = focus.get(studio.app);
            // Right must move focus to a different button, and left must return to exactly the
            // first one.
            assertTrue(second instanceof Button && second != first, "right focuses the next button");
            press(dialog, "left");
            assertSame(first, focus.get(studio.app), "left goes back");
            return null;
        });
    }
}
