// Stand-in for IntelliJ's com.intellij.psi.XmlRecursiveElementVisitor (XML PSI, not in
// kotlin-compiler): a visitor that walks an XML element and all its children, as the core's
// recursive PSI visitor does.
package com.intellij.psi;

public abstract class XmlRecursiveElementVisitor extends PsiRecursiveElementVisitor {
}
