// Stand-in for IntelliJ's com.intellij.codeInspection.XmlSuppressableInspectionTool (XML plug-in, not in kotlin-compiler): a local inspection over XML files of the core's PSI.
package com.intellij.codeInspection;

public abstract class XmlSuppressableInspectionTool extends LocalInspectionTool {
}
