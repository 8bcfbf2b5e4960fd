package com.telsaria.studio.backend.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * A database update script as the update dialog shows it in an editor: the IDE saves the editor's text through the
 * script file's output stream, so a new script keeps the saved text, and an applied one, read-only, refuses it.
 */
@Tag("ide")
class DbScriptTest {

    private static void save(DbScript script, String text) throws IOException {
        try (OutputStream out = script.getFile().getOutputStream(null, 0, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void anEditorSaveReachesANewScriptAndIsRefusedForAnAppliedOne() throws IOException {
        DbScript script = new DbScript("10.create-db", "create table A (ID integer)^");
        save(script, "create table B (ID integer)^");
        assertEquals("create table B (ID integer)^", script.getText());

        script.setStatus(DbScript.Status.APPLIED);
        assertThrows(IOException.class, () -> save(script, "drop table B^"));
        assertEquals("create table B (ID integer)^", script.getText());
    }
}
