package com.demo.web;

import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.UiDescriptor;

@UiDescriptor("customer-browse.xml")
public class CustomerBrowse extends Screen {
}
