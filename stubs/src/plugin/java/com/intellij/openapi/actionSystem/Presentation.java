// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.Presentation (IDE platform, not in
// kotlin-compiler): the type of AnActionEvent's presentation; its callers pass null and call no member.
package com.intellij.openapi.actionSystem;

public class Presentation {
}
