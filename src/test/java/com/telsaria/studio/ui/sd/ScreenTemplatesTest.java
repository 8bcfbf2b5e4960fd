/*
 * Exercises the screen-template flow that starts from the Generic UI navigator's "new" action:
 * creating a screen from the first listed template, copying that template into the project's
 * studio-templates folder through the template editor, and editing the copy's properties and
 * messages before saving. Each test gets a fresh StudioSessionFixture on its own temporary
 * directory, opened before the test and closed after it. Each test does its clicking inside
 * studio.ui and then reads the written files back with studio.read. Every test begins with
 * browseBlankScreenTemplate.
 */
package com.telsaria.studio.ui.sd;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.template.browse.PaletteTemplatesLayout;
import com.telsaria.studio.ui.sd.template.ScreenTemplateBrowse;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.template.editor.MessagesTemplateEditorPanel;
import com.telsaria.studio.ui.template.editor.TemplateEditor;
import com.telsaria.studio.ui.template.editor.TemplatePropertiesEditorPanel;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Table;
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
 * Jobs 34 and 35 from the Generic UI navigator's "New": the template browser lists the studio's
 * screen templates (modules/backend/templates/sd/cuba-templates); "Create" writes the screen's
 * descriptor and controller and registers the screen; "Copy" opens the template editor, whose OK
 * writes the copy to the project's own templates.
 */
class ScreenTemplatesTest {

    @TempDir
    Path dir;
    /**
     * Set by openProject before each test and closed by close after it, so no session state
     * carries between tests.
     */
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    /** New > the template browser with its first template selected: Blank screen, first by name. */
    private void browseBlankScreenTemplate() {
        click(studio.find(GenericUiNavigatorContent.class, c -> true), "new");
        assertTrue(studio.page() instanceof ScreenTemplateBrowse);
        // Selects whichever template comes first; the file names the tests assert on
        // (new-screen.xml, blank-screen_copy) expect that first template to be the blank screen.
        find(studio.page().getPageLayout(), PaletteTemplatesLayout.class, p -> true).selectFirstTemplate();
    }

    @Test
    void blankScreenTemplateCreatesTheScreen() {
        studio.ui(() -> {
            browseBlankScreenTemplate();
            // After Create, the files are read outside the studio.ui block, so they are expected
            // to be on disk by then.
            click(studio.page().getPageLayout(), "ScreenTemplateBrowse.create");
        });
        // Paths are relative to the project in the temporary directory; the web module's sources
        // sit under this prefix.
        String web = "modules/web/src/com/company/sales/";
        String xml = studio.read(web + "web/screens/new-screen.xml");
        // Passing the file text as the assertion message prints the whole descriptor when the
        // check fails.
        assertTrue(xml.contains("class=\"com.company.sales.web.screens.NewScreen\""), xml);
        String controller = studio.read(web + "web/screens/NewScreen.java");
        assertTrue(controller.contains("public class NewScreen extends AbstractWindow"), controller);
        assertTrue(studio.read(web + "web/screens/messages.properties").contains("caption = New screen"));
        String screens = studio.read(web + "web-screens.xml");
        // The screen has to be registered under id new-screen and point at its descriptor's path,
        // not merely be written to disk.
        assertTrue(screens.contains("id=\"new-screen\"") && screens.contains("com/company/sales/web/screens/new-screen.xml"), screens);
    }

