// Stand-in for IntelliJ's org.jetbrains.java.generate.psi.PsiAdapter (not in kotlin-compiler): whether a class of the core's Java PSI is an exception (a Throwable).
package org.jetbrains.java.generate.psi;

import com.intellij.psi.CommonClassNames;
import com.intellij.psi.PsiClass;
import com.intellij.psi.util.InheritanceUtil;

public class PsiAdapter {
    public static boolean isExceptionClass(PsiClass clazz) {
        return InheritanceUtil.isInheritor(clazz, CommonClassNames.JAVA_LANG_THROWABLE);
    }
}
