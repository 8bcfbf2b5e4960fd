// Stand-in for IntelliJ's com.intellij.psi.impl.source.codeStyle.ImportHelper (IDE platform, not in
// kotlin-compiler): only addImport, which adds a single-class import to a Java file's import list
// through the real core's PSI unless the class is already visible there.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.JavaCodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class ImportHelper {
    private final CodeStyleSettings settings;

    public ImportHelper(@NotNull CodeStyleSettings settings) {
        this.settings = settings;
    }

    /** With the Java settings of a file: the code style settings that hold them. */
    public ImportHelper(@NotNull JavaCodeStyleSettings settings) {
        this(settings.getContainer());
    }

    /** False when the class cannot be imported (no qualified name, no import list). */
    public boolean addImport(@NotNull PsiJavaFile file, @NotNull PsiClass refClass) {
        String qualifiedName = refClass.getQualifiedName();
        PsiImportList importList = file.getImportList();
        if (qualifiedName == null || importList == null) {
            return false;
        }
        String packageName = StringUtil.getPackageName(qualifiedName);
        boolean topLevel = refClass.getContainingClass() == null;
        if (topLevel && (packageName.equals(file.getPackageName()) || "java.lang".equals(packageName))) {
            return true;
        }
        if (importList.findSingleClassImportStatement(qualifiedName) != null
                || (topLevel && importList.findOnDemandImportStatement(packageName) != null)) {
            return true;
        }
        importList.add(JavaPsiFacade.getElementFactory(file.getProject()).createImportStatement(refClass));
        return true;
    }
}
