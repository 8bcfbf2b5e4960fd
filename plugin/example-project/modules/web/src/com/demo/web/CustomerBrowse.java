/*
 * Screen registered as demo_Customer.browse, with its layout in customer-browse.xml and no code.
 */
package com.demo.web;

import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.cuba.gui.screen.UiDescriptor;

@UiController("demo_Customer.browse")
@UiDescriptor("customer-browse.xml")
public class CustomerBrowse extends Screen {
}
