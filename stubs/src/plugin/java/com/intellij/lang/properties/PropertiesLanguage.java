// Stands in for IntelliJ's com.intellij.lang.properties.PropertiesLanguage (Properties plug-in, not in
// kotlin-compiler): the language of .properties files, which the host registers (PropertiesParserDefinition).
package com.intellij.lang.properties;

import com.intellij.lang.Language;

public class PropertiesLanguage extends Language {
    public static final PropertiesLanguage INSTANCE = new PropertiesLanguage();

    private PropertiesLanguage() {
        super("Properties", "text/properties");
    }
}
