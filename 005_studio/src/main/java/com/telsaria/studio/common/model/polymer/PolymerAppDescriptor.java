/*
 * A mutable bean that describes a client app: a base path, an entrypoint, a shell, a fragment list
 * and a list of build configurations, each with its own preset and base path.
 * PolymerProject.getBasePath reads the top-level base path first. Only when that is null does it
 * fall back to the first build whose base path is set.
 */
package com.telsaria.studio.common.model.polymer;

import java.util.List;

public class PolymerAppDescriptor {
    private String basePath;
    private String entrypoint;
    private String shell;
    private List<String> fragments;
    /**
     * May be null; PolymerProject checks for null before it streams this list.
     */
    private List<BuildConfig> builds;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getEntrypoint() {
        return entrypoint;
    }

    public void setEntrypoint(String entrypoint) {
        this.entrypoint = entrypoint;
    }

    public String getShell() {
        return shell;
    }

    public void setShell(String shell) {
        this.shell = shell;
    }

    public List<String> getFragments() {
        return fragments;
    }

    public void setFragments(List<String> fragments) {
        this.fragments = fragments;
    }

    public List<BuildConfig> getBuilds() {
        return builds;
    }

    public void setBuilds(List<BuildConfig> builds) {
        this.builds = builds;
    }

    /**
     * One build entry. Its basePath is used only when the descriptor's own basePath is null.
     */
    public static class BuildConfig {
        private String preset;
        private String basePath;

        public String getPreset() {
            return preset;
        }

        public void setPreset(String preset) {
            this.preset = preset;
        }

        public String getBasePath() {
            return basePath;
        }

        public void setBasePath(String basePath) {
            this.basePath = basePath;
        }
    }
}
