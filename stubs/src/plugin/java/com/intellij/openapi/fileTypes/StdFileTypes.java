// Stand-in for IntelliJ's com.intellij.openapi.fileTypes.StdFileTypes (IDE platform, not in
// kotlin-compiler): the XML, Java (the core's) and properties file types, which the callers' indexes
// filter on and compare with.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.lang.properties.PropertiesFileType;

public class StdFileTypes {
    public static final LanguageFileType XML = XmlFileType.INSTANCE;
    public static final LanguageFileType JAVA = JavaFileType.INSTANCE;
    public static final FileType PROPERTIES = PropertiesFileType.INSTANCE;
}
