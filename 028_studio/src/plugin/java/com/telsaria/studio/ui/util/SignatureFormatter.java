/*
 * Formats one parameter array as bracketed, comma-joined text, so {"int","String"} becomes
 * [int,String]. Context.toString uses it for each signature.
 */
package com.telsaria.studio.ui.util;

import com.google.common.base.Function;
import com.google.common.base.Joiner;

import javax.annotation.Nullable;

class SignatureFormatter implements Function<String[], String> {
    final CodeNavigator.Context context;

    SignatureFormatter(CodeNavigator.Context context) {
        this.context = context;
    }

    @Override
    public String apply(@Nullable String[] signature) {
        return "[" + Joiner.on(",").join(signature) + "]";
    }
}
