package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;
import org.vaadin.aceeditor.SuggestionExtension;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The full-text search item panel's searchable field completes the item entity's attributes and
 * inserts the untyped rest at the cursor.
 */
class EditorSuggesterTest {

    @TempDir
    Path dir;

    @Test
    void searchableFieldCompletesTheEntitysAttributes() throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        FtsItem item = new FtsItem(EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER));
        FtsItemPropertiesPanel panel = new FtsItemPropertiesPanel(item, new Messages(new Config(), null, null, null));
        // the include and exclude lists are empty, so the first code editor is the searchable field
        CodeEditor searchable = find(panel, CodeEditor.class, e -> true);
        Suggester suggester = searchable.getExtensions().stream().filter(SuggestionExtension.class::isInstance)
                .map(x -> ((SuggestionExtension) x).getSuggester()).findFirst().get();

        Suggestion name = suggester.getSuggestions("entity.na", 9).stream()
                .filter(s -> s.getSuggestionText().startsWith("name")).findFirst().get();
        assertEquals("entity.name", suggester.applySuggestion(name, "entity.na", 9));
    }
}
