package com.telsaria.studio.common;

public interface Identifiable {

    void flush();
}
