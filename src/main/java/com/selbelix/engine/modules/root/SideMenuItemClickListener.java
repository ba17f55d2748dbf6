package com.selbelix.engine.modules.root;

import android.view.View;
import android.widget.AdapterView;

import com.selbelix.engine.ModuleController;

/**
 * A side-menu row: an item's action runs; otherwise the tab of its affinity is selected, or its
 * module is presented. Section titles and the header row do nothing.
 */
class SideMenuItemClickListener implements AdapterView.OnItemClickListener
{
	final SideMenuTabBarController owner ;
	SideMenuItemClickListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int index = owner.scrollEntireContent ? position - 1 : position;
		if (index < 0) return;
		SideMenuTabBarController.SideMenuItem item = owner.sideMenuAdapter.getItems().get(index);
		if (item.getModuleId() == null) return;
		if (item.getAction() != null) {
			item.getAction().perform();
			return;
		}
		ModuleController controller = owner.findControllerForAffinity(item);
		if (controller == null) {
			controller = owner.getModuleController(item.getModuleId());
			if (controller != null) {
				// the row's title names the controller that it opens
				ModuleController.TabInfo info = controller.getTabInfo() != null ? controller.getTabInfo() : new ModuleController.TabInfo();
				info.setTitle(item.getTitle());
				controller.setTabInfo(info);
			}
		}
		if (controller != null) {
			owner.presentController(controller, null, true);
		}
	}
}
