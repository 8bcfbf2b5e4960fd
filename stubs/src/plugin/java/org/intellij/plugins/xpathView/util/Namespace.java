// Stand-in for IntelliJ's org.intellij.plugins.xpathView.util.Namespace (XPath View plug-in, not in
// kotlin-compiler): a namespace prefix bound to its URI, for XPath expressions.
package org.intellij.plugins.xpathView.util;

public class Namespace {
    public final String prefix;
    public final String uri;

    public Namespace(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }
}
