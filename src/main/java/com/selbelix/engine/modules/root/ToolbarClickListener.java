package com.selbelix.engine.modules.root;

import android.view.View;

/**
 * A click on the toolbar shows the back menu, or hides it when it is shown.
 */
class ToolbarClickListener implements View.OnClickListener
{
	final SideMenuTabBarController owner ;
	ToolbarClickListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onClick(View v)
	{
		if (owner.isBackMenuActive()) {
			owner.hideBackMenu();
		}
		else {
			owner.showBackMenu();
		}
	}
}
