/*
 * Mutable holder of a name, a repository config and an autoStart flag that defaults to false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.model.Repository;

public class StartupInfo {
    public boolean autoStart = false;
    public String name;
    public Repository config;
}
