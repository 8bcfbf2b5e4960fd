package com.telsaria.studio.backend.project;

/**
 * Edits build.gradle text in place. In both implementations here, a blank value, or a port equal
 * to its default, removes the setting instead of writing it.
 */
public interface PropertyWriter {
    void setTomcatDir(StringBuilder sb, String value);

    void setTomcatPort(StringBuilder sb, String value);

    void setTomcatDebugPort(StringBuilder sb, String value);

    void setTomcatShutdownPort(StringBuilder sb, String value);

    void setVcs(StringBuilder sb, String text);

    void setCopyright(StringBuilder sb, String text);

    void setClassComment(StringBuilder sb, String text);

    void setTomcatAjpPort(StringBuilder sb, String text);

}
