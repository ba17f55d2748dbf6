/*
 * Runs the root screen: module data becomes tabs in a ViewPager and a side-menu drawer, and any
 * other module controller is shown in a slide-up popup over the tabs. Each tab page is a
 * NavigationController whose root is a ModuleController. The drawer list is built from
 * "SideMenuSections", and categories loaded through the CategoryListDelegate callbacks are
 * inserted into it. currentController, popupVisible and popupContainer together decide which
 * navigation controller getActiveController returns, and back, home and the menu key all act on
 * that one. onCreate binds views and listeners, onModuleDataLoaded builds the toolbar, tabs and
 * side menu in that order, and onResume/onPause register and unregister the update receiver.
 */
package com.selbelix.engine.modules.root;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbelix.engine.ModuleController;
import com.selbelix.engine.cart.CartFactory;
import com.selbelix.engine.cart.CategoryList;
import com.selbelix.engine.cart.CategoryListDelegate;
import com.selbelix.engine.cart.model.Category;
import com.selbelix.engine.cart.model.LoadOptions;
import com.selbelix.engine.cart.providers.ConfigurableCategoryList;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.NetworkConnectionReceiver;
import com.selbelix.engine.graphics.ColorUtils;
import com.selbelix.engine.helpers.AddToCartSprite;
import com.selbelix.engine.helpers.BackMenuView;
import com.selbelix.engine.helpers.BitmapDecoder;
import com.selbelix.engine.helpers.ErrorLogger;
import com.selbelix.engine.helpers.GestureHelper;
import com.selbelix.engine.helpers.MallOptionsMenu;
import com.selbelix.engine.helpers.OptionsHandler;
import com.selbelix.engine.helpers.PlaceholderDrawable;
import com.selbelix.engine.helpers.SlideAnimation;
import com.selbelix.engine.helpers.TouchBlockingRelativeLayout;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.RootModule;
import com.astuetz.PagerSlidingTabStrip;
import com.wix.touch.visualizer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Root module controller: shows module controllers as tabs in a view pager, with an optional side menu.
 */
public class SideMenuTabBarController extends RootModule implements ViewPager.OnPageChangeListener, CategoryListDelegate, OptionsHandler {
	/** Holds an item in the side menu */	
	class SideMenuItem {
		private BitmapDrawable icon;
		private String title;
		private String affinity;
		/**
		 * Null for section-title rows, which the one-argument constructor builds;
		 * SideMenuAdapter.getItemViewType uses this to tell a title row (type 0) from a module row
		 * (type 1).
		 */
		private Integer moduleId;
		/**
		 * Set by onCategoryListLoaded for category rows; stays null on any item whose action was
		 * never set.
		 */
		private SideMenuAction action;
		
		/**
		 * moduleId may be null when a configured entry has no "Module" value, and such an entry is
		 * then laid out as a title row.
		 */
		public SideMenuItem(Integer moduleId, String title, BitmapDrawable icon, String affinity) {
			this.moduleId = moduleId;
			this.icon = icon;
			this.title = title;
			this.affinity = affinity;
		}
		
		/**
		 * A title row carries no icon, affinity or action, so getIcon, getAffinity and getAction
		 * all return null for it.
		 */
		public SideMenuItem(String title) {
			this.title = title;
			moduleId = null;
		}

		public String getTitle() {
			return title;
		}
		
		public void setAction(SideMenuAction action) {
			this.action = action;
		}
		
		public BitmapDrawable getIcon() {
			return icon;
		}
		
		public String getAffinity() {
			return affinity;
		}
		
		public Integer getModuleId() {
			return moduleId;
		}
		
		public SideMenuAction getAction() {
			return action;
		}
	}
	
	/**
	 * Action attached to an item in the side menu.
	 */
	public static interface SideMenuAction {
		public void perform();
	}
	
	/**
	 * Row types are 0 for section titles, 1 for module entries and 2 for the header row, which
	 * only exists when scrollEntireContent is set. In that mode every list position is one past
	 * its item index: with 3 items getCount is 4, position 0 is the header and position 3 shows
	 * items[2].
	 */
	class SideMenuAdapter extends ArrayAdapter<SideMenuItem> {
		private class ItemHolder {
			public TextView label;
			public ImageView icon;
			
			public ItemHolder(View view) {
				icon = (ImageView) view.findViewById(R.id.imageviewIcon);
				label = (TextView) view.findViewById(R.id.textviewLabel);
			}
		}
		
		/**
		 * The same list object is handed to ArrayAdapter, so items added through getItems() in
		 * onCategoryListLoaded appear once notifyDataSetChanged is called.
		 */
		private List<SideMenuItem> items;
		
		public SideMenuAdapter(Context context, int resource, List<SideMenuItem> objects) {
			super(context, resource, objects);
			items = objects;
		}
		
		public List<SideMenuItem> getItems() {
			return items;
		}
		
		@Override
		public int getViewTypeCount() {
			// ListView requires every value returned by getItemViewType to lie below this count,
			// so the header type 2 is only counted when it can be returned.
			return 2 + (scrollEntireContent ? 1 : 0);
		}
		
		@Override
		public int getItemViewType(int position) {
			// The header is checked before the index shift so that position 0 never becomes index
			// -1.
			if (scrollEntireContent && position == 0) {
				return 2;
			}
			
			int currentItem = position;
			if (scrollEntireContent) {
				currentItem -= 1;
			}
			
			SideMenuItem item = items.get(currentItem);
			
			if (item.getModuleId() != null) {
				return 1;
			}
			else {
				return 0;
			}
		}
		
