// Stand-in for IntelliJ's com.intellij.openapi.editor.EditorSettings (not in kotlin-compiler): an editor's display settings, which the callers set.
package com.intellij.openapi.editor;

public interface EditorSettings {
    void setLineNumbersShown(boolean shown);

    void setWhitespacesShown(boolean shown);

    void setLineMarkerAreaShown(boolean shown);

    void setIndentGuidesShown(boolean shown);

    void setFoldingOutlineShown(boolean shown);

    void setAdditionalLinesCount(int count);

    void setAdditionalColumnsCount(int count);

    void setRightMarginShown(boolean shown);

    void setRightMargin(int margin);

    void setVirtualSpace(boolean allow);
}
