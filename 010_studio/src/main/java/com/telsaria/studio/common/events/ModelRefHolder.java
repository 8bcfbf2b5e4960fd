/*
 * Holds one SourceElement reference, set in the constructor and exposed only through getRef.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.SourceElement;

public class ModelRefHolder {

    private SourceElement ref;

    public ModelRefHolder(SourceElement ref) {
        this.ref = ref;
    }

    public SourceElement getRef() {
        return ref;
    }
}
