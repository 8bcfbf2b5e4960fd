package com.telsaria.studio.backend.baseprojects;

/**
 * Sets one project setting inside build.gradle text held in the buffer. Implementations differ in
 * where the value is stored.
 */
public interface BuildPropertyWriter {

    void setTomcatDir(StringBuilder buffer, String value);
    void setTomcatPort(StringBuilder buffer, String value);
    void setTomcatDebugPort(StringBuilder buffer, String value);
    void setTomcatShutdownPort(StringBuilder buffer, String value);
    void setVcs(StringBuilder buffer, String value);
    void setCopyright(StringBuilder buffer, String value);
    void setClassComment(StringBuilder buffer, String value);
    void setTomcatAjpPort(StringBuilder buffer, String value);
}
