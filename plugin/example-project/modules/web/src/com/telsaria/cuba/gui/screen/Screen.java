package com.telsaria.cuba.gui.screen;

public abstract class Screen {
}