		@Override
		public int getCount() {
			// The extra position holds the header container instead of an item.
			return items.size() + (scrollEntireContent ? 1 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ItemHolder itemHolder = null;
			
			int currentItem = position;
			if (scrollEntireContent) {
				currentItem -= 1;
			}
			
			// The header container is returned as it is and convertView is ignored; as the only
			// type 2 row it is never handed to the rows of other types.
			if (position == 0 && scrollEntireContent) {
				// the header container scrolls as the first row
				view = sideMenuHeader;
			}
			else {
				SideMenuItem item = items.get(currentItem);
				
				// A new row gets its holder stored as the tag and its label color set once;
				// recycled rows keep that color, which works because darkScheme is set in
				// configureToolbar before the menu is built.
				if (view == null) {
					LayoutInflater inflater = LayoutInflater.from(SideMenuTabBarController.this);
					view = inflater.inflate(R.layout.side_menu_list_item, null);
					itemHolder = new ItemHolder(view);
					view.setTag(itemHolder);
					
					if (darkScheme) {
						itemHolder.label.setTextColor(0xFFFFFFFF);
					}
					else {
						itemHolder.label.setTextColor(0xFF454545);
					}
				}
				else {
					// ListView only recycles a row into a position of the same view type, so this
					// tag is always an ItemHolder.
					itemHolder = (ItemHolder)view.getTag();
				}
				
				itemHolder.label.setText(item.getTitle());
				
				// The icon is cleared explicitly so that a recycled row does not keep the icon of
				// the item it showed before.
				if (item.getIcon() != null) {
					itemHolder.icon.setImageDrawable(item.getIcon());
				}
				else {
					itemHolder.icon.setImageDrawable(null);
				}
				
				// Type 0 is a section title, shown in bold.
				if (getItemViewType(position) == 0) {
					itemHolder.label.setTypeface(Typeface.DEFAULT_BOLD);
					
					// an empty section title is shown as a thin separator
					if (item.getTitle().trim().length() == 0) {
						// A blank title becomes a 5dp high strip in the divider color of the
						// scheme, with no visible text.
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
								(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
						view.setLayoutParams(params);
						view.setBackgroundColor(darkScheme ? 0xFF4F4F4F : 0xFFF0F0F0);
						view.requestLayout();
					}
					else {
						// Size and background are restored here because this recycled row may have
						// been a thin separator earlier.
						view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
						view.setBackgroundColor(0);
						view.requestLayout();
					}
				}
				else {
					// Module rows use the normal typeface and also reset size and background in
					// case the view was a separator before.
					itemHolder.label.setTypeface(Typeface.DEFAULT);
					view.setBackgroundColor(0);
					view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				}
			}
			return view;
		}
		
	}
	
	/**
	 * Pages are built from the controllers list; each page is a new NavigationController whose
	 * root is that tab's ModuleController, and that same view is returned as the page key.
	 */
	private class TabPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider
	{
		private ArrayList<ModuleController> controllers;
		private Context context;

		public TabPagerAdapter(Context context, ArrayList<ModuleController> list) {
			this.context = context;
			controllers = list;
		}

		/** Returns the index of the module controller whose tab matches the specified affinity, or -1. */
		public int indexOfAffinity(String affinity) {
			// The first tab whose TabInfo has the affinity wins, so duplicate affinities resolve
			// to the lowest index.
			for (int i = 0; i < controllers.size(); i++ ) {
				ModuleController c = controllers.get(i);
				if (c.getTabInfo().hasAffinity(affinity)) {
					return i;
				}
			}

			return -1;
		}

		/** Returns NavigationController for specified section index. */
		public NavigationController getNavigationController(int position) {
			// An out-of-range position yields null instead of an exception, so callers can pass -1
			// or a stale index.
			return (position<0 || position>=getCount()) ? null : controllers.get(position).navigationController;
		}
		
		@Override
		public Drawable getPageIcon(int position) {
			// In text-tab mode no icons are returned, so the tab strip shows the page titles.
			return textTabs ? null : controllers.get(position).getTabInfo().getIcon();
		}

		/** Implementation of PagerAdapter */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page object is the NavigationController view itself (see instantiateItem), so it
			// is destroyed and then removed from the pager.
			NavigationController controller = (NavigationController)object;
			controller.destroy();
			container.removeView(controller);
		}

		/** Implementation of PagerAdapter */
		@Override
		public int getCount() {
			// Reports 0 pages while the list is null.
			return controllers == null ? 0 : controllers.size();
		}

		/** Implementation of PagerAdapter */
		@Override
		public int getItemPosition(Object object) {
			
			// locates specified object in our modules array
			for (int i=0; i<getCount(); i++) {
				// Identity search over the tab controllers: passing tab 2's navigation controller
				// returns 2, while a popup's navigation controller returns POSITION_NONE (-2).
				// presentController and switchToTab depend on that negative value.
				if (isViewFromObject(getNavigationController(i), object)) {
					return i;
				}
			}
			
			return POSITION_NONE;
		}
		
		/** Implementation of PagerAdapter */
		@Override
		public CharSequence getPageTitle( int position ) {
			return controllers.get( position ).getTabInfo().getTitle();
		}

		/** Implementation of PagerAdapter */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh NavigationController is built each time the pager instantiates the page;
			// with an offscreen limit of 5, pages up to five away from the current one stay alive.
			ModuleController controller = controllers.get(position);
			NavigationController navigationController = createNavigationController(controller);
			container.addView(navigationController);

			// Only the startup tab seeds currentController, and only once, and is the first
			// navigation change shown. Later tab changes replace it in onPageSelected(int).
			if (currentController.get() == null && startupTab == position) {
				currentController = new WeakReference<NavigationController>(navigationController);
				ModuleController.notifyNavigationChange(navigationController);
			}

			// Returned as the page key; isViewFromObject and getItemPosition depend on the key
			// being the view.
			return navigationController;
		}

