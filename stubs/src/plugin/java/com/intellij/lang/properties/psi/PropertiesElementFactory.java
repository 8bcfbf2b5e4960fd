// Stand-in for IntelliJ's com.intellij.lang.properties.psi.PropertiesElementFactory (Properties
// plug-in, not in kotlin-compiler): makes a throwaway properties file from text through the core's
// PsiFileFactory, and escapes a value for a "key = value" line. A properties file can only come
// from the host's Properties language; without it there is none to make.
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.PropertiesFileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class PropertiesElementFactory {

    @NotNull
    public static PropertiesFile createPropertiesFile(@NotNull Project project, @NotNull String text) {
        PsiFile file = PsiFileFactory.getInstance(project)
                .createFileFromText("dummy." + PropertiesFileType.INSTANCE.getDefaultExtension(),
                        PropertiesFileType.INSTANCE, text);
        if (file instanceof PropertiesFile) {
            return (PropertiesFile) file;
        }
        throw new IncorrectOperationException("No Properties language is registered to parse properties text");
    }

    /** A property "name=value" (the value escaped) of a throwaway properties file, to copy into a real one. */
    @NotNull
    public static IProperty createProperty(@NotNull Project project, @NotNull String name, @NotNull String value,
                                           char delimiter) {
        return createPropertiesFile(project, name + delimiter + escapeValue(value, delimiter)).getProperties().get(0);
    }

    // Backslashes, line breaks and tabs are written as escapes, and leading blanks are escaped so
    // that the value keeps them when read back.
    @NotNull
    public static String escapeValue(@NotNull String value, char delimiter) {
        StringBuilder out = new StringBuilder(value.length());
        boolean leading = true;
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case ' ': out.append(leading ? "\\ " : " "); break;
                default: out.append(c);
            }
            if (c != ' ') {
                leading = false;
            }
        }
        return out.toString();
    }
}
