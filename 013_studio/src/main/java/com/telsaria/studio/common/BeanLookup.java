/*
 * Looks up beans by class; only findBean is marked as possibly returning null.
 */
package com.telsaria.studio.common;

import javax.annotation.Nullable;

public interface BeanLookup extends StatusListener {

    <T> T getBean(Class<T> beanClass);

    @Nullable
    <T> T findBean(Class<T> beanClass);
}
