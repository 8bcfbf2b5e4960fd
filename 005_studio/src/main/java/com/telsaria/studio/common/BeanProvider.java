/*
 * Type-keyed object lookup that must also support being disposed.
 */
package com.telsaria.studio.common;

import javax.annotation.Nullable;

public interface BeanProvider extends Disposable {

    <T> T getBean(Class<T> type);

    @Nullable
    <T> T getBeanOrNull(Class<T> type);
}
