package com.demo.web;

import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.UiDescriptor;

@UiDescriptor("customer-edit.xml")
public class CustomerEdit extends Screen {
}