		/** Implementation of PagerAdapter */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matching is by reference only.
			return object == view;
		}
		
		
	}

	/**
	 * Tab navigation controller that was selected last. It starts empty so that instantiateItem
	 * can spot the first creation of the startup tab; onPause and onResume act on it.
	 */
	private WeakReference<NavigationController> currentController = new WeakReference<NavigationController>( null );
	
	// pager
	ViewPager viewPager;
	PagerSlidingTabStrip tabStrip;
	private TabPagerAdapter pagerAdapter;
	
	// drawer
	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	
	// side menu
	private RelativeLayout sideMenuContainer;
	private LinearLayout sideMenuHeader;
	private ListView sideMenuList;
	/**
	 * Stays null when the side menu has neither items nor a categories section; the menu key and
	 * the home button test for null before opening the drawer.
	 */
	SideMenuAdapter sideMenuAdapter;

	// content
	TouchBlockingRelativeLayout contentContainer;
	FrameLayout popupContainer;
	/**
	 * Replaced by a MallOptionsMenu in onCreate when the mall is enabled, and cast back to that
	 * type in recordOpenTimestamp and onCreate.
	 */
	BackMenuView backMenu;
	Drawable placeholderDrawable;
	
	// toolbar
	private Toolbar toolbar;
	ImageView showVisualizerButton;
	private ImageView aboutButton;
	TextView toolbarTitle;
	
	// notifications
	private ImageView notificationArrow;
	private TextView notificationMessage;
	private ImageView closeNotificationButton;
	RelativeLayout notificationContainer;
	private LinearLayout toolBarClickArea;
	boolean notificationVisible;
	/**
	 * Created in onModuleDataLoaded, registered in every onResume and unregistered in onPause.
	 */
	private BroadcastReceiver updateReceiver;
	
	private AddToCartSprite addToCartSprite;

	/**
	 * Tab index that instantiateItem treats as the first shown; set in loadTabs.
	 */
	private int startupTab;
	private boolean darkScheme;
	private int titleBarColor;

	/**
	 * Applied with SRC_IN to tab icons, so an icon keeps its shape and takes this color.
	 * configureToolbar may replace it with the "TabIconTint" color.
	 */
	private int tabIconTint = 0xCC000000;
	private boolean textTabs = false;
	/**
	 * Records the state animateDrawerIndicator last animated to, where true means the back arrow;
	 * it does not follow whether the drawer itself is open.
	 */
	private boolean drawerOpen;
	private boolean popupVisible = false;
	/**
	 * Last nonzero toolbar drag delta; its sign chooses whether animateToolbar slides to shown or
	 * hidden.
	 */
	private float dragOffset;
	boolean tabsHidden;
	
	private List<Object> categoryItems;
	private CategoryList categories;

	int specialItemsModule;
	/**
	 * Index in the side menu list where category rows are inserted; -1 means there is no
	 * categories section.
	 */
	private int categoriesInsertIndex = -1;
	private int maxSpecialItems;
	boolean scrollEntireContent;
	private boolean backMenuActive;
	private long timestamp = 0;
	/** How long after a configuration update completes the screen takes it up (milliseconds). */
	long updateDelay = 0;
	
	private int allItemsModule;
	private String allItemsTitle;
	
	/**
	 * Dark icon and text on a light title bar, white on a dark one; onResume calls this again.
	 */
	private void applyTitleBarColors() {
		toolbar.getNavigationIcon().setColorFilter(ColorUtils.toColorFilter(isLightTitlebar() ? 0xFF000000 : 0xFFFFFFFF));
		toolbarTitle.setTextColor(isLightTitlebar() ? 0xFF000000 : 0xFFFFFFFF);
		tabStrip.setTextColor(isLightTitlebar() ? 0xFF000000 : 0xFFFFFFFF);
	}
	
	/** 
	 * Updates how the drawer icon should look depending on whether the controller is on its
	 * root view controller or not, or if the popup view controller is visible or not.
	 */
	public void updateDrawerIndicator() {
		// While the popup is visible, this is the popup's navigation controller.
		NavigationController controller = (NavigationController)getActiveController();

		// if the popup is visible we always show back arrow, if the navigation stack in
		// navigator is on it's root view controller when show the drawer indicator (the hamburger)
		if (!popupVisible && controller.getTopViewController() == controller.getRootViewController()) {
			animateDrawerIndicator(false);
		}
		else {
			animateDrawerIndicator(true);
		}
	}
	
	/**
	 * Goes back to the root view controller of the current navigation controller (and the hamburger).
	 */
	private void resetNavigation() {
		// Does nothing when no tab or popup controller is available yet.
		NavigationController controller = (NavigationController)getActiveController();
		if (controller != null) {
			controller.popToRoot(true);
			animateDrawerIndicator(false);
			resetToolbarPosition();
		}
	}

	private ModuleController.TabInfo createTabInfo(Map<String, Object> map) {
		ModuleController.TabInfo info = null;
		
		if (map != null) {
			info = new ModuleController.TabInfo();
			info.setTitle(ValueParser.toStr(map.get("Title")));
			info.setAffinity(ValueParser.toStr(map.get("Affinity")));
			
			String icon = ValueParser.toStr(map.get("Icon"));
			if (icon != null) {
				icon = String.format(Locale.US, "%s@2x.png", icon);
				Bitmap bitmap = AppConfig.getInstance().loadBitmap(icon, BitmapDecoder.getBaseDimension());
				BitmapDrawable iconDrawable = null;
				if (bitmap != null) {
					iconDrawable = new BitmapDrawable(getResources(), bitmap);
					// The tint is only applied when the bitmap loaded; a missing file leaves the
					// tab with a null icon.
					iconDrawable.setColorFilter(tabIconTint, PorterDuff.Mode.SRC_IN);
				}
				info.setIcon(iconDrawable);
			}
		}
		
		return info;
	}
	
	
	/**
	 * Returns the module controller that should handle the specified item. It's the module controller
	 * that is responsible for the specified affinity.
	 * 
	 * @param item	Side menu item.
	 * @return Module controller for specified side menu item.
	 */
	ModuleController findControllerForAffinity(SideMenuItem item) {
		ModuleController controller = null;
		
		// A null or empty affinity never matches a tab, and the method then returns null.
		if (item.getAffinity() != null && item.getAffinity().length() > 0) {
			int position = pagerAdapter.indexOfAffinity(item.getAffinity());
			if (position > -1) {
				// The root controller of the matching tab is returned and the popup is hidden as a
				// side effect, so the tab is what the user sees next.
				controller = pagerAdapter.getNavigationController(position).getRootViewController();
				hidePopup(true);
			}
		}
	
		return controller;
	}

	/**
	 * Returns the module controller of the module with the specified ID.
	 * 
	 * @param moduleId	ID of the module to return its module controller.
	 * @return Module controller of module with specified ID or null if there is none.
	 */
	ModuleController getModuleController(Integer moduleId) {
		// An item without a module ID has no controller.
		if (moduleId == null) return null;
		Module module = ModuleManager.getInstance().getModule(moduleId, this);
		return (module != null && module instanceof ModuleController) ? (ModuleController)module : null;
	}
	
	/** 
	 * Creates navigation controller for the specified module controller. Root module controller will
	 * be added to created navigation controller using the navigation controller's setRootController()
	 * method.
	 * 
	 * @param moduleController	Module controller to create navigation controller for.
	 * @return Navigation controller with specified module controller as its root controller.
	 */
	private NavigationController createNavigationController(ModuleController moduleController) {
		// The navigation controller gets this activity and the layout inflater, and the module
		// controller becomes its root.
		NavigationController navigationController = new NavigationController(this);
		navigationController.setRootController(moduleController, getLayoutInflater());
		return navigationController;
	}
	
	/**
	 * Displays specified navigation controller as a popup controller from the bottom of the display.
	 * 
	 * @param controller	Navigation controller to display as a popup.
	 */
	private void showNavigationController(NavigationController controller) {
		// The popup container holds at most one navigation controller, so its child 0 is whatever
		// is shown now.
		resetToolbarPosition();
		NavigationController displayedController = popupContainer.getChildCount() > 0 ? (NavigationController)popupContainer.getChildAt(0) : null;
		boolean changed = false;
		
		// The child is only replaced when the controller differs and its top module is not the
		// module already shown as root; in that case the old one is deactivated.
		if (displayedController != controller && !isSameRootModule(controller)) {
			if (displayedController != null) {
				popupContainer.removeAllViews();
				displayedController.deactivate();
			}
			
			popupContainer.addView(controller);
			changed = true;
		}
		
		// Slides in from below, starting offset by the height of the side menu container.
		if (!popupVisible) {
			popupContainer.setVisibility(View.VISIBLE);
			TranslateAnimation animation = new TranslateAnimation(0, 0, sideMenuContainer.getHeight(), 0);
			animation.setDuration(300);
			popupContainer.startAnimation(animation);
			popupVisible = true;
			changed = true;
		}
		
		// changed is true when the popup content was swapped or the popup was just opened; the
		// popup is then linked to the current tab's top controller and the navigation change is
		// announced.
		if (changed) {
			// link the popup's navigation controller with the top controller of the current tab
			NavigationController currentTab = pagerAdapter.getNavigationController(viewPager.getCurrentItem());
			
			controller.linkController(currentTab.getTopViewController());
			
			ModuleController.notifyNavigationChange(viewPager);
		}
	}
	
	/**
	 * Creates module controller from module ID specified in the given map.
	 * 
	 * @param moduleData	Module data to create module controller for.
	 * @return Module controller for specified module data.
	 */
	private ModuleController createModuleFromMap(Map<String, Object> moduleData) {
		// Reads the module ID from the map's "Module" key.
		if (moduleData == null) return null;
		return getModuleController(ValueParser.toInteger(moduleData.get("Module")));
	}
	
	/**
	 * True only when the popup already shows a navigation controller whose root module has the
	 * same module-data id as the new controller's top module; an empty popup or a non-module
	 * controller gives false.
	 */
	private boolean isSameRootModule(NavigationController controller) {
		if (popupContainer.getChildCount() > 0 && controller != null && controller.getTopViewController() != null && controller.getTopViewController() instanceof Module) {
			NavigationController displayedController = (NavigationController)popupContainer.getChildAt(0);
			ModuleController displayedRoot = displayedController.getRootViewController();
			if (displayedRoot instanceof Module) {
				Module displayedModule = (Module)displayedRoot;
				Module newModule = (Module)controller.getTopViewController();
				return displayedModule.getModuleData().id.equals(newModule.getModuleData().id);
			}
		}
		return false;
	}
	
	/**
	 * Builds a header module from the map's "Module" ID; a module that is not a View, or a missing
	 * ID, yields null and the entry is skipped.
	 */
	private View createHeaderView(Map<String, Object> moduleData) {
		if (moduleData == null) return null;
		
		Integer moduleId =  ValueParser.toInteger(moduleData.get("Module"));
		if (moduleId == null) return null;
		
		Module module = ModuleManager.getInstance().createModule(moduleId, this, true, this);
		return (module != null && module instanceof View) ? (View)module : null;
	}
	
	/**
	 * popupVisible is cleared first so that getActiveController below returns the current tab,
	 * while the popup's views are only removed when the slide-down animation ends, which keeps
	 * child 0 readable for the link step.
	 */
	private void hidePopup(boolean animated) {
		if (popupVisible) {
			resetToolbarPosition();
			popupVisible = false;
			
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, popupContainer.getHeight());
			animation.setDuration(300);
			
			animation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					popupContainer.setVisibility(View.GONE);
					popupContainer.removeAllViews();
				}
			});
			
			ModuleController.notifyNavigationChange(viewPager);
			popupContainer.startAnimation(animation);
			
			// With popupVisible already false this is the current tab's navigation controller.
			NavigationController currentTab = (NavigationController)getActiveController();
			NavigationController popupController = (NavigationController)popupContainer.getChildAt(0);
			
			// The tab is linked to the top controller the popup showed, and the drawer indicator
			// is updated for the tab's own stack.
			currentTab.linkController(popupController.getTopViewController());
			updateDrawerIndicator();
		}
	}
	
	/** 
	 * Goes back on the navigation stack of current navigation controller (or closes the popup).
	 * @return true if back was handled, false if back should be handled by Android.
	 */
	private boolean handleBack(boolean animate) {
		// The active controller pops first. If nothing was popped and the popup is showing, the
		// popup is closed and the back press counts as handled. With no popup and a tab at its
		// root, false is returned and Android handles back.
		NavigationController controller = (NavigationController)getActiveController();
		
		if (controller != null) {
			boolean navigationDidPop = controller.pop(true);
			
			if (!navigationDidPop && popupVisible) {
				hidePopup(animate);
				navigationDidPop = true;
			}
			else {
				updateDrawerIndicator();
			}
			
			// The drawer is closed and the toolbar shown again whenever there is an active
			// controller, even if back was not handled.
			drawerLayout.closeDrawers();
			resetToolbarPosition();
			
			return navigationDidPop;
		}
		
		return false;
	}
	
	private void configureToolbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setElevation(0);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// color title bar
		Drawable d = getModuleData().drawables.get("TitlebarBackground");
		// Without a "TitlebarBackground" drawable the default title bar tint color is used.
		if (d == null) {
			d = new ColorUtils(getResources().getColor(R.color.defaultTitlebarTint));
		}
		
		titleBarColor = ColorUtils.toColor(d);
		tabStrip.setBackgroundColor(titleBarColor);
		toolbar.setBackgroundColor(titleBarColor);
		contentContainer.setBackgroundColor( 0xFF000000 );
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The status bar uses the title bar color scaled by 0.75.
			getWindow().setStatusBarColor(ColorUtils.scaleColor(titleBarColor, 0.75f));
		}
		
		String tabsStyle = null;
		String tabBarColorScheme = null;
		
		// rectify colors
		HashMap<String, Object> appData = ModuleManager.getInstance().getAppData(this);
		// Without app data the color scheme stays null, which leaves darkScheme and textTabs
		// false.
		if (appData != null) {
			tabBarColorScheme = (String)appData.get("SideMenuColorScheme");
			tabsStyle = (String)getModuleData().properties.get("AndroidTabLabels");
			
			// A missing "SideMenuColorScheme" is treated as "Light".
			if (tabBarColorScheme == null) {
				tabBarColorScheme = "Light";
			}
			
			HashMap<String, Object> colors = (HashMap<String, Object>)appData.get("Colors");
			if (colors != null) {
				String sideMenuBackground = (String)colors.get("SideMenuBackground");

				// An explicit "SideMenuBackground" color takes precedence over the scheme default.
				if (sideMenuBackground != null) {
					sideMenuContainer.setBackgroundDrawable(ColorUtils.parseDrawable(sideMenuBackground));
				}
				else if (tabBarColorScheme != null) {
					// use default color for dark/light scheme for side menu
					sideMenuContainer.setBackgroundDrawable(ColorUtils.parseDrawable(tabBarColorScheme.equals("Dark") ? "#000000FF" : "#FFFFFFFF"));
				}

				// set color of tab strip indicator
				String tabHighlight = (String)colors.get("SelectedTabHighlight");
				if (tabHighlight != null) {
					tabStrip.setIndicatorColor(ColorUtils.toColor(ColorUtils.parseDrawable(tabHighlight)));
				}
				
				// A "TabIconTint" value replaces the default tint before loadTabs creates the tab
				// icons.
				String tint = (String)colors.get("TabIconTint");
				if (tint != null) {
					tabIconTint = ColorUtils.toColor(ColorUtils.parseDrawable(tint));
				}
			}
		}
		
		// "AndroidTabLabels" set to "Text", in any case, switches the tabs to titles only.
		if (tabsStyle != null && tabsStyle.equalsIgnoreCase("Text")) {
			textTabs = true;
		}
		
		darkScheme = false;
		if (tabBarColorScheme != null && tabBarColorScheme.equals("Dark")) {
			darkScheme = true;
		}
		
		// set title text color based on light/dark scheme
		int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (id > 0) {
			TextView title = (TextView)findViewById(id);
			if (title != null) {
				title.setTextColor(isLightTitlebar() ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		
		// Divider color follows the same dark/light choice as the rows, at 1 pixel high.
		sideMenuList.setDivider(ColorUtils.parseDrawable(darkScheme ? "#4f4f4fff" : "#f0f0f0ff"));
		sideMenuList.setDividerHeight(1);

		applyTitleBarColors();
	}
	
	/**
	 * Builds the side menu from "SideMenuSections": a non-empty section title becomes a title row,
	 * and the section then either lists "SectionItems" or marks the spot where categories go.
	 */
	private void loadSideMenu() {
		List<SideMenuItem> items = new ArrayList<SideMenuItem>();
		List<Object> sideMenuSections = ValueParser.toList(getModuleData().properties.get("SideMenuSections"));
		if (sideMenuSections == null) sideMenuSections = new ArrayList<Object>();
		
		HashMap<String, Object> appData = ModuleManager.getInstance().getAppData(this);
		
		// scrollEntireContent is only changed when the key is present, so it otherwise keeps its
		// default of false.
		if (appData != null && appData.containsKey("SideMenuScrollEntireContent")) {
			scrollEntireContent = ValueParser.toBoolean(appData.get("SideMenuScrollEntireContent"));
		}
		
		for (Object sectionObject : sideMenuSections) {
			Map<String, Object> section = ValueParser.toMap(sectionObject);
			
			if (section != null) {
				String sectionTitle = ValueParser.toStr(section.get("Title"));
				if (sectionTitle != null && sectionTitle.length() > 0) {
					items.add(new SideMenuItem(sectionTitle));
				}
				
				// A section with "SpecialItems" equal to "Categories" holds no fixed items; its
				// rows arrive later through the CategoryListDelegate callbacks.
				if (ValueParser.toStr(section.get("SpecialItems")) != null && ValueParser.toStr(section.get("SpecialItems")).equals("Categories")) {
					// Show categories
					specialItemsModule = ValueParser.toInteger(section.get("SpecialItemsModule"));
					// The insert index is the list size at this point. Example: section A adds a
					// title and 2 items, then section B adds its title, so the index is 4 and
					// categories land after B's title and before any items of later sections.
					categoriesInsertIndex = items.size();
					maxSpecialItems = ValueParser.toInteger(section.get("MaxNumOfSpecialItems"));
					
					if (section.containsKey("AllSpecialItemsModule")) {
						allItemsModule = ValueParser.toInteger(section.get("AllSpecialItemsModule"));
						allItemsTitle = ValueParser.toStr(section.get("AllSpecialItemsTitle"));
					}
					
					// The category callbacks add rows to sideMenuAdapter's list, and that adapter
					// is created at the end of this method.
					loadCategories();
				}
				else {
					List<Object> sectionItems = ValueParser.toList(section.get("SectionItems"));
					
					if (sectionItems != null) {
						for (Object sectionItemObject : sectionItems) {
							Map<String, Object> sectionItem = ValueParser.toMap(sectionItemObject);
							if (sectionItem != null) {
								Integer moduleId = ValueParser.toInteger(sectionItem.get("Module"));
								ModuleController.TabInfo tabInfo = createTabInfo(sectionItem);
								// createTabInfo returns info here because sectionItem is non-null.
								items.add(new SideMenuItem(moduleId, tabInfo.getTitle(), tabInfo.getIcon(), tabInfo.getAffinity()));
							}
						}
					}
				}
			}
		}
		
		List<Object> headerViews = ValueParser.toList(getModuleData().properties.get("SideMenuHeaderViews"));
		if (headerViews != null) {
			for (Object headerView : headerViews) {
				Map<String, Object> viewData = ValueParser.toMap(headerView);
				
				if (viewData != null) {
					View view = createHeaderView(viewData);
					if (view != null) {
						sideMenuHeader.addView(view);
					}
				}
			}
		}
		
		// In scroll-entire-content mode the header container leaves the fixed layout and becomes
		// list row 0, served by SideMenuAdapter.getView.
		if (scrollEntireContent) {
			sideMenuContainer.removeView(sideMenuHeader);
			sideMenuHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		
		// With no items and no categories to come the drawer stays locked closed and no adapter
		// is set. The menu key and home button check for a null adapter before opening it.
		if (items.size() == 0 && categoriesInsertIndex < 0) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			sideMenuAdapter = new SideMenuAdapter(this, R.layout.icon_list_item, items);
			sideMenuList.setAdapter(sideMenuAdapter);
		}
	}
	
	/** 
	 * Creates the category list and starts loading it. This controller is the list's delegate
	 * and inserts the loaded categories into the side menu.
	 */
	private void loadCategories() {
		// A fresh empty list each time; onNetworkStateChanged takes an empty list to mean no
		// categories were received.
		categoryItems = new ArrayList<Object>();
		categories = CartFactory.getInstance().create("CategoryList");
		categories.delegate = this;
		// maxItems comes from "MaxNumOfSpecialItems" of the categories section.
		categories.maxItems = maxSpecialItems;
		LoadOptions options = new LoadOptions();
		// Only ConfigurableCategoryList instances receive these options.
		options.setParameters( null );
		
		if (categories instanceof ConfigurableCategoryList) {
			((ConfigurableCategoryList)categories).setOptions(options);
		}
		categories.load();
	}
	
	/**
	 * Tab entries whose module cannot be resolved to a ModuleController are skipped, so tab
	 * positions count only the controllers that were created.
	 */
	private void loadTabs() {
		List<Object> tabs = ValueParser.toList(getModuleData().properties.get("Tabs"));
		if (tabs == null) tabs = new ArrayList<Object>();
		ArrayList<ModuleController> items = new ArrayList<ModuleController>();
		
		for (Object tabObject : tabs) {
			Map<String, Object> tabData = ValueParser.toMap(tabObject);
			
			ModuleController controller = createModuleFromMap(tabData);
			if (controller != null) {
				ModuleController.TabInfo tabInfo = createTabInfo(tabData);
				controller.setTabInfo(tabInfo);
				items.add(controller);
			}
		}
		
		// 12dp converted to pixels for the padding on each side of a tab.
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		pagerAdapter = new TabPagerAdapter(this, items);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setTabPaddingLeftRight(pageMargin);
		tabStrip.setViewPager(viewPager);
		// Overrides the page margin that onCreate set from resources.
		viewPager.setPageMargin(0);
		
		
		// startupTab is set before any page is selected; instantiateItem uses it to seed
		// currentController.
		startupTab = 0;
		Integer startupTabValue = ValueParser.toInteger(getModuleData().properties.get("StartupTab"));
		if (startupTabValue == null) {
			startupTabValue = Integer.valueOf(0);
		}
		
		// An out-of-range value keeps tab 0: "StartupTab" 3 with 2 tabs opens on tab 0.
		if (startupTabValue >= 0 && startupTabValue < pagerAdapter.getCount()) {
			startupTab = startupTabValue;
			viewPager.setCurrentItem(startupTab);
		}
	}
	
	/** Records main controller's open timestamp and notifies back menu if it's been a 
	 * certain time window since the app was last opened.
	 */
	private void recordOpenTimestamp() {
		// The last-opened time comes from shared persistent storage and is rewritten below on
		// every call.
		if (AppConfig.getInstance().isMallEnabled()) {
			long lastOpened = (Long)PersistentStorageFactory.getInstance().get("last-opened-timestamp", Long.class, StorageScope.Shared);
			long now = System.currentTimeMillis();
			
			// 30 minutes
			if (now - lastOpened > 1800000L) {
				((MallOptionsMenu)backMenu).refresh(0L);
			}
		}
		
		// The timestamp is written in onCreate, onPause, onDestroy and here, so the gap measured
		// above is from the last of those writes.
		PersistentStorageFactory.getInstance().put(Long.valueOf(System.currentTimeMillis()), "last-opened-timestamp", Long.class, StorageScope.Shared);
	}
	
	/**
	 * Refreshes back menu.
	 */
	final void refreshBackMenu() {
		// An open notification is hidden before the back menu refreshes.
		if (notificationVisible) {
			hideNotification();
		}
		if (backMenuActive) {
			backMenu.refreshExpanded();
		}
		else {
			backMenu.refresh();
		}
	}
	
	/**
	 * The notification container starts one toolbar height above its place and slides down over
	 * 300 ms; the status bar takes the back-menu color meanwhile.
	 */
	final void showNotification() {
		notificationVisible = true;
		notificationContainer.setVisibility(View.VISIBLE);
		notificationContainer.setTranslationY(-toolbar.getMeasuredHeight());
		backMenu.onNotificationShown();
		notificationContainer.animate().translationY(0).setDuration(300).setListener(null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ColorUtils.scaleColor(getResources().getColor(R.color.visualizer_primary_bg_color), 0.75f));
		}
	}
	
	final void hideNotification() {
		notificationVisible = false;
		// Slides up by the container's own height; hideNotification restores the title-bar status
		// bar color.
		notificationContainer.animate().translationY(-notificationContainer.getMeasuredHeight()).setDuration(300).setListener(new NotificationHideListener(this));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ColorUtils.scaleColor(titleBarColor, 0.75f));
		}
	}
	
	/**
	 * The controller is first navigated to within its own navigation controller. The returned
	 * controller is a root: the current tab's root when the target lives in the visible popup
	 * (which is closed first), otherwise the root of the controller's own stack. That root is
	 * popped to before it is returned.
	 */
	@Override
	public ModuleController navigateTo(ModuleController controller, boolean animated) {
		controller.navigationController.navigateTo(controller, animated);

		boolean requestedSwitchInModal = false;
		// The switch counts as inside the popup only when the popup's single child is this
		// controller's navigation controller.
		if (popupVisible && popupContainer.getChildCount() > 0 && popupContainer.getChildAt(0) == controller.navigationController) {
			requestedSwitchInModal = true;
		}
		
		ModuleController nextController = null;
		if (requestedSwitchInModal) {
			// Closes the popup, or pops it if its stack is deeper, before the current tab's root
			// is taken.
			handleBack(animated);
			NavigationController currentTab = pagerAdapter.getNavigationController(viewPager.getCurrentItem());
			nextController = currentTab.getRootViewController();
		}
		else {
			nextController = controller.navigationController.getRootViewController();
		}
		
		if (nextController != null) {
			// Leaves the chosen root controller at the top of its stack.
			nextController.navigationController.popToRoot(animated);
			controller = nextController;
		}
		
		return controller;
	}
	
	/** Implementation of OnPageChangeListener */
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/** Implementation of OnPageChangeListener */	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	public void setTimestamp(long ts) {
		this.timestamp = ts;
	}

	public void setUpdateDelay(long delay) {
		this.updateDelay = delay;
	}

	/**
	 * The placeholder view marks where the sprite starts; action is handed to the sprite.
	 */
	public void animateAddToCart(View placeHolder, final Runnable action) {
		addToCartSprite.play(placeHolder, action);
	}
	
	@Override
	public void presentController(ModuleController controller, NavigationController navigation, boolean animated) {
		drawerLayout.closeDrawers();
		
		// the module controller's own navigation controller takes precedence over the given one
		NavigationController navigationController = null;
		boolean foundNavFromController = false;

		// A controller that already belongs to a navigation controller is shown in place. It is
		// only pushed when it arrives through navigation.
		if(controller.navigationController != null) {
			navigationController = controller.navigationController;
			foundNavFromController = true;
		}
		else if(navigation != null) {
			navigationController = navigation;
		}
		
		if (navigationController != null) {
			if (!foundNavFromController) {
				// The controller is pushed on top of the given navigation controller's current
				// top.
				navigationController.pushController(controller, navigationController.getTopViewController(), animated);
			}
			
			// check if this is a tab controller
			int position = pagerAdapter.getItemPosition(navigationController);
			if (position >= 0) {
				switchToTab(navigationController, animated);
				hidePopup(true);
			}
			else {
				showNavigationController(navigationController);
			}
		}
		else {
			// no navigation controller available: create one with the module controller
			// as its root controller
			navigationController = createNavigationController(controller);
			// The new controller's popup state is marked active before it is shown in the popup.
			controller.popupState.setActive(true);
			showNavigationController(navigationController);
		}
	}

	/** Implementation of CategoryListDelegate */
	@Override
	public void onCategoryListError(CategoryList categories, Throwable error)
    {
		// Report the error
		ErrorLogger.report( error, null );
    }

	/** Implementation of CategoryListDelegate */
	@Override
    public void onCategoriesReceived( CategoryList categories, ArrayList<?> receivedItems )
    {
		// Received categories are collected and only become menu rows in onCategoryListLoaded.
		for (Object categoryItem : receivedItems) {
			categoryItems.add(categoryItem);
		}
    }

	/** Implementation of CategoryListDelegate */
	@Override
    public void onCategoryListLoaded( CategoryList categories, boolean complete )
    {
		// Rows go in from categoriesInsertIndex on. With index 4, a complete load with an
		// all-items module and 2 categories puts the all-items row at 4 and the categories at 5
		// and 6.
		int insertIndex = categoriesInsertIndex;
		
		// The all-items row needs a nonzero module and a complete load; it has no icon or
		// affinity.
		if (allItemsModule != 0 && complete) {
			final SideMenuItem item = new SideMenuItem(allItemsModule, allItemsTitle, null, null);
			sideMenuAdapter.getItems().add(insertIndex, item);
			insertIndex++;
		}
		
		for (final Object categoryItem : categoryItems) {
			// Entries that are not Category objects are skipped without taking an index.
			if (categoryItem instanceof Category) {
				String categoryName = ValueParser.toStr( ((Category)categoryItem).properties.get( "Title" ) );
				
				// Each category row opens specialItemsModule with affinity "Store"; its action
				// carries the category id read from the "Id" property.
				final SideMenuItem item = new SideMenuItem(specialItemsModule, categoryName, null, "Store");
				sideMenuAdapter.getItems().add(insertIndex, item);
				
				final String categoryId = ValueParser.toStr( ((Category)categoryItem).properties.get( "Id" ) );
				item.setAction(new CategoryItemAction(this, categoryId, item, (Category)categoryItem));
				insertIndex++;
			}
		}
		
		// Needed because rows were added straight to the adapter's backing list.
		sideMenuAdapter.notifyDataSetChanged();
    }

	
	@Override
    public void onNetworkStateChanged( NetworkConnectionReceiver.NetworkState networkStatus )
    {
		super.onNetworkStateChanged( networkStatus );
		
		if ( networkStatus != NetworkConnectionReceiver.NetworkState.None ) {
			// reload categories
			if (categoryItems != null && categoryItems.size() == 0) {
				loadCategories();
			}
			
			// notify modules that network is available
			ModuleManager.getInstance().postEvent("NetworkAvailable", null, this);
		}
	}

	/** Implementation of OnPageChangeListener */
	@Override
	public void onPageSelected(int position) {
		// Selecting the tab that is already current resets it to its root instead of switching.
		if (currentController.get() == pagerAdapter.getNavigationController(position)) {
			resetNavigation();
		}
		else {
			resetToolbarPosition();
			// The previous tab is deactivated before currentController moves to the new tab.
			NavigationController previousController = currentController.get();
			if (previousController != null) {
				previousController.deactivate();
			}
	
			NavigationController currentTab = pagerAdapter.getNavigationController(position);
			currentController = new WeakReference<NavigationController>(currentTab);
			
			ModuleController.notifyNavigationChange(viewPager);
			
			if (currentTab != null) {
				// The new tab is linked to the top controller of the tab it replaces.
				currentTab.linkController(previousController.getTopViewController());
			}
			
			drawerLayout.closeDrawers();
			
			// Back to the hamburger when the new tab is at its root; otherwise the indicator is
			// left as it was.
			if (currentController.get() != null && currentController.get().getRootViewController() == currentController.get().getTopViewController()) {
				animateDrawerIndicator(false);
			}
		}
	}
	
	/**
	 * Animates the drawer indicator to the appearance specified by the given open flag, starting
	 * from the opposite appearance.
	 * 
	 * @param open	If true the drawer indicator will transit to the appearance with a back arrow.
	 * Otherwise, if false, it will transit to the hamburger icon.
	 */
	public void animateDrawerIndicator(boolean open) {
		// Nothing happens when the indicator is already in the requested state. For open=true the
		// offset goes from 0 (hamburger) to 1 (arrow), and the reverse for false.
		if (open != drawerOpen) {
			float progress = open ? 0.0f : 1.0f;
			float target = 1.0f - progress;

			// The start offset is applied at once so the animation begins from the opposite look.
			drawerToggle.onDrawerSlide(sideMenuContainer, progress);
			
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(progress, target);
			valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						float offset = (Float)animation.getAnimatedValue();
						drawerToggle.onDrawerSlide(sideMenuContainer, offset);
					}
				}
			});
			valueAnimator.setInterpolator(new DecelerateInterpolator());
			valueAnimator.setDuration(300);
			valueAnimator.start();
			// The state is recorded when the animation starts, not when it ends.
			drawerOpen = open;
		}
	}

	/** 
	 * Switches the view pager to the tab holding the specified navigation controller.
	 * 
	 * @param tab		Navigation controller of the tab to select.
	 * @param animated	Whether the page change is animated.
 	 */
	@Override
	public void switchToTab(Object tab, boolean animated) {
		// The tab is found by identity through getItemPosition; anything else logs an error and
		// returns.
		int position = pagerAdapter.getItemPosition(tab);
		if (position < 0) {
			Log.e("mobistore", "Tries to switch to existing tab but did not find it using getItemPosition");
			return;
		}
		
		// setCurrentItem is skipped when the tab is already shown, so onPageSelected does not
		// reset that tab.
		if (viewPager.getCurrentItem() != position) {
			viewPager.setCurrentItem(position, animated);
		}
	}

	public void animateTitle(String newTitle) {
		// Equal or null titles are ignored. A running fade is cancelled and full opacity restored
		// before the new 150 ms fade-out starts.
		if (newTitle != null && !newTitle.equals(toolbarTitle.getText().toString())) {
			toolbarTitle.animate().cancel();
			toolbarTitle.setAlpha(1);
			
			showVisualizerButton.animate().alpha(0).setDuration(150);
			toolbarTitle.animate().setDuration(150).alpha(0)
					.setListener(new TitleFadeListener(this, newTitle));
		}
	}

	/** Implementation of Module */
	@Override
	public void onEvent(String event, Object data, Module sender) {
		// Lets a module stop or restore swipe handling by the pager.
		if (event.equals("StopPagerTouch")) {
			viewPager.requestDisallowInterceptTouchEvent(true);
		}
		else if (event.equals("AllowPagerTouch")) {
			viewPager.requestDisallowInterceptTouchEvent(false);
		}
	}
	
	public void setTabsHidden(boolean hidden) {
		// Hiding slides both the strip and the pager up by the strip's measured height; the
		// listeners act when these animations end.
		if (hidden && !tabsHidden) {
			tabsHidden = true;
			tabStrip.animate().translationY(-1 * tabStrip.getMeasuredHeight()).setDuration(300)
			.setListener(new TabStripHideListener(this));

			viewPager.animate().translationY(-1 * tabStrip.getMeasuredHeight()).setDuration(300)
			.setListener(new PagerHideListener(this));
		}
		else if (!hidden && tabsHidden) {
			// Showing first places the strip and pager one strip height up, then slides them back
			// to 0.
			tabsHidden = false;
			tabStrip.setVisibility(View.VISIBLE);
			tabStrip.setTranslationY(-1 * tabStrip.getMeasuredHeight());
			tabStrip.animate().translationY(0).setDuration(300).setListener(null);
			viewPager.setTranslationY(-1 * tabStrip.getMeasuredHeight());
			viewPager.animate().setDuration(300).translationY(0).setListener(null);
		}
	}
	
	/**
	 * Moves the toolbar by the given delta.
	 * @return true if the toolbar stayed between fully visible and fully hidden.
	 */
	public boolean moveToolbar(float yDelta) {
		// Moves the toolbar by changing its top margin, which is kept between 0 (shown) and minus
		// its height (hidden). With a 56-pixel toolbar: margin 0 and delta -5 gives -5 and true;
		// -50 and delta -10 clamps to -56 and false; -10 and delta +20 clamps to 0 and false.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
		boolean toolbarMoved = false;

		params.topMargin += yDelta;
		boolean withinBounds = true;
		
		if (yDelta != 0) {
			// A zero delta keeps the previous direction for animateToolbar.
			dragOffset = yDelta;
		}
		
		if (params.topMargin > 0) {
			// fully visible
			params.topMargin = 0;
			withinBounds = false;
		}

		int toolbarHeight = toolbar.getMeasuredHeight();
		if (params.topMargin < -toolbarHeight) {
			// fully hidden
			params.topMargin = -toolbarHeight;
		}
		else {
			toolbarMoved = withinBounds;
		}
		
		toolbar.setLayoutParams(params);
		return toolbarMoved;
	}
	
	/**
	 * Animates only a partly shown toolbar and returns whether it did so: a positive last drag
	 * slides it fully in, otherwise fully out. dragOffset is then cleared.
	 */
	public boolean animateToolbar() {
		boolean animated = false;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
		if (params.topMargin != 0 && params.topMargin != -toolbar.getMeasuredHeight()) {
			SlideAnimation animation = new SlideAnimation(toolbar, dragOffset > 0 ? 0 : -toolbar.getMeasuredHeight(), 0);
			animation.setDuration(300);
			toolbar.startAnimation(animation);
			dragOffset = 0;
			animated = true;
		}
		return animated;
	}
	
	/**
	 * A toolbar that is not fully shown is set one pixel short of hidden with a positive drag
	 * offset, so animateToolbar sees a partial state and slides it back in. Example: height 56
	 * gives margin -55, which is neither 0 nor -56.
	 */
	public void resetToolbarPosition() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
		if (params.topMargin != 0) {
			params.topMargin = -toolbar.getMeasuredHeight() + 1;
			toolbar.setLayoutParams(params);
			dragOffset = 1;
			animateToolbar();
		}
	}
	
	@Override
	public void onModuleDataLoaded() {
		// configureToolbar must run before loadTabs because it sets tabIconTint and textTabs,
		// which tab icons use; loadSideMenu runs after it because it reads darkScheme.
		super.onModuleDataLoaded();
		
		// set up toolbar
		configureToolbar();
		
		// load tabs
		loadTabs();
		
		// load side menu
		loadSideMenu();
		
		// update receiver
		updateReceiver = new SideMenuReceiver(this);
	}
	

	public void handleNotificationIntent(final Intent notificationIntent) {
		Log.i("SideMenuController", "Processing push notification intent: " + notificationIntent);
		
		// Processing is posted to the UI thread.
		runOnUiThread(new NotificationIntentRunnable(this, notificationIntent));
	}
	
	@Override
	public void showBackMenu() {
		// Runs only when the back menu is not already shown. A 0 to 10000 value animation over 500
		// ms drives the reveal, the drawer is locked closed and the top module receives
		// "HideEvent".
		if (!backMenuActive) {
			backMenuActive = true;

			ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
			valueAnimator.setDuration(500);
			valueAnimator.addUpdateListener(new ShowAnimationListener(this));
			valueAnimator.start();
			
			// lock the hamburger menu
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(ColorUtils.scaleColor(getResources().getColor(R.color.visualizer_primary_bg_color), 0.75f));
			}

			if (getActiveController() instanceof NavigationController) {
				NavigationController controller = (NavigationController)getActiveController();
				if (controller.getTopViewController() instanceof Module) {
					Module m = (Module)controller.getTopViewController();
					ModuleManager.getInstance().sendEvent("HideEvent", null, this, m);
				}
			}
		}
	}

	@Override
	public void hideBackMenu() {
		// The reverse of showBackMenu: animates 10000 to 0, unlocks the drawer, restores the
		// status bar color and sends "DisplayEvent" to the top module.
		if (backMenuActive) {
			backMenuActive = false;

			ValueAnimator valueAnimator = ValueAnimator.ofInt(10000, 0);
			valueAnimator.setDuration(500);
			valueAnimator.addUpdateListener(new HideAnimationListener(this));
			valueAnimator.start();

			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(ColorUtils.scaleColor(titleBarColor, 0.75f));
			}

			if (getActiveController() instanceof NavigationController) {
				NavigationController controller = (NavigationController)getActiveController();
				if (controller.getTopViewController() instanceof Module) {
					Module m = (Module)controller.getTopViewController();
					ModuleManager.getInstance().sendEvent("DisplayEvent", null, this, m);
				}
			}
		}
	}

	/**
	 * Returns the popup's navigation controller while the popup is visible, otherwise the current
	 * tab's, and null before the tabs are loaded.
	 */
	@Override
	public Object getActiveController() {
		View controller = null;
		if (popupVisible) {
			controller = popupContainer.getChildAt(0);
		}
		else if (pagerAdapter != null) {
			int currentTab = viewPager.getCurrentItem();
			controller = pagerAdapter.getNavigationController(currentTab);
		}
		return controller;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean isOptionsMenuEnabled() {
		// Parsed as (mall enabled and back menu active) ? false : default, so the options menu is
		// off only while the mall back menu is showing.
		return AppConfig.getInstance().isMallEnabled() && backMenuActive ? false : super.isOptionsMenuEnabled();
	}
	
	/**
	 * Without app data this returns false, meaning a dark title bar; with app data, any scheme
	 * other than "Dark", including a missing one, means light.
	 */
	public boolean isLightTitlebar() {
		boolean lightTitlebar = false;
		
		HashMap<String, Object> appData = ModuleManager.getInstance().getAppData(this);
		if (appData != null) {
			String colorScheme = (String)appData.get("TitlebarColorScheme");
			lightTitlebar = colorScheme == null || !colorScheme.equals("Dark");
		}
		
		return lightTitlebar;
	}

	public Toolbar getToolbar() {
		return toolbar;
	}
	
	public boolean isBackMenuActive() {
		return backMenuActive;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		if (shouldDeferBackPress()) {
			super.onBackPressed();
		}
		else {
			// An open drawer takes the back press before any navigation does.
			if (drawerLayout.isDrawerOpen(sideMenuContainer)) {
				drawerLayout.closeDrawers();
			}
			else {
				// Android handles back only when neither a stack pop nor closing the popup took
				// it.
				if (!handleBack(true)) {
					super.onBackPressed();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sidemenutabbarcontroller);

		// find references
		drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
		tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabStrip);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		sideMenuHeader = (LinearLayout)findViewById(R.id.sideMenuHeaderContainer);
		sideMenuList = (ListView)findViewById(R.id.sideMenuList);
		sideMenuContainer = (RelativeLayout)findViewById(R.id.sideMenuContainer);
		aboutButton = (ImageView)findViewById(R.id.btnAbout);

		// The page margin set here is replaced with 0 in loadTabs.
		viewPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
		viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin_width));
		viewPager.setOffscreenPageLimit( 5 );
		
		drawerLayout.setDrawerListener(new SideMenuDrawerListener(this));

		aboutButton.setOnClickListener(new AboutClickListener(this));
		
		contentContainer = (TouchBlockingRelativeLayout)findViewById(R.id.contentContainer);
		backMenu = (BackMenuView)findViewById(R.id.backMenu);
		if (AppConfig.getInstance().isMallEnabled()) {
			// The mall flavour's back menu, the mall search, takes the plain one's place and fills
			// the screen below the toolbar.
			ViewGroup parent = (ViewGroup)backMenu.getParent();
			MallOptionsMenu mallMenu = new MallOptionsMenu(this, null);
			mallMenu.setId(R.id.backMenu);
			parent.addView(mallMenu, parent.indexOfChild(backMenu), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			parent.removeView(backMenu);
			backMenu = mallMenu;
		}
		showVisualizerButton = (ImageView)findViewById(R.id.btnShowVisualizer);
		
		// The back menu gets this activity as options handler and the content container to work
		// with.
		if (backMenu != null) {
			backMenu.setOptionsHandler(this);
			backMenu.setContent(contentContainer);
		}
		
		placeholderDrawable = new PlaceholderDrawable();
		showVisualizerButton.setBackgroundDrawable(placeholderDrawable);
		
		// find notification components
		notificationContainer = (RelativeLayout)findViewById(R.id.notificationContainer);
		closeNotificationButton = (ImageView)findViewById(R.id.btnCloseNotification);
		notificationMessage = (TextView)findViewById(R.id.lblNotificationMessage);
		notificationArrow = (ImageView)findViewById(R.id.imgNotificationArrow);
		toolBarClickArea = (LinearLayout)findViewById(R.id.btnToolBarClickArea);
		
		showVisualizerButton.setVisibility(AppConfig.getInstance().isVisualizerEnabled() ? View.VISIBLE : View.GONE);
		notificationArrow.setImageDrawable(new PlaceholderDrawable());
		
		closeNotificationButton.setOnClickListener(new CloseNotificationClickListener(this));
		
		OnClickListener toolBarClickListener = new ToolbarClickListener(this);
		OnClickListener notificationClickListener = new NotificationClickListener(this);
		
		notificationMessage.setOnClickListener(notificationClickListener);
		notificationArrow.setOnClickListener(notificationClickListener);

		// setup toolbar text view
		toolbarTitle = (TextView)findViewById(R.id.toolbarTitle);

		// The toolbar click area only reacts when the visualizer is enabled.
		toolBarClickArea.setOnClickListener(AppConfig.getInstance().isVisualizerEnabled() ? toolBarClickListener : null);
		
		popupContainer = (FrameLayout)findViewById(R.id.popupContainer);
		
		addToCartSprite = (AddToCartSprite)findViewById(R.id.addToCartSprite);
		
		// listen to page changes from the tab strip
		tabStrip.setOnPageChangeListener(this);
		tabStrip.setShouldExpand(true);
		
		// No drawer description strings are given (0 and 0).
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);

		sideMenuList.setOnItemClickListener(new SideMenuItemClickListener(this));
		
		// setup toolbar
		toolbar = (Toolbar)findViewById(R.id.appToolBar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("");
		
		// use defaut drawer indicator
		animateDrawerIndicator(false);
		
		// register this controller to module manager for send/receive event notifications
		ModuleManager.getInstance().register(this);

		// register gestures on the drawer layout
		GestureHelper.getInstance().register(findViewById(R.id.drawerLayout));
		
		AppDelegate.getInstance().registerRootModule(this);
		
		// handle a push notification that opened the app
		Intent intent = getIntent();
		// The launch intent is processed like a push notification intent.
		handleNotificationIntent(intent);
		
		AppDelegate.getInstance().initialize(null, null);
		
		// The static flag limits this refresh to the first time it is reached while the flag stays
		// false.
		if (AppConfig.getInstance().isMallEnabled() && !AppDelegate.mallMenuRefreshed) {

			((MallOptionsMenu)backMenu).refresh(0L);
			AppDelegate.mallMenuRefreshed = true;
		}
		
		PersistentStorageFactory.getInstance().put(Long.valueOf(System.currentTimeMillis()), "last-opened-timestamp", Long.class, StorageScope.Shared);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// allow active controller to manipulate options menu
		NavigationController controller = (NavigationController)getActiveController();
		if (controller != null) {
			controller.populateOptionsMenu(menu);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		if (viewPager != null) {
			// Detaching the adapter makes the pager destroy its pages through destroyItem.
			viewPager.setAdapter(null);
			pagerAdapter = null;
		}
		if (backMenu != null) {
			backMenu.release();
		}
		
		PersistentStorageFactory.getInstance().put(Long.valueOf(System.currentTimeMillis()), "last-opened-timestamp", Long.class, StorageScope.Shared);
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// While the back menu is showing, the menu key does not open the side menu.
		if (backMenuActive) {
			return super.onKeyUp(keyCode, event);
		}
		
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout.isDrawerOpen(sideMenuContainer)) {
				drawerLayout.closeDrawers();
			}
			else if (sideMenuAdapter != null && sideMenuAdapter.getCount() > 0) {
				drawerLayout.openDrawer(sideMenuContainer);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        
        // Home acts as back first; only when nothing was popped does it toggle the drawer.
        if (menuItem.getItemId() == android.R.id.home) {
			if (!handleBack(true)) {
				if (drawerLayout.isDrawerOpen(sideMenuContainer)) {
					drawerLayout.closeDrawers();
				}
				else if (sideMenuAdapter != null && sideMenuAdapter.getCount() > 0) {
					drawerLayout.openDrawer(sideMenuContainer);
				}
			}
			
			ModuleController.notifyNavigationChange(viewPager);
		}
        
        return super.onOptionsItemSelected( menuItem );
    }
	
	@Override
	protected void onPause() {
		PersistentStorageFactory.getInstance().put(Long.valueOf(System.currentTimeMillis()), "last-opened-timestamp", Long.class, StorageScope.Shared);
		
		// The current tab is deactivated when the activity pauses.
		NavigationController controller = currentController.get();
		if (controller != null) {
			controller.deactivate();
		}

		if (updateReceiver != null) {
			// Matches the registration in onResume.
			unregisterReceiver(updateReceiver);
		}
		
		super.onPause();
	}

	@Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
	    super.onPostCreate( savedInstanceState );
		// Brings the drawer toggle's indicator into line with the drawer state.
		drawerToggle.syncState();
    }

	@Override
	protected void onResume() {
		// Runs before the base onResume, so the gap check reads the timestamp stored by the last
		// onPause.
		recordOpenTimestamp();
		
		super.onResume();
		
		// A visible popup resumes its top controller; otherwise the current tab's link is cleared.
		if (popupVisible && popupContainer.getChildCount() > 0) {
			NavigationController controller = (NavigationController)popupContainer.getChildAt(0);
			if (controller.getTopViewController() != null) {
				controller.getTopViewController().resume();
			}
		}
		else {
			NavigationController controller = currentController.get();
			if (controller != null) {
				controller.linkController(null);
			}
		}
		
		// Title bar colors are applied again on every resume.
		applyTitleBarColors();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("required_update_detected");
		filter.addAction("com.selbelix.confUpdateComplete");
		// Receives the required-update and configuration-update-complete broadcasts until the next
		// onPause.
		registerReceiver(updateReceiver, filter);
	}

}
