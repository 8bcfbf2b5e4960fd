package com.telsaria.studio.backend.pm;

/**
 * The theme a custom theme is based on: its name and the path of the folder that holds it
 * ("com/telsaria/cuba" for the platform's own themes). A combo box shows it by its name.
 */
public class BaseThemeModel {
    private final String path;
    private final String name;

    public BaseThemeModel(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
