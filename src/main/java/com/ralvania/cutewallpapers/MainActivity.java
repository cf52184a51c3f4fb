/*
 * Hosts the wallpaper grid fragment under a toolbar and a navigation drawer. The drawer's five
 * rows switch the grid between all and favorite wallpapers, open the developer's store page, open
 * the app's rating page, or show a credits dialog. FragmentDrawer.setUp wires the drawer toggle,
 * and onCreate places the grid in container_body. A result of OK with request code 0 reloads
 * favorites and rebuilds the favorites view if it is showing. The static shouldRefresh flag, which
 * FullScreenViewActivity raises after a wallpaper is set, makes the next resume show an
 * interstitial.
 */
package com.ralvania.cutewallpapers;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.adapters.NavDrawerAdapter;
import com.ralvania.cutewallpapers.utils.AdManager;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    public static boolean shouldRefresh = false;
    public static Handler handler;
    public static Runnable runnable;
    private DrawerLayout drawerLayout;
    private WallpaperGridFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede setContentView, because window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs in onCreate, so it happens before the first onResume calls resumeBanner.
        AdManager.init(this);

        contentFragment = WallpaperGridFragment.newInstance();

        drawerLayout = findViewById(R.id.drawer_layout);

        final ListView listview = findViewById(R.id.listviewtest);
        // The icons and titles arrays are parallel, and their index is the position handled in
        // onItemClick, so reordering one means reordering both and the switch.
        int[] icons = {R.drawable.all, R.drawable.favorites,
                R.drawable.more_apps, R.drawable.rate, R.drawable.about};
        String[] titles = {
                getResources().getString(R.string.navbar_all),
                getResources().getString(R.string.navbar_favorites),
                getResources().getString(R.string.navbar_more),
                getResources().getString(R.string.navbar_rate),
                getResources().getString(R.string.navbar_about)};

        NavDrawerAdapter adapter = new NavDrawerAdapter(this, icons, titles);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Rows 0 to 4 follow the array order above; any other position is ignored and
                // leaves the drawer open.
                switch (position) {
                    case 0:
                        contentFragment.setFavoritesMode(false);
                        drawerLayout.closeDrawers();
                        break;
                    case 1:
                        contentFragment.setFavoritesMode(true);
                        drawerLayout.closeDrawers();
                        break;
                    case 2:
                        openDeveloperPage();
                        drawerLayout.closeDrawers();
                        break;
                    case 3:
                        rateApp();
                        drawerLayout.closeDrawers();
                        break;
                    case 4:
                        showCreditsDialog();
                        drawerLayout.closeDrawers();
                        break;
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The drawer fragment is looked up in the layout inflated by setContentView, and the
        // toolbar must already be the support action bar before setUp attaches the toggle to it.
        FragmentDrawer fragmentDrawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(
                R.id.fragment_navigation_drawer);
        fragmentDrawer.setUp(drawerLayout, toolbar);

        // Set the fragment initially
        setupContent();
    }

    public void showCreditsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.credits_dialog);
        dialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.button_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects a String array, and the message/rfc822 type narrows the
                // chooser to apps that handle mail.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.contact_email)});
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.about_choose_email)));
            }
        });

        dialog.show();
    }

    private void openDeveloperPage() {
        // Spaces in the developer id become "+" so the id fits in the query string.
        Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.developer_id).replaceAll(" ", "+"));
        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);

        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21; older devices get
        // CLEAR_WHEN_TASK_RESET instead. NO_HISTORY keeps the store page out of the back stack in
        // both cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        try {
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            // If nothing handles the flagged intent, the same address is retried as a plain VIEW
            // intent with no flags.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.developer_id).replaceAll(" ", "+"))));
        }
    }

    private void rateApp() {
        // The market scheme needs an app that handles it; when none does, the catch below opens
        // the web page for the same package.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        try {
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    private void setupContent() {
        // This uses the platform FragmentManager rather than the support one used for the drawer,
        // so the grid fragment must be a platform fragment.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.container_body, contentFragment);
        transaction.commit();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The custom title view is centred horizontally and fills the action bar's height.
            ab.setCustomView(getLayoutInflater().inflate(R.layout.abs_layout, null), new ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.WRAP_CONTENT, android.app.ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            // A transparent icon hides the default logo while keeping the home button enabled for
            // the drawer toggle.
            ab.setIcon(android.R.color.transparent);
            ab.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FullScreenViewActivity returns OK only when the favorites changed. The saved favorites
        // are reloaded, and the favorites view is rebuilt only if it is the one showing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            contentFragment.favorites.loadFavorites();
            if (contentFragment.showingFavorites) {
                contentFragment.setFavoritesMode(true);
            }
        }
    }

    @Override
    protected void onPause() {
        AdManager.stopBannerRefresh(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        AdManager.resumeBanner(true);
        super.onResume();

        // The flag is cleared after use, so each raise produces at most one interstitial.
        if (shouldRefresh) {
            AdManager.showInterstitial(this);
            shouldRefresh = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.pauseBanner(true);
    }
}
