/*
 * Installs a toolbar as an activity's support action bar and, on request, shows an up button whose
 * back arrow is tinted with the app's toolbar text colour.
 */
package com.solteno.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.R;

public class CustomActionBar {
    private Toolbar mToolbar;
    private AppCompatActivity mActivity;


    public CustomActionBar(AppCompatActivity activity, Toolbar toolbar)
    {
        mToolbar = toolbar;
        mActivity = activity;

    }

    public void build(boolean homeButtonEnable)
    {

        //Use the toolbar as the action bar.
        mActivity.setSupportActionBar(mToolbar);
        ActionBar bar = mActivity.getSupportActionBar();
        // These checks run after setSupportActionBar, so when no action bar results the method
        // returns before touching the up indicator.
        if (mToolbar == null || mActivity == null || bar == null) return;
        bar.setDisplayHomeAsUpEnabled(homeButtonEnable);
        Drawable backIcon = mActivity.getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP recolours only the arrow's opaque pixels and keeps its shape.
        backIcon.setColorFilter(mActivity.getResources().getColor(com.galdavex.crveni.R.color.toolbarTextColor), PorterDuff.Mode.SRC_ATOP);
        bar.setHomeAsUpIndicator(backIcon);

    }
}
