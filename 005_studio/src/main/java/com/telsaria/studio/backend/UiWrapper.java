package com.telsaria.studio.backend;

import javax.annotation.Nullable;

/**
 * Strategy to work with UI from project scope.
 *
 */
public interface UiWrapper {

    /**
     * Show application notification.
     *
     * @param caption     Caption to show.
     * @param description Optional description.
     */
    void showNotification(String caption, @Nullable String description);

    /**
     * Return information about browser in current session.
     *
     * @return Browser description.
     */
    @Nullable
    String getBrowserInfo();

    /**
     * Return optional bean specified by class from current application context or null
     * if not found.
     *
     * @param beanClass Bean class.
     * @param <T>       Specific type of bean class.
     * @return Bean from context.
     */
    @Nullable
    <T> T getBeanOrNull(Class<T> beanClass);
}
