/*
 * Checks DbManager.isReservedKeyword, which flags a name when any of five dialects reserves it and
 * ignores case. Words listed in the project's freeDbmsKeywords setting are let through, and with a
 * null project only the dialect lists apply.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The entity designer asks DbManager.isReservedKeyword about each table and column name, and
 * confirming a warning records the word under the project setting "freeDbmsKeywords".
 */
class DbManagerReservedKeywordTest {

    @TempDir
    Path dir;

    @Test
    void nameReservedByAnyDialectIsFlaggedUntilTheProjectFreesIt() {
        // A fresh project has no freeDbmsKeywords setting, so only the dialect lists decide here.
        Project project = new Project(dir.toString(), "demo", null);

        assertTrue(DbManager.isReservedKeyword("order", project));
        assertFalse(DbManager.isReservedKeyword("CUSTOMER_NAME", project));

        // The freed word is stored in upper case while the queries below use other cases.
        project.getSettings().put("freeDbmsKeywords", new SettingsValue("ORDER", SettingsType.PROJECT));
        assertFalse(DbManager.isReservedKeyword("Order", project), "freed words match without regard to case");
        assertTrue(DbManager.isReservedKeyword("GROUP", project), "only the freed word is let through");
        assertTrue(DbManager.isReservedKeyword("order", null), "without a project only the dialects count");
    }

    @Test
    void eachDialectContributesItsOwnReservedWords() {
        // Each word is reserved by one dialect only, so DbManager must consult all five.
        String[][] onlyIn = {
                {"CARDINALITY", "HSQL"}, {"ILIKE", "POSTGRES"}, {"NONCLUSTERED", "MSSQL"},
                {"ROWNUM", "ORACLE"}, {"DISTINCTROW", "MYSQL"}};
        DbDialect[] dialects = {new HsqlDbDialect(), new PostgresDbDialect(), new MssqlDbDialect(),
                new OracleDbDialect(), new MysqlDbDialect()};
        // Word i must be reserved only by dialect i, so onlyIn and dialects must stay in matching
        // order: HSQL, Postgres, MSSQL, Oracle, MySQL.
        for (int i = 0; i < onlyIn.length; i++) {
            String word = onlyIn[i][0];
            // The lowercase form is still found, so DbManager matches it case-insensitively
            // against the dialect that lists it in upper case.
            assertTrue(DbManager.isReservedKeyword(word.toLowerCase(), null), word);
            for (int j = 0; j < dialects.length; j++) {
                boolean expected = i == j;
                assertTrue(dialects[j].isReservedKeyword(word) == expected, word + " in " + dialects[j].getClass().getSimpleName());
            }
        }
        // A null name is not treated as unreserved; it throws NullPointerException.
        assertThrows(NullPointerException.class, () -> DbManager.isReservedKeyword(null, null));
    }
}
