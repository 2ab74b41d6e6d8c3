/*
 * Shows the user's saved favorite places as a list that can be searched by typing and sorted from
 * a dropdown. onCreate either ends the screen when a forced exit is pending or registers it and
 * calls initialize. initialize copies the favorites held by the application object into the
 * adapter, wires the search box to it, and starts a merge with the server for a logged-in user.
 * refresh and showClickedFavorite are public entry points that act on the adapter built by
 * initialize, and handleItemsClick re-sorts that adapter.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.MergeFavoritesTask;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.custom.adapter.RecentFavoriteAdapter;
import com.zentatec.ngx.SKPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The favorite locations activity
 */

public class FavoritesActivity extends DropdownActivity {
    /**
     * Favorites deleted while they could not be deleted on the server at once (no internet access or a merge pending),
     * keyed by their position, kept until a later sync deletes them on the server too
     */
    public static Map<SKPosition, RecentFavoriteItem> deletedFavorites = new HashMap<SKPosition, RecentFavoriteItem>();
    /**
     * reference to favorites adapter
     */
    private RecentFavoriteAdapter adapter;
    /**
     * reference to favorites list
     */
    private ListView favoritesListView;
    /**
     * view that is shown for {@link #favoritesListView} list if {@link #adapter} is empty
     */
    public TextView emptyLayoutText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_activity);

        // While a forced exit is pending (the flag onResume reads from the "forcedExit"
        // preference), initialize is never called, so adapter stays null. The SD card dialog is
        // shown if it has not been shown yet; otherwise the screen just finishes.
        if (mustCloseAllActivities) {
            if (!sdCardDialogAlreadyShown) {
                showSDCardMountedDialog();
            } else {
                finish();
            }
        } else {
            // With an empty stack nothing is pushed and no back button is shown here.
            if (!openedActivitiesStack.isEmpty()) {
                showBackButton(true);
                // The class is pushed only when a different class is on top, so opening this
                // screen again from itself leaves a single entry.
                if (openedActivitiesStack.peek() != FavoritesActivity.class) {
                    openedActivitiesStack.push(FavoritesActivity.class);
                }
            }
            currentActivity = this;
            // Registered under its class so onDestroy can remove it again with removeActivity.
            addActivity(this, FavoritesActivity.class);
            initialize();
        }
    }

    /**
     * initialize favorites activity components, create favorites adapter and sync the favorites when the user is logged in.
     */
    private void initialize() {
        setActivityTitle(getResources().getString(R.string.label_favorites));

        initializeDropdownItems();

        favoritesListView = (ListView) findViewById(R.id.listViewFavorites);
        favoritesListView.setVerticalFadingEdgeEnabled(true);
        final ImageButton deleteIcon = (ImageButton) findViewById(R.id.delete_button_right);
        final EditText searchBox = (EditText) findViewById(R.id.txt_query_appdata);

        // The map's values are copied into a new list, so the adapter works on its own list rather
        // than on the map's live values view.
        List<RecentFavoriteItem> list = new ArrayList<RecentFavoriteItem>();
        final ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
        list.addAll(app.getFavorites().values());

        // the place shown by the details screen is selected in the list
        RecentFavoriteItem selectedItem = null;
        // Without a "favoritePlace" extra, selectedItem stays null and the adapter is given null
        // for it.
        Place favoritePlace = getIntent().getParcelableExtra("favoritePlace");
        if (favoritePlace != null) {
            selectedItem = RecentFavoriteItem.getFromPOI(favoritePlace, true);
        }

        // started for a result the screen only picks a favorite, so the options are hidden
        if (getCallingActivity() != null) {
            // getCallingActivity is non-null only when the screen was started for a result. The
            // back button is then shown even when the stack check in onCreate skipped it.
            showBackButton(true);
            // The two branches differ only in the last argument: false here, true below.
            adapter = new RecentFavoriteAdapter(this, list, favoritesListView, RecentFavoriteAdapter.AdapterType.FAVORITES,
                    selectedItem, false);
        } else {
            adapter = new RecentFavoriteAdapter(this, list, favoritesListView, RecentFavoriteAdapter.AdapterType.FAVORITES,
                    selectedItem, true);
        }
        // only the recents can be cleared at once
        findViewById(R.id.second_separator).setVisibility(View.GONE);
        findViewById(R.id.top_right_clear_button).setVisibility(View.GONE);

        // The adapter itself is the search box's text watcher, so it must exist before this line
        // and receives each edit directly.
        searchBox.addTextChangedListener(adapter);
        favoritesListView.setAdapter(adapter);

        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed for both key down and key up, since the action is not checked.
                // Moving focus to the list makes the search box lose focus, which also runs the
                // focus listener below.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    favoritesListView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                boolean isEmpty = ((EditText) view).length() == 0;
                int animId =
                        (hasFocus ? R.anim.add_remove_icon_rotation
                                : R.anim.add_remove_icon_rotation_back);
                int drawableId = (hasFocus ? R.drawable.icon_delete_inact : R.drawable.icon_add);
                final Animation animation = AnimationUtils.loadAnimation(FavoritesActivity.this, animId);
                // The add/delete icon is animated and swapped only while the box is empty. With
                // text in it, the icon is left as it is on both focus gain and focus loss.
                if (isEmpty) {
                    deleteIcon.startAnimation(animation);
                    deleteIcon.setImageResource(drawableId);
                }
                final InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Gaining focus forces the soft keyboard open with SHOW_FORCED. Losing it hides
                // the keyboard through the box's window token.
                if (hasFocus) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        ((View) findViewById(R.id.favorites_search)).bringToFront();

        emptyLayoutText = (TextView) findViewById(R.id.empty_favorites);
        emptyLayoutText.setText(getResources().getString(R.string.empty_layout_favorites));
        // Must run after the adapter is created, since it reads adapter.getCount().
        showEmptyLayoutIfNoFavorites();

        ((Button) findViewById(R.id.middle_element)).setTypeface(null, Typeface.BOLD);
        setDropdownSeparators();

        // a logged in user's favorites are merged with the ones of his account; the task refreshes this screen when done
        if (hasAppAccesToInternet() && app.getApplicationPreferences().getIntPreference("userAccount") != -1) {
            // A "userAccount" preference of -1 means no account. Without internet access or an
            // account, no merge starts and the list shows only the application's favorites.
            new MergeFavoritesTask(true).run(false);
        }
    }

    /**
     * Shows the empty layout instead of the dropdown when there are no favorites.
     */
    private void showEmptyLayoutIfNoFavorites() {
        // With zero items, the empty text replaces the list and the first separator and dropdown
        // button are hidden, since there is nothing to sort. The else branch restores them, so
        // refresh can switch the screen either way.
        if (adapter.getCount() == 0) {
            emptyLayoutText.setVisibility(View.VISIBLE);
            findViewById(R.id.first_separator).setVisibility(View.GONE);
            dropdownButton.setVisibility(View.GONE);
        } else {
            emptyLayoutText.setVisibility(View.GONE);
            findViewById(R.id.first_separator).setVisibility(View.VISIBLE);
            dropdownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the list from the favorites, after they were synchronized with the server.
     */
    public void refresh() {
        // adapter is null when onCreate took the forced-exit path without calling initialize; a
        // call then does nothing.
        if (adapter != null) {
            adapter.refresh();
            showEmptyLayoutIfNoFavorites();
        }
    }

    /**
     * Shows the last clicked favorite on the map, once the internet connection it needed is back.
     */
    public void showClickedFavorite() {
        // There is no null check here, so this is only valid after initialize has created the
        // adapter.
        adapter.openClickedItem();
    }

    @Override protected void onResume() {
        super.onResume();
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // The flag is re-read on every resume, so a forced exit requested while this screen was in
        // the background closes it on return.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (!sdCardDialogAlreadyShown) {
                showSDCardMountedDialog();
            } else {
                finish();
            }
        }

        startDownloadStatusesActivityWhenFromNotification();
    }

    @Override public void handleItemsClick(View view) {
        super.closeMenuIfOpen(view);
        super.handleItemsClick(view);
        // Each case bolds its own button and sets the other two to normal, so exactly one bold
        // button marks the active sort: top by name, middle by time, bottom by distance.
        switch (view.getId()) {
            case R.id.top_element:
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.BOLD);
                ((Button) findViewById(R.id.middle_element)).setTypeface(null, Typeface.NORMAL);
                ((Button) findViewById(R.id.bottom_element)).setTypeface(null, Typeface.NORMAL);
                collapseDropdown();
                adapter.sortByName();
                break;
            case R.id.middle_element:
                ((Button) findViewById(R.id.middle_element)).setTypeface(null, Typeface.BOLD);
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.NORMAL);
                ((Button) findViewById(R.id.bottom_element)).setTypeface(null, Typeface.NORMAL);
                collapseDropdown();
                adapter.sortByTime();
                break;
            case R.id.bottom_element:
                ((Button) findViewById(R.id.bottom_element)).setTypeface(null, Typeface.BOLD);
                ((Button) findViewById(R.id.middle_element)).setTypeface(null, Typeface.NORMAL);
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.NORMAL);
                collapseDropdown();
                adapter.sortByDistance();
                break;
        }
    }

    @Override protected void onDestroy() {
        removeActivity(FavoritesActivity.class);
        super.onDestroy();
    }

}
