// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.ExternalSystemDataKeys (not in
// kotlin-compiler): the user-data key that marks a project as newly imported.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.util.Key;

public class ExternalSystemDataKeys {
    public static final Key<Boolean> NEWLY_IMPORTED_PROJECT = Key.create("external.system.newly.imported");

    private ExternalSystemDataKeys() {
    }
}
