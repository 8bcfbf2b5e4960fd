// Stand-in for IntelliJ's com.intellij.patterns.XmlPatterns (XML patterns, not in
// kotlin-compiler): the starting points of the XML patterns that the callers use.
package com.intellij.patterns;

public class XmlPatterns {

    /** A pattern that matches any XML tag, to be narrowed by its with... methods. */
    public static XmlTagPattern.Capture xmlTag() {
        return new XmlTagPattern.Capture();
    }
}
