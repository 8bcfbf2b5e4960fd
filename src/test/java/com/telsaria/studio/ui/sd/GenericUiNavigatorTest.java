/*
 * Tests that the Generic UI navigator leads to other design pages. Each test builds a fresh
 * session in a temporary directory and finds the navigator once in openProject. It then clicks one
 * navigator button and checks which page studio.page() returns; the messages test also edits the
 * pack and saves it to disk.
 */
package com.telsaria.studio.ui.sd;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.md.MenuDesignPage;
import com.telsaria.studio.ui.msg.MessagesDesignPage;
import com.telsaria.studio.ui.sd.template.ScreenTemplateBrowse;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 34, 39 and 40 from the Generic UI navigator of the open project: its New button, its "Open
 * web menu" button and its tree's main message pack with the Edit button.
 */
class GenericUiNavigatorTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    GenericUiNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        // Unlike the other test classes in this package, this one uses the fixture's
        // single-argument constructor.
        studio = new StudioSessionFixture(dir);
        navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void webMenuOpensInTheMenuEditor() {
        // The button is found by the key "GenericUiNavigatorContent.openWebMenu".
        studio.ui(() -> click(navigator, "GenericUiNavigatorContent.openWebMenu"));
        assertTrue(studio.page() instanceof MenuDesignPage);
        Tree items = studio.ui(() -> find(studio.page().getPageLayout(), Tree.class, t -> true));
        // The menu tree's item ids, as strings, must include the customer browse screen's id; the
        // failure message lists them all.
        assertTrue(items.getItemIds().stream().map(String::valueOf).anyMatch("sales$Customer.browse"::equals),
                "the menu's screen item: " + items.getItemIds());
    }

    @Test
    void messagesEditorWritesEditedPack() {
        studio.ui(() -> {
            Tree tree = find(navigator, Tree.class, t -> true);
            // The tree item whose text ends with "main message pack" is selected, so that Edit
            // opens the messages page.
            tree.setValue(tree.getItemIds().stream()
                    .filter(i -> String.valueOf(i).endsWith("main message pack")).findFirst().get());
            click(navigator, "edit");
        });
        assertTrue(studio.page() instanceof MessagesDesignPage);
        studio.ui(() -> {
            CodeEditor english = find(studio.page().getPageLayout(), CodeEditor.class, e -> true);
            // The new key = value line ends with a newline, so the pack stays newline-terminated.
            english.setValue(english.getValue() + "menu-config.sales$Customer.browse = Customers\n");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        // The saved pack is the web module's messages.properties.
        assertTrue(studio.read("modules/web/src/com/company/sales/web/messages.properties")
                .contains("menu-config.sales$Customer.browse = Customers"));
    }

    @Test
    void newOpensTheScreenTemplateBrowser() {
        studio.ui(() -> click(navigator, "new"));
        assertTrue(studio.page() instanceof ScreenTemplateBrowse);
    }
}
