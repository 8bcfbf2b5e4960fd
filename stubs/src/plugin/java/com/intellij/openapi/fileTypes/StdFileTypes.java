// Stand-in for IntelliJ's com.intellij.openapi.fileTypes.StdFileTypes (IDE platform, not in
// kotlin-compiler): only the XML file type, which the callers' indexes filter on.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.XmlFileType;

public class StdFileTypes {
    public static final LanguageFileType XML = XmlFileType.INSTANCE;
}
