/*
 * Shows the wallpapers passed in the "allImages" extra in a swipeable pager, with floating buttons
 * to set, save or zoom the current one and toolbar actions to share it or toggle it as a favorite.
 * The current page lives in the static WallpaperGridFragment.selectedPosition: the page listener
 * writes it and every action reads it. ImageLoadTask, started through loadImage, downloads an
 * image into the app's files directory, shows it with Picasso and marks it loaded; share and
 * favorite do nothing until then. Leaving returns OK only if the favorites changed. Setting a
 * wallpaper raises both activities' shouldRefresh flags and closes this screen.
 */
package com.ralvania.cutewallpapers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.adapters.FullScreenPagerAdapter;
import com.ralvania.cutewallpapers.utils.AdManager;
import com.ralvania.cutewallpapers.utils.AppPreferences;
import com.ralvania.cutewallpapers.utils.ImageDownloader;
import com.ralvania.cutewallpapers.utils.WallpaperFileHelper;
import com.ralvania.cutewallpapers.utils.WallpaperItem;
import com.shuhart.bubblepagerindicator.BubblePageIndicator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FullScreenViewActivity extends AppCompatActivity {
	private static final String TAG = FullScreenViewActivity.class.getSimpleName();
	private AppPreferences favorites;
	private ArrayList<WallpaperItem> images;
	private ProgressBar progressBar;
	private TextView errorView;
	private WallpaperFileHelper imageSaver;
	private ImageLoadTask loadTask;
	private BubblePageIndicator pageIndicator;
	private Menu menu;
	private Set<String> favoritesBefore;

	/**
	 * When true, the next onCreate skips the interstitial and clears the flag; onActivityResult
	 * sets it after a wallpaper has been applied.
	 */
	public static boolean shouldRefresh = false;
	public static Handler handler;
	public static Runnable refreshTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_image);

		progressBar = findViewById(R.id.pbLoader);
		progressBar.setIndeterminate(true);
		progressBar.setMax(100);

		errorView = findViewById(R.id.textViewNoInternet);
		errorView.setVisibility(View.GONE);

		favorites = new AppPreferences(this);
		imageSaver = new WallpaperFileHelper(getApplicationContext());

		// Unchecked cast: the extra must hold an ArrayList of WallpaperItem. A missing extra gives
		// null, which leads to the toast and finish below.
		images = (ArrayList<WallpaperItem>) getIntent().getSerializableExtra("allImages");

		if (images != null) {
			final ViewPager pager = findViewById(R.id.pager);
			pager.setAdapter(new FullScreenPagerAdapter(this, images));
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// Keeps the shared selection equal to the visible page, since set, save, zoom,
					// share and favorite all index images with it.
					WallpaperGridFragment.selectedPosition = position;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}

			});

			pageIndicator = findViewById(R.id.indicator);
			pageIndicator.setViewPager(pager);

			// The jump to the stored selection is deferred by 10 ms so it runs after this setup
			// pass instead of during it.
			pager.postDelayed(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(WallpaperGridFragment.selectedPosition);
				}
			}, 10);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_image_error), Toast.LENGTH_SHORT).show();
			// finish() only schedules the close; the rest of onCreate still runs.
			finish();
		}

		// The icon and label arrays are parallel, and index i also picks the switch case below (0
		// set, 1 save, 2 zoom), so adding a button means extending all three together.
		final int[] fab_icons = { R.drawable.set, R.drawable.save, R.drawable.zoom };
		final String[] fab_labels = { getResources().getString(R.string.action_set_as_wallpaper), getResources().getString(R.string.action_save), getResources().getString(R.string.action_zoom) };

		final FloatingActionMenu floatingMenu = findViewById(R.id.floating_menu);
		floatingMenu.setClosedOnTouchOutside(true);

		for (int i = 0; i < fab_icons.length; i++) {
			final FloatingActionButton floatingButton = new FloatingActionButton(FullScreenViewActivity.this);
			floatingButton.setButtonSize(FloatingActionButton.SIZE_MINI);
			floatingButton.setLabelText(fab_labels[i]);
			floatingButton.setImageResource(fab_icons[i]);
			floatingButton.setColorNormalResId(R.color.action_bar);
			floatingButton.setColorPressedResId(R.color.colorAccent);
			floatingButton.setColorRippleResId(R.color.white);
			floatingMenu.addMenuButton(floatingButton);

			switch (i) {
				case 0: {
					floatingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openSetWallpaper();

							floatingMenu.close(false);
						}
					});
					break;
				}
				case 1: {
					floatingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Request code 2 routes a later grant back to saveImage in
							// onRequestPermissionsResult; a denial shows a toast instead.
							if (!hasStoragePermission())
								ActivityCompat.requestPermissions(FullScreenViewActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
							else
								saveImage();
							floatingMenu.close(true);
						}
					});
					break;
				}
				case 2: {
					floatingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openZoom();
							floatingMenu.close(false);
						}
					});
					break;
				}
			}
		}

		// The interstitial is skipped exactly once after a wallpaper was set, then the flag
		// resets.
		if (!shouldRefresh)
			AdManager.showInterstitial(this);
		else
			shouldRefresh = false;

		// This class passes false to every AdManager banner call (load, stop, resume, pause),
		// while MainActivity passes true.
		AdManager.loadBanner(this, false);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		TextView titleView = toolbar.findViewById(R.id.toolbar_title);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
		titleView.setTypeface(myTypeface);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.action_bar)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fullscreen_menu, menu);
		this.menu = menu;
		// Records the favorites when the menu is built, so finishWithResult can tell whether any of
		// them changed.
		favoritesBefore = new HashSet<String>(favorites.getFavorites());
		updateFavoriteIcon();
		return true;
	}

	/**
	 * The icon goes on item 0 of the inflated menu, so the favorite action has to stay first in
	 * fullscreen_menu. The menu must already be built before this runs.
	 */
	private void updateFavoriteIcon() {
		if (favorites.isFavorite(images.get(WallpaperGridFragment.selectedPosition).getFileName())) {
			menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_on));
		} else {
			menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_off));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every path returns true, so each item counts as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				finishWithResult();
				break;
			case R.id.action_share:
				// isLoaded becomes true only after Picasso reports success for this page, so
				// sharing a missing or half-downloaded file is skipped.
				if (!images.get(WallpaperGridFragment.selectedPosition).isLoaded()) {
					return true;
				}
				// getFileStreamPath resolves the name inside getFilesDir(), the same place
				// ImageLoadTask writes the download.
				File sourceImage = getBaseContext().getFileStreamPath(images.get(WallpaperGridFragment.selectedPosition).getFileName());
				imageSaver.shareImage(this, sourceImage);
				break;
			case R.id.action_favorite:
				// Here Also we change the icon of the menu item
				if (!images.get(WallpaperGridFragment.selectedPosition).isLoaded()) {
					return true;
				}

				if (favorites.isFavorite(images.get(WallpaperGridFragment.selectedPosition).getFileName())) {
					favorites.removeFavorite(images.get(WallpaperGridFragment.selectedPosition).getFileName());
					Toast.makeText(this, getString(R.string.favorites_remove), Toast.LENGTH_LONG).show();
				} else {
					favorites.addFavorite(images.get(WallpaperGridFragment.selectedPosition).getFileName());
					Toast.makeText(this, getString(R.string.favorites_add), Toast.LENGTH_LONG).show();
				}

				updateFavoriteIcon();
				break;
		}

		return true;
	}

	/**
	 * Returns RESULT_OK only when the favorites differ from favoritesBefore, whichever page they
	 * were changed on. The caller reloads favorites only on OK.
	 */
	private void finishWithResult() {
		Intent returnIntent = new Intent();
		// Set equality compares contents, so adding and then removing the same favorite still
		// gives RESULT_CANCELED.
		if (!favorites.getFavorites().equals(favoritesBefore))
			setResult(Activity.RESULT_OK, returnIntent);
		else
			setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}

	/**
	 * Each call replaces loadTask and shows the spinner. The spinner is hidden only when a load
	 * reaches the success branch of showResult.
	 */
	public void loadImage(ImageView iv, int position) {
		progressBar.setVisibility(View.VISIBLE);
		loadTask = new ImageLoadTask(iv, position);
		loadTask.execute();
	}

	private boolean hasStoragePermission() {
		// Below API 23, permissions are granted at install time, so no runtime check is needed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 continues into openSetWallpaper and 2 into saveImage. Any other code is
		// ignored, and an empty result array counts as a denial.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					openSetWallpaper();
				else
					Toast.makeText(this, getString(R.string.external_storage_permission), Toast.LENGTH_SHORT).show();
				return;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					saveImage();
				else
					Toast.makeText(this, getString(R.string.external_storage_permission), Toast.LENGTH_SHORT).show();
				return;
		}
	}

	private void openSetWallpaper() {
		Intent i = new Intent(FullScreenViewActivity.this, SetWallpaperActivity.class);
		i.putExtra("selectedImage", images.get(WallpaperGridFragment.selectedPosition));
		// Request code 0 lets onActivityResult recognise the return from SetWallpaperActivity.
		startActivityForResult(i, 0);
	}

	private void saveImage() {
		boolean success = true;

		try {
			// exportToGallery may return null, return a file that does not exist, or throw; all
			// three end in the single failure toast below.
			File file = imageSaver.exportToGallery(images.get(WallpaperGridFragment.selectedPosition).getFileName());

			if (file == null || !file.exists())
				success = false;
			else
				Toast.makeText(this, getString(R.string.toast_saved).replace("#", "\"" + file.getAbsolutePath() + "\""), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			success = false;
		}

		if (!success) {
			Toast.makeText(this, getString(R.string.toast_saved_failed), Toast.LENGTH_LONG).show();
		}
	}

	private void openZoom() {
		Intent i = new Intent(FullScreenViewActivity.this, ZoomActivity.class);
		i.putExtra("selectedImage", images.get(WallpaperGridFragment.selectedPosition));
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MainActivity.shouldRefresh makes the main screen show an interstitial on resume, and
		// this class's flag suppresses the one in its own next onCreate. finishWithResult then
		// closes this screen.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// If the user has set any WP
			MainActivity.shouldRefresh = true;
			shouldRefresh = true;
			finishWithResult();
		}
	}

	@Override
	protected void onPause() {
		AdManager.stopBannerRefresh(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		AdManager.resumeBanner(false);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdManager.pauseBanner(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-syncs the indicator with the shared selection each time the screen becomes visible
		// again, for example after returning from zoom.
		pageIndicator.setCurrentItem(WallpaperGridFragment.selectedPosition);
	}

	@Override
	public void onBackPressed() {
		// If AdManager consumes the press, the screen stays; otherwise it closes with the same
		// result logic as the Up button.
		if (AdManager.consumeBackPress()) {
			return;
		}
		finishWithResult();
	}

	/**
	 * Inner, non-static task: it reads the activity's images, views and loadTask directly, which
	 * is what the lint suppression covers.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ImageLoadTask extends AsyncTask<Void, Void, Void> {
		private ImageView imageView;
		private int position;
		/**
		 * Written on the worker thread and read in showResult on the UI thread after the task
		 * completes.
		 */
		private Exception loadError;

		ImageLoadTask(ImageView imageView, int position) {
			this.imageView = imageView;
			this.position = position;
		}

		/**
		 * Runs on the background thread through doInBackground. A cancelled task, or an image
		 * already on disk, returns at once with no error.
		 */
		protected Void loadInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}

			try {
				// We first check if already is cached
				if (isCached(images.get(position).getFileName()))
					return null;

				// Saving the image using a temporary directory
				File destImageFile = new File(getFilesDir() + File.separator + images.get(position).getFileName());
				// The temporary directory is handed to ImageDownloader along with the destination
				// file; failing to create it is reported through loadError.
				File tmpDir = new File(getFilesDir() + "/tmp/");
				if (!tmpDir.exists())
					if (!tmpDir.mkdir())
						throw new Exception("Can't create tmp dir");

				// The last argument is evaluated once, when the call is made.
				ImageDownloader.download(images.get(position).getUrl(), destImageFile, tmpDir, !isCancelled());

				// The "retry" message marks a download that left no usable file. showResult
				// restarts such loads at once, without the 5000 ms wait used for other errors.
				if (!isCached(images.get(position).getFileName()))
					throw new Exception("retry");
			} catch (Exception e) {
				loadError = e;
			}

			return null;
		}

		/**
		 * Runs on the UI thread. Errors either restart the task or show the error view; success
		 * hands the cached file to Picasso.
		 */
		protected void showResult(Void result) {
			if (loadError != null) {
				String msg = loadError.getMessage();
				if (msg != null) {
					Log.d(TAG, msg);
					if (msg.equals("retry")) {
						loadTask = new ImageLoadTask(imageView, position);
						loadTask.execute();
						return;
					}
				}

				showErrorAndRetry();
			} else {
				// Without a target view, nothing is displayed and the spinner stays visible.
				if (imageView == null) {
					return;
				}

				// Now displays the image
				Picasso.get().load(getBaseContext().getFileStreamPath(images.get(position).getFileName())).centerCrop().fit().into(imageView, new Callback() {
					@Override
					public void onSuccess() {
						if (images != null) {
							images.get(ImageLoadTask.this.position).setLoaded(true);
						}
					}

					@Override
					public void onError(Exception e) {
						if (images != null) {
							images.get(ImageLoadTask.this.position).setLoaded(false);
						}
					}
				});

				// Runs right after Picasso starts loading, not after it finishes, because into()
				// is asynchronous.
				progressBar.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				// Refreshes the icon so it matches the item at the shared selection.
				updateFavoriteIcon();
			}
		}

		private void showErrorAndRetry() {
			errorView.setVisibility(View.VISIBLE);
			// The error view stays visible until a later attempt succeeds. Attempts repeat every
			// 5000 ms until the user leaves the screen.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Stops the retry chain once the activity is finishing, so no new task is
					// started after the user leaves.
					if (isFinishing())
						return;
					loadTask = new ImageLoadTask(imageView, position);
					loadTask.execute();
				}
			}, 5000);
		}

		private boolean isCached(String fileName) {
			File destImageFile = new File(getFilesDir() + File.separator + fileName);
			// A zero-length file counts as not cached, so an empty leftover file triggers a fresh
			// download.
			return destImageFile.exists() && destImageFile.length() != 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			showResult(aVoid);
		}
	}
}
