package com.selbelix.engine.modules.root;

import com.selbelix.engine.ModuleController;
import com.selbelix.engine.cart.model.Category;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

/**
 * A category of the side menu opens a new instance of its module with the category's CategoryId
 * (and Category properties), pushed on the tab of the item's affinity, or else as the popup.
 */
class CategoryItemAction implements SideMenuTabBarController.SideMenuAction
{
	final SideMenuTabBarController owner ;
	final String categoryId ;
	final SideMenuTabBarController.SideMenuItem item ;
	final Category category ;
	CategoryItemAction(SideMenuTabBarController aOwner, String aCategoryId, SideMenuTabBarController.SideMenuItem aItem, Category aCategory)
	{
		owner = aOwner ;
		categoryId = aCategoryId ;
		item = aItem ;
		category = aCategory ;
	}
	@Override
	public void perform()
	{
		Module module = ModuleManager.getInstance().createModule(item.getModuleId(), owner, true, owner);
		if (module instanceof ModuleController) {
			module.getModuleData().properties.put("CategoryId", categoryId);
			module.getModuleData().properties.put("Category", category.properties);
			ModuleController controller = (ModuleController)module;
			ModuleController.TabInfo info = new ModuleController.TabInfo();
			info.setTitle(item.getTitle());
			controller.setTabInfo(info);
			ModuleController tabRoot = owner.findControllerForAffinity(item);
			owner.presentController(controller, tabRoot == null ? null : tabRoot.navigationController, true);
		}
	}
}
