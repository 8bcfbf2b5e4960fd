/*
 * Callback contract that receives a MemberContext naming the member to navigate to.
 */
package com.telsaria.studio.ui;

public interface NavigationListener {

    void navigate(MemberContext context);

}
