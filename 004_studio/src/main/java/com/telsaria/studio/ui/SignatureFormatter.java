/*
 * Guava function that joins one signature array's elements with commas inside brackets, e.g.
 * {"int","String"} gives [int,String]; MemberContext.toString applies it to each signature.
 */
package com.telsaria.studio.ui;

import com.google.common.base.Function;
import com.google.common.base.Joiner;

import javax.annotation.Nullable;

class SignatureFormatter implements Function<String[], String> {
    final MemberContext context;

    SignatureFormatter(MemberContext context) {
        this.context = context;
    }

    @Override
    public String apply(@Nullable String[] input) {
        return formatSignature(input);
    }

    public String formatSignature(@Nullable String[] input) {
        return "[" + Joiner.on(",").join(input) + "]";
    }
}
