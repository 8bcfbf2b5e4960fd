// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.DataKeys (IDE platform, not in
// kotlin-compiler): only IDE_VIEW, the key under which a data context holds the project view.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;

public class DataKeys extends CommonDataKeys {
    public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
}
