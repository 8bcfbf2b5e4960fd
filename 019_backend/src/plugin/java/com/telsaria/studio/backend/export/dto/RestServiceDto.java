package com.telsaria.studio.backend.export.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A REST service of the exported model: its name and the methods the exporter appends; Gson
 * serializes the public fields directly.
 */
public class RestServiceDto {

    public String name;

    public List<RestMethodDto> methods = new ArrayList<>();

    public RestServiceDto(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<RestMethodDto> getMethods() {
        return methods;
    }
}
