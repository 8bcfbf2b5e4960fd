package com.telsaria.studio.common.model.jelastic;

/**
 * A Jelastic hosting provider: its name, app id and widget key (the provider's API host).
 * Immutable. Identity is the name alone, so hosters with the same name but different app or
 * widgetKey are equal.
 */
public class JelasticHoster {

    private final String name;
    private final String app;
    private final String widgetKey;

    public JelasticHoster(String name, String app, String widgetKey) {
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

    /**
     * name must not be null, otherwise equals and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JelasticHoster hoster = (JelasticHoster) o;

        return name.equals(hoster.name);

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
