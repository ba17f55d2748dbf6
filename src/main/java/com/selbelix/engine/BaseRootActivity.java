package com.selbelix.engine;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selbelix.engine.general.AppDelegate;

/**
 * The AppCompat activity base of the app's root screens; the one in front is the app's current
 * activity.
 */
public class BaseRootActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDelegate.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDelegate.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (AppDelegate.getInstance().getCurrentActivity() == this) {
            AppDelegate.getInstance().setCurrentActivity(null);
        }
        super.onDestroy();
    }
}
