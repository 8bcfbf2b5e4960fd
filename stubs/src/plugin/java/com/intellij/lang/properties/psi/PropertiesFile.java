// Stand-in for IntelliJ's com.intellij.lang.properties.psi.PropertiesFile (Properties plug-in, not
// in kotlin-compiler): the PSI view of a .properties file; only the members the callers use.
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;

public interface PropertiesFile {
    PsiFile getContainingFile();

    VirtualFile getVirtualFile();

    String getName();

    IProperty findPropertyByKey(String key);

    List<IProperty> findPropertiesByKey(String key);

    PsiElement addProperty(String key, String value);

    List<IProperty> getProperties();

    PsiElement addPropertyAfter(IProperty property, IProperty anchor);

    IProperty addPropertyAfter(String key, String value, IProperty anchor);
}
