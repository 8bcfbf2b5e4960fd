/*
 * Holds the project name for templates, where it is reachable as project.name.
 */
package com.telsaria.studio.backend;

class ProjectInfo {
    private String name;
    final TemplateProcessor processor;

    public ProjectInfo(TemplateProcessor processor, String name) {
        this.processor = processor;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
