// Stand-in for IntelliJ's com.intellij.idea.IdeaLogger (IDE platform, not in kotlin-compiler): only
// ourLastActionId, the id of the last action the user ran, which the callers add to error reports.
// This host runs no actions, so it stays empty.
package com.intellij.idea;

public class IdeaLogger {
    public static String ourLastActionId = "";
}
