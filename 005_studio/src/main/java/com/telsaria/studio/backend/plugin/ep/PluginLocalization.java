/*
 * Contract for the root path under which localization resources are looked up.
 */
package com.telsaria.studio.backend.plugin.ep;

import java.nio.file.Path;

public interface PluginLocalization {
    Path getRootPath();
}
