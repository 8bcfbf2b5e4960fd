/*
 * Callback that receives a list of version strings and, separately, a path.
 */
package com.telsaria.studio.backend.project;

import java.nio.file.Path;
import java.util.List;

public interface VersionListener {
    void handleVersions(List<String> versions);
    void handlePath(Path path);
}
