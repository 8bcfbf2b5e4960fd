// Stand-in for IntelliJ's com.intellij.lang.jvm.JvmLanguage (IDE platform, not in kotlin-compiler):
// the marker of a language that compiles to the JVM; the callers only test a file's language for it.
package com.intellij.lang.jvm;

public interface JvmLanguage {
}
