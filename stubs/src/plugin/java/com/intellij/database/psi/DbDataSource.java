// Stand-in for the IDE's database plug-in's com.intellij.database.psi.DbDataSource (not in
// kotlin-compiler): a data source of the project, by name.
package com.intellij.database.psi;

import org.jetbrains.annotations.NotNull;

public interface DbDataSource {
    @NotNull
    String getName();
}
