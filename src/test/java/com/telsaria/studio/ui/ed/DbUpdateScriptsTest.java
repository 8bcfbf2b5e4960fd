/*
 * Opens a platform project that holds one update script and presses "Generate DB scripts" against
 * the HSQL server the studio starts. With an empty database, the scripts page opens directly and
 * no dialog appears. The other test first creates the platform tables and a changelog row. It then
 * expects UnappliedScriptsDialog to list only the unrecorded update, with the page opening after
 * Continue. Setup waits for the HSQL status label before any test runs.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPage;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 43 and 44 from the Data model navigator's "Generate DB scripts" button of a project opened on
 * the platform (PlatformArtifacts), with the HSQL server the studio starts for it: the platform's
 * required tables decide between init and update scripts, and update scripts the database has not
 * applied are listed first in UnappliedScriptsDialog.
 */
class DbUpdateScriptsTest {

    /**
     * JDBC address the second test connects to, as user sa with an empty password, to seed the
     * database before the button is pressed.
     */
    static final String URL = "jdbc:hsqldb:hsql://localhost:9010/sales";
    /**
     * Relative path of the update script every platform project here starts with; other tests
     * reuse it. Its file name 181214-1-addGrade.sql is what the dialog must list.
     */
    static final String UPDATE = "modules/core/db/update/hsql/18/181214-1-addGrade.sql";

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        // The lambda writes the one update script into the project while it is opened.
        studio = PlatformArtifacts.openPlatformProject(dir, s -> s.write(UPDATE, "alter table SEC_USER add GRADE integer^\n"));
        // Waiting for a label whose value starts with ProjectView.hsqlStatus means the status is
        // shown before any test presses the button or connects.
        studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void aDatabaseWithoutThePlatformTablesGetsInitScripts() {
        studio.ui(() -> studio.button("DataModelNavigatorContent.generateUpdatesButton").click());
        // The page type alone shows that the button opened the scripts page.
        assertTrue(studio.page() instanceof DbUpdateScriptsPage, "no 'Cannot find application component' any more");
        // The empty database brings up no unapplied-scripts dialog.
        assertNull(studio.ui(() -> studio.find(UnappliedScriptsDialog.class, d -> true)));
        // Close on the page leaves no page open.
        studio.ui(() -> click(studio.page().getPageLayout(), "Close"));
        assertNull(studio.page());
    }

    @Test
    void unappliedUpdateScriptsAreListedBeforeTheUpdateScripts() throws Exception {
        // the database as the platform's create-db made it, with one of the project's updates applied before
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            // Only the columns these checks need are created.
            st.execute("create table SEC_USER (ID varchar(36) not null, LOGIN varchar(50), primary key (ID))");
            // SYS_DB_CHANGELOG records applied scripts by name; the single row inserted below
            // marks addLogin as applied.
            st.execute("create table SYS_DB_CHANGELOG (SCRIPT_NAME varchar(300) not null, CREATE_TS timestamp, IS_INIT integer)");
            try (PreparedStatement insert = c.prepareStatement("insert into SYS_DB_CHANGELOG (SCRIPT_NAME) values (?)")) {
                // The recorded name starts with sales/db/update while the file is written under
                // modules/core/db/update. Matching the two is what keeps addLogin out of the list.
                insert.setString(1, "sales/db/update/hsql/18/181201-1-addLogin.sql");
                insert.executeUpdate();
            }
        }
        // The applied script also exists on disk, so the project has two updates and only addGrade
        // lacks a changelog row.
        studio.write("modules/core/db/update/hsql/18/181201-1-addLogin.sql", "alter table SEC_USER add LOGIN varchar(50)^\n");

        studio.ui(() -> studio.button("DataModelNavigatorContent.generateUpdatesButton").click());
        UnappliedScriptsDialog dialog = studio.ui(() -> studio.find(UnappliedScriptsDialog.class, d -> true));
        assertNotNull(dialog);
        String listed = studio.ui(() -> find(dialog, TextArea.class, t -> true).getValue());
        // trim drops surrounding whitespace, so exactly one file name must remain.
        assertEquals("181214-1-addGrade.sql", listed.trim(), "only the update the database lacks");
        // No page opens until the dialog is answered.
        assertNull(studio.page());

        // Continue in the dialog opens the scripts page.
        studio.ui(() -> click(dialog, "UnappliedScriptsDialog.continueBtn"));
        assertTrue(studio.page() instanceof DbUpdateScriptsPage);
    }
}
