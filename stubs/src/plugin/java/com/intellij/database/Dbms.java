// Stand-in for the IDE's database plug-in's com.intellij.database.Dbms (not in kotlin-compiler): a
// database system, told from a JDBC URL or name by the system's name in it.
package com.intellij.database;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Dbms {
    public static final Dbms UNKNOWN = new Dbms("UNKNOWN");
    public static final Dbms POSTGRES = new Dbms("POSTGRES");
    public static final Dbms MYSQL = new Dbms("MYSQL");
    public static final Dbms ORACLE = new Dbms("ORACLE");
    public static final Dbms MSSQL = new Dbms("MSSQL");
    public static final Dbms HSQLDB = new Dbms("HSQLDB");
    private static final Dbms[] ALL = {POSTGRES, MYSQL, ORACLE, MSSQL, HSQLDB};
    private static final String[][] NAMES = {{"postgres"}, {"mysql", "mariadb"}, {"oracle"}, {"sqlserver", "jtds"}, {"hsqldb"}};

    private final String name;

    private Dbms(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static Dbms fromString(@Nullable String text) {
        if (text != null) {
            String lower = text.toLowerCase(Locale.ROOT);
            for (int i = 0; i < ALL.length; i++) {
                for (String name : NAMES[i]) {
                    if (lower.contains(name)) {
                        return ALL[i];
                    }
                }
            }
        }
        return UNKNOWN;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
