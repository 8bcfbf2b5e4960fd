// Stand-in for IntelliJ's com.intellij.openapi.ui.cellvalidators.TableCellValidator (not in
// kotlin-compiler): checks one table cell's value; null when it is valid.
package com.intellij.openapi.ui.cellvalidators;

import com.intellij.openapi.ui.ValidationInfo;

import org.jetbrains.annotations.Nullable;

public interface TableCellValidator {
    @Nullable
    ValidationInfo validate(Object value, int row, int column);
}
