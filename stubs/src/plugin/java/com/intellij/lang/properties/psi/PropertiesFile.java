// Stand-in for IntelliJ's com.intellij.lang.properties.psi.PropertiesFile (Properties plug-in, not
// in kotlin-compiler): the PSI view of a .properties file; only the members the callers use.
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * The locale of the bundle file, read from its name: "messages_ru_RU.properties" is ru_RU, a name
     * without a suffix of an ISO language the root locale.
     */
    default Locale getLocale() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        Matcher m = Pattern.compile("_([a-z]{2,3})(?:_([A-Z]{2}|\\d{3}))?(?:_(\\w+))?$").matcher(base);
        if (!m.find() || !java.util.Arrays.asList(Locale.getISOLanguages()).contains(m.group(1))) {
            return Locale.ROOT;
        }
        return new Locale(m.group(1), m.group(2) == null ? "" : m.group(2), m.group(3) == null ? "" : m.group(3));
    }
}
