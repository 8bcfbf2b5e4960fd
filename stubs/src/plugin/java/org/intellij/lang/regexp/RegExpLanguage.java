// Stand-in for the IDE's org.intellij.lang.regexp.RegExpLanguage (not in kotlin-compiler): the
// regular-expression language that language injectors inject into string values.
package org.intellij.lang.regexp;

import com.intellij.lang.Language;

public class RegExpLanguage extends Language {

    public static final RegExpLanguage INSTANCE = new RegExpLanguage();

    private RegExpLanguage() {
        super("RegExp");
    }
}
