/*
 * Guava function used by NavigationContext.toString to render one signature array as bracketed,
 * comma-joined text, for example ["String","int"] as [String,int].
 */
package com.telsaria.studio.ui;

import com.google.common.base.Function;
import com.google.common.base.Joiner;

import javax.annotation.Nullable;

class SignatureFormatter implements Function<String[], String> {
    final NavigationContext context;

    SignatureFormatter(NavigationContext context) {
        this.context = context;
    }

    @Override
    public String apply(@Nullable String[] input) {
        return "[" + Joiner.on(",").join(input) + "]";
    }
}
