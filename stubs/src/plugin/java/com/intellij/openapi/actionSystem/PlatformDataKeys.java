// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.PlatformDataKeys (not in kotlin-compiler):
// the keys of a data context's selection and of the copy/cut/paste/delete handlers a component offers.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.openapi.project.Project;

public class PlatformDataKeys extends CommonDataKeys {
    public static final DataKey<Project> PROJECT = CommonDataKeys.PROJECT;
    public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");
    public static final DataKey<CopyProvider> COPY_PROVIDER = DataKey.create("copyProvider");
    public static final DataKey<CutProvider> CUT_PROVIDER = DataKey.create("cutProvider");
    public static final DataKey<PasteProvider> PASTE_PROVIDER = DataKey.create("pasteProvider");
    public static final DataKey<DeleteProvider> DELETE_ELEMENT_PROVIDER = DataKey.create("deleteElementProvider");
}
