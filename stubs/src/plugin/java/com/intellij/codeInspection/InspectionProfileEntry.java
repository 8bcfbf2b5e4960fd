// Stand-in for IntelliJ's com.intellij.codeInspection.InspectionProfileEntry (not in kotlin-compiler): an inspection's short name (from its class) and the description the code gives.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class InspectionProfileEntry {
    @NotNull
    public String getShortName() {
        String name = getClass().getSimpleName();
        return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
    }

    @Nullable
    public String getStaticDescription() {
        return null;
    }
}
