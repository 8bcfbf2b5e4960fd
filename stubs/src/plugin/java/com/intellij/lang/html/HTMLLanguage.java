// Stand-in for IntelliJ's com.intellij.lang.html.HTMLLanguage (HTML support, not in
// kotlin-compiler): the HTML language, which a text field is set to.
package com.intellij.lang.html;

import com.intellij.lang.Language;

public class HTMLLanguage extends Language {

    public static final HTMLLanguage INSTANCE = new HTMLLanguage();

    private HTMLLanguage() {
        super("HTML", "text/html", "text/htmlh");
    }
}
