/*
 * Opens the custom database type page, enters an id with an upper-case letter and a hyphen, and
 * submits. It then checks that the page is still shown, that a notification with the
 * idFieldNotValid key was raised, and that no folder exists for that id. Finally it sets a valid
 * id and runs the field's validators directly.
 */
package com.telsaria.studio.ui.ed.customdb;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.TextField;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * "Custom database type" of the Project properties navigator: OK refuses a DB type id with other
 * characters than lower-case letters, digits and '_' (the page stays open and writes nothing).
 */
class DbIdValidatorTest {

    /**
     * Parent of the type folders; the refused id My-Db would have become a folder directly under
     * it.
     */
    static final String DB = "modules/core/src/com/telsaria/studio/db/";

    @TempDir
    Path dir;

    @Test
    void okRefusesAnIdWithForbiddenCharacters() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> click(studio.find(ProjectNavigatorContent.class, c -> true), "ProjectNavigatorContent.customDb"));
            assertTrue(studio.page() instanceof CustomDbPage);
            // The id field is recognised by its default value custom, so it is looked up once and
            // the reference kept for both later values.
            TextField id = studio.ui(() -> find(studio.page().getPageLayout(), TextField.class, f -> "custom".equals(f.getValue())));

            studio.ui(() -> {
                id.setValue("My-Db");
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            assertTrue(studio.page() instanceof CustomDbPage, "the page stays open");
            // The notification list doubles as the failure message, so a failed check shows what
            // was actually raised.
            assertTrue(studio.ui(() -> studio.notifications()).toString().contains("CustomDbPage.idFieldNotValid"),
                    studio.ui(() -> studio.notifications()).toString());
            assertFalse(Files.exists(studio.projectDir.resolve(DB + "My-Db")));

            studio.ui(() -> id.setValue("my_db"));
            // isValid runs the field's validators without submitting the page.
            assertTrue(studio.ui(() -> id.isValid()), "lower-case letters, digits and '_' pass");
        }
    }
}
