/*
 * Checks the folder completion that ReferenceSuggestionFactory gives over a module's source
 * folder, where packageMode chooses between dot-separated package text and slash-separated paths.
 * Each test builds a project in a temporary folder, creates folders under the global module's
 * source path and asks for hints through the hint helper. The word completed is the text between
 * the last separator and the cursor, and the suggestion carries only the rest of the name,
 * starting where that word starts.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.common.model.Module;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.aceeditor.Suggestion;

import static org.junit.jupiter.api.Assertions.*;

/** Package and folder completion of ReferencePackageField over the module's source folders. */
class ReferenceSuggestionFactoryTest {

    /**
     * Wraps the cursor and text in an AutoCompleteSupportImpl and sorts the suggestion texts, so
     * the assertions do not depend on the order in which folders are listed.
     */
    private static List<String> hint(Module module, String text, int cursor, boolean packageMode) {
        return ReferenceSuggestionFactory.requestHint(module, new AutoCompleteSupportImpl(cursor, text), packageMode)
                .stream().map(Suggestion::getSuggestionText).sorted().collect(Collectors.toList());
    }

    @Test
    void suggestsSubfoldersOfTheTypedPackageOrPath(@TempDir Path dir) throws Exception {
        Module global = new StudioTestProject(dir).project.getModule(Module.Global.class);
        // Two subfolders and one file under com/demo, so the assertions can show that only folders
        // are offered.
        Path demo = global.getSrcPath().resolve("com/demo");
        Files.createDirectories(demo.resolve("entity"));
        Files.createDirectories(demo.resolve("web"));
        Files.writeString(demo.resolve("views.xml"), "<views/>");

        assertEquals(List.of("com"), hint(global, "", 0, true));
        // files are not offered
        assertEquals(List.of("entity", "web"), hint(global, "com.demo.", 9, true));
        // Cursor 10 is the end of "com.demo.w", so the word being completed is "w" and only web
        // matches it.
        assertEquals(List.of("web"), hint(global, "com.demo.w", 10, true));
        assertEquals(List.of("com"), hint(global, "co", 2, true));
        // only the text before the cursor counts
        assertEquals(List.of("entity"), hint(global, "com.demo.entity.x", 10, true));
        // path mode splits on '/'
        assertEquals(List.of("entity", "web"), hint(global, "com/demo/", 9, false));
        assertEquals(List.of("entity"), hint(global, "com/demo/e", 10, false));
        // a missing folder gives nothing
        assertEquals(List.of(), hint(global, "com.other.", 10, true));

        // the suggestion inserts the rest of the folder name at the cursor
        StudioSuggestion web = (StudioSuggestion) ReferenceSuggestionFactory.requestHint(global,
                new AutoCompleteSupportImpl(10, "com.demo.w"), true).get(0);
        // For "com.demo.w" the typed word "w" starts at 9, just after the last dot, and the suffix
        // is what is left of "web" after it.
        assertEquals("eb", web.getValueSuffix());
        assertEquals(9, web.getStartPosition());
    }

    @Test
    void pathModeTakesADotAsPartOfTheFolderName(@TempDir Path dir) throws Exception {
        Module global = new StudioTestProject(dir).project.getModule(Module.Global.class);
        Files.createDirectories(global.getSrcPath().resolve("com/demo/themes/halo.v2"));

        // In path mode only '/' separates steps, so "halo." at cursor 21 (the text's end) is taken
        // as the start of the folder name "halo.v2", not as a package step.
        assertEquals(List.of("halo.v2"), hint(global, "com/demo/themes/halo.", 21, false));
    }
}
