/*
 * Inflates the navigation drawer layout and, once the host calls setUp with its DrawerLayout and
 * Toolbar, attaches an ActionBarDrawerToggle that keeps the toolbar's drawer icon in step with the
 * drawer. Opening or closing the drawer asks the host activity to rebuild its options menu, and
 * dragging the drawer fades the toolbar. setUp reads getActivity(), so it belongs after the
 * fragment is attached.
 */
package com.ralvania.cutewallpapers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvania.aquariumwallpapers.R;

public class FragmentDrawer extends Fragment {
	 private ActionBarDrawerToggle drawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
	}

	public void setUp(DrawerLayout drawerLayout, Toolbar toolbar) {
		// getActivity() returns null when the fragment is detached, which is why both callbacks
		// check it before use.
		final Activity hostActivity = getActivity();
		drawerToggle = new ActionBarDrawerToggle(hostActivity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (hostActivity != null) {
					hostActivity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (hostActivity != null) {
					hostActivity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// slideOffset runs from 0 (closed) to 1 (open), so alpha falls from 1 to 0.5; half
				// open (0.5) gives 0.75.
				toolbar.setAlpha(1 - (slideOffset / 2f));
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);

		// Posting defers syncState until the queued layout work has run, so the icon reflects the
		// drawer's state after layout.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
	}
}
