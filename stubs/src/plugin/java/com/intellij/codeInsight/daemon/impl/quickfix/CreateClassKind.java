// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.quickfix.CreateClassKind (Java plug-in, not in kotlin-compiler): the kind of class a create-from-usage fix makes.
package com.intellij.codeInsight.daemon.impl.quickfix;

public enum CreateClassKind {
    CLASS, INTERFACE, ENUM, ANNOTATION, RECORD
}
