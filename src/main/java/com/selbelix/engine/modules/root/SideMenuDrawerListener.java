/*
 * Each time the side-menu drawer has fully opened, hides the soft keyboard through the owner's
 * drawer layout. Other drawer callbacks keep their empty defaults.
 */
package com.selbelix.engine.modules.root;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.selbelix.engine.ModuleController;

/**
 * The opened side menu puts the soft keyboard away.
 */
class SideMenuDrawerListener extends DrawerLayout.SimpleDrawerListener
{
	final SideMenuTabBarController owner ;
	SideMenuDrawerListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onDrawerOpened(View drawerView)
	{
		ModuleController.hideKeyboard(owner.drawerLayout);
	}
}
