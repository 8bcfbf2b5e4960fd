// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.IdeActions (not in kotlin-compiler): the ids of the IDE actions its callers name.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
    String ACTION_DELETE = "$Delete";
    String ACTION_COPY = "$Copy";
    String ACTION_CUT = "$Cut";
    String ACTION_PASTE = "$Paste";
    String ACTION_GENERATE = "Generate";
    String ACTION_EDIT_SOURCE = "EditSource";
}
