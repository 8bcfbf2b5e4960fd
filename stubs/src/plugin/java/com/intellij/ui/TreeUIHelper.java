// Stand-in for IntelliJ's com.intellij.ui.TreeUIHelper (not in kotlin-compiler): installs speed search on
// a list, matching the text the code's converter gives each item.
package com.intellij.ui;

import javax.swing.JList;

import com.intellij.util.containers.Convertor;

import org.jetbrains.annotations.NotNull;

public class TreeUIHelper {
    private static final TreeUIHelper INSTANCE = new TreeUIHelper();

    public static TreeUIHelper getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void installListSpeedSearch(@NotNull JList<?> list, @NotNull Convertor<Object, String> convertor) {
        new ListSpeedSearch((JList) list) {
            @Override
            protected String getElementText(Object element) {
                return convertor.convert(element);
            }
        };
    }
}
