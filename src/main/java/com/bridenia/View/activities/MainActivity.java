/*
 * Hosts the app's main screen: bottom-navigation tabs mapped to fragments, a search box in the
 * action bar, and start-up work. onCreate builds the tab fragments into fragmentMap and opens the
 * home tab. openFragment keeps one activeFrag visible by hiding it and then showing, adding or
 * replacing the next one. onPostCreate shows the first unread stored message, then sends the FCM
 * token, and only in that callback starts the update check, whose receiver onDestroy unregisters.
 * The static instance and searchEngine stay shared across the process: the search engine loads
 * once and serves both suggestions and submitted searches.
 */
package com.bridenia.View.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.Notification.KillNotificationService;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.Utility.UtilHelp;
import com.bridenia.Utility.UtilNetwork;
import com.bridenia.Utility.UtilSearch;
import com.bridenia.Utility.UtilUpdate;
import com.bridenia.View.fragments.AdvancedSearchFragment;
import com.bridenia.View.fragments.BookmarkFragment;
import com.bridenia.View.fragments.HomeFragment;
import com.bridenia.View.fragments.MessageFragment;
import com.bridenia.View.fragments.SettingsFragment;

import io.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

public class MainActivity extends BaseActivity {
    //region Variables
    //Region Statics
    protected static MainActivity instance;
    /**
     * Static, so the media index loaded by the first MainActivity is reused by later ones in the
     * same process.
     */
    public static UtilSearch<Media> searchEngine;

    /**
     * Keyed by bottom-navigation item id, filled by RefreshFragments, and read by the tab listener
     * and openFragment.
     */
    private final Map<Integer, Fragment> fragmentMap = new HashMap<>();
    /**
     * The fragment openFragment last made visible. It may be null until the first switch, and
     * onBackPressed checks whether it is still added.
     */
    public Fragment activeFrag;

    private UtilUpdate updateChecker;
    private static final String TAG = MainActivity.class.getSimpleName();
    //endregion

    //Region Views
    SearchView searchView;
    BottomNavigationView bottomNavigation;
    //endregion

    //endregion

    //region Callbacks
    public static MainActivity getInstance() {
        // Returns the most recently created MainActivity, or null before any onCreate has run.
        return instance;
    }

    /**
     * A fragment that returns false from this consumes the back press, and MainActivity then does
     * nothing more.
     */
    public interface IOnBackPressed {
        boolean onBackPressed();
    }

    /**
     * Returns false when the item has no mapped fragment or its fragment is already active, so
     * reselecting the current tab switches nothing.
     */
    NavigationBarView.OnItemSelectedListener navigationItemSelectedListener = item -> {
        Fragment frag = fragmentMap.get(item.getItemId());
        if (frag != null && frag != activeFrag) {
            openFragment(frag);
            return true;
        } else
            return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views are built with it.
        setTheme(R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);
        instance = MainActivity.this;
        // No walkthrough shows on a new main screen, so a lock left by a closed one is cleared.
        getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE).edit().putBoolean(Constant.prefLockViewIntroStatusKey, false).apply();
        // The load is asynchronous, so a search made right after start-up may run before all media
        // is in memory.
        if (searchEngine == null) {
            searchEngine = new UtilSearch<>();
            searchEngine.loadMediaDataAsync();//this load global media and user media into memory for search
        }
        bottomNavigation = findViewById(R.id.bottom_navigation);

        // false builds all four tab fragments, so the home entry exists for the openFragment call
        // below.
        RefreshFragments(false);
        bottomNavigation.setOnItemSelectedListener(navigationItemSelectedListener);

        openFragment(fragmentMap.get(R.id.navigation_home));


        //set analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "MainActivity");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "onCreate");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        //kill download notification service
        Intent i = new Intent(MainActivity.this, KillNotificationService.class);
        startService(i);


