package com.telsaria.studio.backend.project;

import java.nio.file.Path;
import java.util.List;

/**
 * Represents a place where a generated script can be directed.
 */
public interface ScriptSink {

    /**
     * Receives generated script content either as lines or as a file path.
     */
    void writeLines(List<String> lines);

    void writeFile(Path file);
}
