// Stand-in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertiesFileImpl (Properties
// plug-in, not in kotlin-compiler): the PSI class of .properties files, which the callers look
// files up by and cast to. The core registers no Properties language, so without the host's
// Properties plug-in no file is one of these and the look-ups find none.
package com.intellij.lang.properties.psi.impl;

import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.psi.PsiFile;

public abstract class PropertiesFileImpl implements PsiFile, PropertiesFile {
}
