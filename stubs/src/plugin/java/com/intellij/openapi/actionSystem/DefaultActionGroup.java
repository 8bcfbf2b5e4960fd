// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.DefaultActionGroup (not in kotlin-compiler): a group that holds the actions the code adds.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> actions = new ArrayList<>();

    public void add(AnAction action) {
        actions.add(action);
    }
}
