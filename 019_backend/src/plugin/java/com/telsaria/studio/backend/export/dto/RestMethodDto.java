package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.backend.model.RestMethod;

/**
 * A REST method of the exported model: the method's name and the return type that the exporter
 * sets from the matching interface method (null when none matches); Gson serializes the public
 * fields directly.
 */
public class RestMethodDto {

    public String name;

    public String returnType;

    public RestMethodDto(RestMethod restMethod) {
        this.name = restMethod.getName();
    }

    public String getName() {
        return name;
    }
}