    @Test
    void copiedTemplateIsWrittenToTheProject() {
        studio.ui(() -> {
            browseBlankScreenTemplate();
            click(studio.page().getPageLayout(), "PaletteTemplatesLayout.copyTemplate");
            assertTrue(studio.page() instanceof TemplateEditor);
            // Ctrl+Enter acts as the editor's OK. The copy is saved under a folder derived from
            // the name, for example "Blank screen_copy" becomes blank-screen_copy.
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String settings = studio.read("studio-templates/screen/blank-screen_copy/settings.xml");
        assertTrue(settings.contains("name=\"Blank screen_copy\""), settings);
        assertTrue(studio.read("studio-templates/screen/blank-screen_copy/descriptor.xml").contains("<layout/>"));
    }

    @Test
    void savingFromTheCloseDialogReturnsToTheBrowser() {
        studio.ui(() -> {
            browseBlankScreenTemplate();
            click(studio.page().getPageLayout(), "PaletteTemplatesLayout.copyTemplate");
            // Closing the editor while the copy is unsaved raises an OptionsDialog instead of
            // leaving at once.
            click(studio.page().getPageLayout(), "Close");
        });
        OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
        studio.ui(() -> click(dialog, "save"));
        // Choosing save in that dialog has to do two things: write the copy and bring back the
        // template browser.
        assertTrue(studio.page() instanceof ScreenTemplateBrowse, "page: " + studio.page());
        assertTrue(studio.read("studio-templates/screen/blank-screen_copy/settings.xml").contains("name=\"Blank screen_copy\""));
    }

    @Test
    void aDeletedPropertyDoesNotBlockTheSave() {
        studio.ui(() -> {
            browseBlankScreenTemplate();
            click(studio.page().getPageLayout(), "PaletteTemplatesLayout.copyTemplate");
            TemplatePropertiesEditorPanel properties = find(studio.page().getPageLayout(), TemplatePropertiesEditorPanel.class, p -> true);
            click(properties, "new");
            // A newly added property shows "property" in a text field; blanking it leaves a row
            // with an empty name, which is then deleted before the save.
            find(properties, TextField.class, f -> "property".equals(f.getValue())).setValue("");
            click(properties, "delete");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        // The save has to succeed even though a blank-named property existed during the edit.
        assertTrue(studio.read("studio-templates/screen/blank-screen_copy/settings.xml").contains("name=\"Blank screen_copy\""));
    }

    @Test
    void aMovedPropertyKeepsItsUnsavedEdits() {
        studio.ui(() -> {
            browseBlankScreenTemplate();
            click(studio.page().getPageLayout(), "PaletteTemplatesLayout.copyTemplate");
            TemplatePropertiesEditorPanel properties = find(studio.page().getPageLayout(), TemplatePropertiesEditorPanel.class, p -> true);
            click(properties, "new");
            Table table = find(properties, Table.class, t -> true);
            // The table's selection right after "new" is the added property, kept so it can be
            // selected again after the move.
            Object moved = table.getValue();
            find(properties, ComboBox.class, c -> c.containsId(TemplateProperty.PropertyType.OPTION))
                    .setValue(TemplateProperty.PropertyType.OPTION);
            find(properties, Button.class, b -> b.getIcon() == FontAwesome.PLUS).click();
            // The option row added by the plus button is the picker with an empty value; it is
            // given "first" but not saved.
            find(properties, PickerField.class, f -> Strings.isNullOrEmpty(f.getValue())).setValue("first");
            click(properties, "up");
            // Clearing and then restoring the selection makes the panel show the moved property
            // again, which has to bring back the unsaved option "first".
            table.setValue(null);
            table.setValue(moved);
            assertNotNull(find(properties, PickerField.class, f -> "first".equals(f.getValue())));
        });
    }

    @Test
    void aTypedMessageKeyIsSavedWithoutItsEditAction() {
        studio.ui(() -> {
            browseBlankScreenTemplate();
            click(studio.page().getPageLayout(), "PaletteTemplatesLayout.copyTemplate");
            MessagesTemplateEditorPanel messages = find(studio.page().getPageLayout(), MessagesTemplateEditorPanel.class, p -> true);
            // The plus button adds a message row, and its key field is the LocalizableTextField
            // whose value is still null.
            find(messages, Button.class, b -> b.getIcon() == FontAwesome.PLUS).click();
            find(messages, LocalizableTextField.class, f -> f.getValue() == null).setValue("hint");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        // The key typed straight into the field must reach settings.xml without the row's edit
        // action ever being used.
        assertTrue(studio.read("studio-templates/screen/blank-screen_copy/settings.xml").contains("key=\"hint\""));
    }
}
