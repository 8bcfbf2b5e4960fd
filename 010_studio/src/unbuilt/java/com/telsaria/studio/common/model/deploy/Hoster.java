/*
 * Holds a hoster's name, app and widget key in final fields, with identity resting on the name
 * alone.
 */
package com.telsaria.studio.common.model.deploy;

public class Hoster {

    private final String name;
    private final String app;
    private final String widgetKey;

    public Hoster(String name, String app, String widgetKey) {
        this.name = name;
        this.app = app;
        this.widgetKey = widgetKey;
    }

    public String getName() {
        return name;
    }

    public String getApp() {
        return app;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Hoster hoster = (Hoster) o;

        // Only name takes part, so two hosters with the same name but a different app or widgetKey
        // are equal; hashCode matches this.
        return name.equals(hoster.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // DeployProfile.toString prints this name inside brackets.
        return name;
    }
}
