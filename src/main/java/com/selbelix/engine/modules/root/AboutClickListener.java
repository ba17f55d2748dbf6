/*
 * Shows a dialog titled with the app name and a message built from the installed package's
 * versionName.
 */
package com.selbelix.engine.modules.root;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import com.wix.touch.visualizer.R;

/**
 * The about button shows the app's name and version.
 */
class AboutClickListener implements View.OnClickListener
{
	final SideMenuTabBarController owner ;
	AboutClickListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onClick(View v)
	{
		String version = "";
		// If the package lookup throws, the version stays empty and the dialog still opens.
		try {
			version = owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		new AlertDialog.Builder(owner).setTitle(R.string.app_name)
				.setMessage(owner.getString(R.string.about_version, version))
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