        // When the keyboard opens while the focused view is neither a SearchView nor an EditText,
        // it is hidden again.
        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
            View view = getCurrentFocus();
            if (isOpen) {
                if (!(view instanceof SearchView) && !(view instanceof EditText)) {
                    Util.hideKeyboard(MainActivity.this);
                }
            }
        });

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //show first unread message with a popup
        openFirstUnreadMessage();
        // The update checker is created only in this callback, so it stays null, and onDestroy
        // skips unregistering, if the callback never runs.
        MyFirebaseMessagingService.SendFcmToken(this, null, (ok, data) -> {
            try {
                updateChecker = new UtilUpdate(MainActivity.this, false, null);
                if (UtilNetwork.isNetworkConnected(this))
                    updateChecker.execute(Constant.Update_log_URL);
            } catch (Exception e) {
                Log.e(TAG, "onPostCreate - SendFcmToken: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Reads the first stored message whose check flag is false and opens it in a MessageFragment
     * on the back stack.
     */
    private void openFirstUnreadMessage() {
        Message message = null;
        // The Realm object is turned into a plain Message inside the try block because the Realm
        // closes when the block ends.
        try (Realm realm = Realm.getDefaultInstance()) {
            MessageRO messageRO = realm.where(MessageRO.class).equalTo("check", false).findFirst();
            if (messageRO != null) {
                message = messageRO.getMessageObject();
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostCreate: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (message != null) {
            MessageFragment newFragment = MessageFragment.newInstance(message);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.container, newFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
            // Marks the message as read, so the next start opens the following unread one.
            Message.checkMessage(message);
        }
    }

    @Override
    public void onResume() {
        // Credits are refreshed on every resume, and the action bar is redrawn only after a
        // successful fetch.
        new ApiService(this).getUserCredit((ok, data) -> {
            if (ok) {
                UserClient.saveUserCredits(this, data);
                UtilGraphic.changeActionbarFont(this, null);
            }
        });

        // When home is active, its list is refreshed and the bottom bar is moved back to the home
        // item if it points elsewhere.
        if (activeFrag != null && activeFrag instanceof HomeFragment) {
            if (((HomeFragment) activeFrag).mAdapter != null) {
                ((HomeFragment) activeFrag).mAdapter.notifyDataSetChanged();
            } else {
                // A home fragment without an adapter makes the app restart through SplashActivity,
                // and this activity finishes.
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
            if (bottomNavigation.getSelectedItemId() != R.id.navigation_home) {
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
            }
        }


        UtilGraphic.changeActionbarFont(this, null);
        //Show tutorial walkthrough
        UtilHelp.showHelp(MainActivity.this);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only when the update checker was created, so it is
        // unregistered only then.
        if (updateChecker != null)
            this.unregisterReceiver(updateChecker.onDownloadComplete);
    }
    //endregion


    //region Setters
    public void RefreshFragments(boolean isSwipe) {
        if (activeFrag != null)
            getSupportFragmentManager().beginTransaction().hide(activeFrag);

        // Passing true (swipe refresh) rebuilds only the filter and bookmark fragments, and keeps
        // the existing home and settings instances.
        if (!isSwipe)
            fragmentMap.put(R.id.navigation_home, new HomeFragment());

        fragmentMap.put(R.id.navigation_filter, new AdvancedSearchFragment());
        fragmentMap.put(R.id.navigation_bookmarks, new BookmarkFragment());

        if (!isSwipe)
            fragmentMap.put(R.id.navigation_settings, new SettingsFragment());
    }

    /**
     * Hides the current fragment and makes the given one visible in R.id.container. The commit
     * happens immediately, without waiting, and is allowed even after state has been saved.
     */
    public void openFragment(Fragment fragment) {

        // Opening the active fragment again does nothing, so no empty transaction is committed.
        if (fragment == activeFrag)
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // With no active fragment recorded, whatever the container already holds, such as a
        // restored fragment, is adopted so it gets hidden.
        if (activeFrag == null) {
            activeFrag = getSupportFragmentManager().findFragmentById(R.id.container);
        }

        if (activeFrag != null) {
            transaction.hide(activeFrag);
        }

        // A fragment that is already added is only shown, so it keeps its views and scroll state.
        if (fragment.isAdded()) { // if the fragment is already in container
            transaction.show(fragment);
        } else if (fragmentMap.containsValue(activeFrag)) { // fragment needs to be added to frame container
            // Adding beside a hidden tab fragment keeps that tab alive for later show calls.
            transaction.add(R.id.container, fragment, fragment.getClass().getName());
        } else {
            // The container holds a fragment outside the tab map, such as the unread-message
            // fragment, so it is replaced rather than left underneath.
            transaction.replace(R.id.container, fragment, fragment.getClass().getName());
        }
        //new activeFrag
        activeFrag = fragment;
        // Commit changes
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNowAllowingStateLoss();
        UtilGraphic.changeActionbarFont(this, null);

        Util.hideKeyboard(this);

    }

    //endregion

    //region Actions
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        // Falls back to the container's fragment when activeFrag is null or has been detached, for
        // example when a message fragment replaced it.
        Fragment frag = activeFrag != null && activeFrag.isAdded() ? activeFrag : getSupportFragmentManager().findFragmentById(R.id.container);
        if (frag instanceof IOnBackPressed && !((IOnBackPressed) frag).onBackPressed())
            return;

        // From home, back closes the activity at once. From the other three tabs, or with no
        // fragment, a second press is needed. Any other fragment gets the default back handling.
        if (frag != null && frag.getClass() == HomeFragment.class) {
            finish();
        } else if (frag == null || (frag.getClass() == SettingsFragment.class || (frag.getClass() == BookmarkFragment.class) || (frag.getClass() == AdvancedSearchFragment.class))) {
            // A second press within the 3-second window closes the activity. Otherwise the flag is
            // set and a toast asks for another press.
            if (doubleBackToExitPressedOnce) {
                finish();
                return;
            }
            this.doubleBackToExitPressedOnce = true;

            Toast.makeText(this, "برای خروج مجدداً کلید بازگشت را بزنید", Toast.LENGTH_SHORT).show();

            // Clears the flag 3,000 ms later, so a press at 2.5 s exits but a press at 3.5 s only
            // shows the toast again.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 3000);


        } else {

            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        //Initial Search View
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The menu may not contain a search item, and then searchView stays null and no search
        // setup runs.
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        } else {
            searchView = null;
        }
        if (searchView != null) {
            searchView.setLayoutParams(new ActionBar.LayoutParams(Gravity.LEFT));
            // Get the SearchView and set the searchable configuration

            SearchManager searchManager = (SearchManager) MainActivity.this.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(MainActivity.this.getComponentName()));

            AutoCompleteTextView searchAutoComplete = searchView.findViewById(searchView.getContext()
                    .getResources().getIdentifier("android:id/search_src_text", null, null));
            // A threshold of 0 lets suggestions show before any character is typed.
            searchAutoComplete.setThreshold(0);
            searchAutoComplete.setTextColor(Color.WHITE);
            searchAutoComplete.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_font_size));


            searchView.setIconified(false);
            searchView.setQueryHint("جستجو در عنوان، سخنران، مناسبت، موضوع و ...");
            // Reaches the SearchView's inner layout by child position (index 0, then index 2) to
            // set right-to-left layout direction.
            ViewGroup vg = (ViewGroup) searchView.getChildAt(0);
            View v = vg.getChildAt(2);
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Collapses the search field and its menu item before opening the results
                    // screen.
                    if (!searchView.isIconified())
                        searchView.setIconified(true);
                    searchItem.collapseActionView();

                    // The matches are passed as an Album, with the query as the title, to
                    // SearchActivity. Returning false lets the SearchView also run its own default
                    // submit handling.
                    Album album = searchEngine.searchInMedia(query, 100);
                    Intent mIntent = new Intent(MainActivity.this, SearchActivity.class);
                    mIntent.putExtra("album", album);
                    mIntent.putExtra("title", query);
                    startActivity(mIntent);


                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String newText) {
                    // A new suggestion adapter is built on every keystroke from SearchActivity's
                    // helpers, using the list and number those helpers return.
                    Map.Entry<List<String>, Integer> searchItems = SearchActivity.getSearchItems(MainActivity.this, newText);
                    SearchActivity.SearchAdapter searchAdapter = new SearchActivity.SearchAdapter(MainActivity.this, SearchActivity.getCursor(searchItems.getKey()), searchView, searchItems.getKey(), searchItems.getValue());
                    searchView.setSuggestionsAdapter(searchAdapter);

                    return true;
                }
            });

        }
        // Returning true makes the inflated menu show.
        return true;
    }


    //endregion
}
