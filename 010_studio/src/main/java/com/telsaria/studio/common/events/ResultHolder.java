/*
 * Holds one Referenceable result, set in the constructor and exposed only through getResult.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Referenceable;

public class ResultHolder {

    private Referenceable result;

    public ResultHolder(Referenceable result) {
        this.result = result;
    }

    public Referenceable getResult() {
        return result;
    }
}
