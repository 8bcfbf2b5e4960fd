/*
 * Contract for editors that each change one build script setting by rewriting the script text held
 * in the given StringBuilder in place; ExtPropertyWriter is one implementation.
 */
package com.telsaria.studio.backend.pm;

/**
 * Sets/updates properties in 'build.gradle' file.
 */
public interface GradlePropertyWriter {
    void writeAppName(StringBuilder sb, String value);
    void writeVersion(StringBuilder sb, String value);
    /**
     * Takes a Boolean rather than a String, unlike the other setters.
     */
    void writeFlag(StringBuilder sb, Boolean deploy);
    void writeTomcatDir(StringBuilder sb, String value);
    void writeTomcatPort(StringBuilder sb, String value);
    void writeTomcatDebugPort(StringBuilder sb, String value);
    void writeTomcatShutdownPort(StringBuilder sb, String value);
    void writeVcs(StringBuilder sb, String value);
    void writeCopyright(StringBuilder sb, String value);
    void writeClassComment(StringBuilder sb, String value);

    void writeTomcatAjpPort(StringBuilder sb, String value);
}
