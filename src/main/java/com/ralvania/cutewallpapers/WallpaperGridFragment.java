/*
 * Downloads the wallpaper list from a server, shows it as a grid of fixed-width columns, and can
 * switch to a view filtered to favorites. onCreateView sets up the views, starts
 * WallpaperLoadTask, sizes the grid and binds the full list through setFavoritesMode(false). The
 * task parses the response into WallpaperItem objects appended to that same list. Back on the main
 * thread it refreshes the adapter, or on any error retries every five seconds. Clicking a loaded
 * item records its index in the static selectedPosition and opens FullScreenViewActivity with the
 * whole displayed list.
 */
package com.ralvania.cutewallpapers;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.adapters.GridPhotoAdapter;
import com.ralvania.cutewallpapers.utils.AppPreferences;
import com.ralvania.cutewallpapers.utils.WallpaperFileHelper;
import com.ralvania.cutewallpapers.utils.WallpaperItem;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class WallpaperGridFragment extends Fragment
{
    private static final String TAG = WallpaperGridFragment.class.getSimpleName();

    private GridView gridView;
    private GridPhotoAdapter adapter;
    /**
     * Static, so the last clicked index is shared by all instances and outlives this fragment.
     */
    public static int selectedPosition;
    private int columnWidth;
    private List<WallpaperItem> wallpapers;
    private List<WallpaperItem> favoriteWallpapers;
    public AppPreferences favorites;
    private ProgressBar loadingBar;
    private TextView noInternetText;
    private WallpaperFileHelper wallpaperSetter;
    public boolean showingFavorites = false;

    public static WallpaperGridFragment newInstance()
    {
        return new WallpaperGridFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A fresh empty list is made each time the view is created, so the size check below is
        // always true and every view creation starts a new download.
        wallpapers = new ArrayList<WallpaperItem>();
        favorites = new AppPreferences(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_grid, container, false);
        gridView = rootView.findViewById(R.id.grid_view);
        gridView.setVisibility(View.GONE);
        loadingBar = rootView.findViewById(R.id.pbLoader);
        loadingBar.setVisibility(View.VISIBLE);
        noInternetText = rootView.findViewById(R.id.textViewNoInternet);
        noInternetText.setVisibility(View.GONE);

        wallpaperSetter = new WallpaperFileHelper(getActivity());

        if(wallpapers.size() == 0)
            new WallpaperLoadTask().execute(); //Start loading wallpapers

        // This must run before setFavoritesMode, because the adapters are built with columnWidth.
        configureGridLayout();
        setFavoritesMode(false);

        return rootView;
    }

    public void setFavoritesMode(boolean on)
    {
        if(on) //Change to favorites mode
        {
            // Favorites are read from AppPreferences by file name. With none stored, the method
            // shows a toast and falls back to the full list by calling itself with false, which
            // ends without recursing further.
            if (wallpapers == null)
            {
                Toast.makeText(getActivity(), getString(R.string.no_wallpapers_error), Toast.LENGTH_SHORT).show();
                return;
            }
            else if(favorites.getFavorites().size() == 0) //No favorites were previously set
            {
                Toast.makeText(getActivity(), getString(R.string.no_favorites_error), Toast.LENGTH_SHORT).show();
                setFavoritesMode(false); //Switch back to main list
                return;
            }

            favoriteWallpapers = new ArrayList<WallpaperItem>();

            // Keeps the server order and only the items whose file name is stored as a favorite. A
            // stored favorite that no longer appears in the list is simply left out.
            for(WallpaperItem wallpaper : wallpapers)
            {
                if(favorites.isFavorite(wallpaper.getFileName()))
                    favoriteWallpapers.add(wallpaper);
            }

            adapter = new GridPhotoAdapter(getActivity(), favoriteWallpapers, columnWidth);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Position indexes the filtered list, and that same list is sent as
                    // "allImages", so the index and the list line up.
                    if(favoriteWallpapers.get(position).isLoaded() == false) //Ignore clicks on wallpapers that are not ready
                        return;

                    Intent i = new Intent(getActivity(), FullScreenViewActivity.class);
                    selectedPosition = position;

                    i.putExtra("allImages", (Serializable)favoriteWallpapers);
                    getActivity().startActivityForResult(i,0);
                }
            });

            showingFavorites = true;
        }
        else //Change to main wallpaper mode
        {
            // The adapter shares the wallpapers list instance, so items the load task adds later
            // show up once notifyDataSetChanged is called.
            adapter = new GridPhotoAdapter(getActivity(), wallpapers, columnWidth);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                    if(wallpapers.get(position).isLoaded() == false)
                        return;

                    // on selecting single image
                    Intent i = new Intent(getActivity(), FullScreenViewActivity.class);
                    selectedPosition = position;

                    // passing list of all wallpapers to fullView
                    i.putExtra("allImages", (Serializable)wallpapers);
                    getActivity().startActivityForResult(i,0);
                }
            });

            showingFavorites = false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class WallpaperLoadTask extends AsyncTask<Void, Void, Void>
    {
        private Exception error;

        protected Void doInBackground(Void... vars)
        {
            try
            {
                // Spaces in the folder name are percent-encoded for use in both the query string
                // and the file paths below.
                String dropboxFolderName = getString(R.string.dropbox_folder_name).replaceAll(" ","%20");
                URL url = new URL("http://wallpapers.example/wallpapers/app/wallpaperslist.php?folder=" + dropboxFolderName);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                connection.connect();

                InputStream stream = connection.getInputStream();
                String data = readStream(stream);
                stream.close();

                // A body of two characters or fewer counts as empty and is thrown so it goes
                // through the retry path. readStream returns "" for an empty body.
                if(data.length() > 2)
                {
                    //Response: photo names, "~", thumbnail names, "~"; names are separated by "|"
                    int start = 0;
                    // Example: "a.jpg|b b.jpg~ta.jpg|tb.jpg~" gives photoNames [a.jpg, b b.jpg]
                    // and thumbNames [ta.jpg, tb.jpg]. If a "~" is missing, indexOf returns -1,
                    // substring throws, and the error is retried.
                    int end = data.indexOf("~",start);
                    String[] photoNames = data.substring(start, end).split("\\|");

                    start = end + 1;
                    end = data.indexOf("~",start);
                    String[] thumbNames = data.substring(start, end).split("\\|");

                    boolean thumbnailsNotAvailable = false;
                    if(thumbNames.length == 1 && thumbNames[0].contentEquals("thumbs_error")) //Server reported no thumbnails
                        thumbnailsNotAvailable = true;

                    for(int i = 0; i < photoNames.length; i++)
                    {
                        //Without thumbnails, the full photo is used as a replacement
                        String thumbURL = "http://wallpapers.example/wallpapers/app/" + dropboxFolderName + "/photos/" + photoNames[i].replaceAll(" ", "%20");

                        // Thumbnails are paired with photos by index, so thumbNames[i] is used for
                        // photoNames[i]. With thumbs_error, each thumbnail URL stays the full
                        // photo URL.
                        if(thumbnailsNotAvailable == false)
                        {
                            thumbURL = "http://wallpapers.example/wallpapers/app/" + dropboxFolderName + "/thumbs/" + thumbNames[i].replaceAll(" ","%20");
                        }

                        // For "b b.jpg" the stored file name stays "b b.jpg", while both URLs use
                        // "b%20b.jpg".
                        WallpaperItem item = new WallpaperItem(
                                photoNames[i],
                                "http://wallpapers.example/wallpapers/app/" + dropboxFolderName + "/photos/" + photoNames[i].replaceAll(" ", "%20"),
                                thumbURL
                        );
                        wallpapers.add(item);
                    }

                    // Reverses the whole list, so a server order of a, b, c is shown as c, b, a.
                    Collections.reverse(wallpapers); //Reverse order
                }
                else
                {
                    throw new Exception("empty");
                }

            }
            catch (Exception e)
            {
                // Any exception, including network errors and malformed responses, is kept here
                // and handled on the main thread by showResult.
                error = e;
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            showResult(result);
        }

        protected void showResult(Void result)
        {
            if(error != null) //Error loading wallpapers
            {
                Log.d(TAG, "failed: " + error.getMessage());
                // Retries repeat every five seconds for as long as loading keeps failing and the
                // fragment is attached.
                scheduleRetry();
            }
            else //Wallpapers loaded successfully
            {
                Log.d(TAG, "done");
                // Runs on the main thread after a successful load. When the main-list adapter is
                // bound, this refresh shows the appended items, and the loader and offline text
                // are hidden.
                adapter.notifyDataSetChanged();
                loadingBar.setVisibility(View.GONE);
                noInternetText.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        }

        private void scheduleRetry() {
            // Views are touched only while the fragment is attached; the retry is scheduled either
            // way and runs only if it is still attached.
            if(isAdded()) {
                noInternetText.setVisibility(View.VISIBLE);
            }


            // A new task object is created for each retry because an AsyncTask instance can
            // execute only once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if(isAdded())
                        new WallpaperLoadTask().execute();
                }
            }, 5000);
        }

        private String readStream(InputStream is)
        {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one string.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    private void configureGridLayout()
    {
        // One dp converted to pixels, used for the padding and for both spacings.
        float gridMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, getResources()
                .getDisplayMetrics());

        // The width left after n+1 one-dp gaps is split evenly among n columns. For example, a
        // 1080 px screen with 3 columns and a 3 px margin gives (1080 − 4·3)/3 = 356 px.
        // NO_STRETCH keeps the columns at exactly this width.
        columnWidth = (int) ((wallpaperSetter.getScreenWidth() - ((favorites.getColumnCount() + 1) * gridMargin)) / favorites.getColumnCount());
        gridView.setNumColumns(favorites.getColumnCount());
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) gridMargin, (int) gridMargin, (int) gridMargin,
                (int) gridMargin);
        gridView.setHorizontalSpacing((int) gridMargin);
        gridView.setVerticalSpacing((int) gridMargin);
    }
}
