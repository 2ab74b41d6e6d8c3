/*
 * Shows the recent locations held in the application's recents map as a searchable list that can
 * be sorted by name, time or distance. onCreate either handles the forced-exit state or registers
 * the activity and calls initialize, which builds the adapter, wires the search box and sets which
 * views show when the list is empty. The dropdown items re-sort the adapter. The clear button asks
 * for confirmation before emptying the adapter, the stored recents, the matching custom POIs and
 * the in-memory map. onResume re-reads the forced-exit preference so a paused screen can still
 * close or show the SD card dialog.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.custom.adapter.RecentFavoriteAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent locations activity
 */

public class RecentsActivity extends DropdownActivity {
    /**
     * reference to favorites adapter
     */
    private RecentFavoriteAdapter adapter;
    /**
     * reference to favorites list
     */
    private ListView recentsListView;
    /**
     * view that is shown for {@link #recentsListView} list if {@link #adapter} is empty
     */
    public TextView emptyLayoutText;
    /**
     * request code passed by the calling activity
     */
    private int callingAct;

    private View sortLayout;

    /**
     * Confirmation dialog shown before clearing the recents
     */
    private static final DialogView dialogView = new DialogView();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_activity);


        // With the forced-exit flag set, the SD card dialog is shown if it has not been shown yet,
        // otherwise the activity finishes; initialize is skipped on both paths, so the fields it
        // assigns stay null.
        if (mustCloseAllActivities) {
            if (!sdCardDialogAlreadyShown) {
                showSDCardMountedDialog();
            } else {
                finish();
            }
        } else {
            // The back button appears only when other activities are on the stack, and this class
            // is pushed only when it is not already on top, so reopening the screen does not stack
            // it twice.
            if (!openedActivitiesStack.isEmpty()) {
                showBackButton(true);
                if (openedActivitiesStack.peek() != RecentsActivity.class) {
                    openedActivitiesStack.push(RecentsActivity.class);
                }
            }
            currentActivity = this;
            addActivity(this, RecentsActivity.class);
            initialize();
        }
    }

    /**
     * initilaize recents activity components, and creat recents adapter.
     */
    private void initialize() {
        setActivityTitle(getResources().getString(R.string.menu_bar_item_recents));
        // Defaults to 0 when the starting intent has no "requestCode" extra; the value is exposed
        // through getCallingAct.
        callingAct = getIntent().getIntExtra("requestCode", 0);

        initializeDropdownItems();

        recentsListView = (ListView) findViewById(R.id.listViewFavorites);
        recentsListView.setVerticalFadingEdgeEnabled(true);
        final ImageButton deleteIcon = (ImageButton) findViewById(R.id.delete_button_right);
        final EditText searchBox = (EditText) findViewById(R.id.txt_query_appdata);

        List<RecentFavoriteItem> list = new ArrayList<RecentFavoriteItem>();
        final ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
        // The adapter works on this new list, filled from the values of the application's recents
        // map, so its row order at first follows that map's iteration order.
        list.addAll(app.getRecents().values());

        // When started for a result, the adapter gets false as its last argument and the clear
        // button and its separator are hidden; a normal launch passes true and shows them.
        if (getCallingActivity() != null) {
            showBackButton(true);
            adapter = new RecentFavoriteAdapter(this, list, recentsListView, RecentFavoriteAdapter.AdapterType.RECENTS,
                    null, false);
            ((View) findViewById(R.id.second_separator)).setVisibility(View.GONE);
            ((View) findViewById(R.id.top_right_clear_button)).setVisibility(View.GONE);

        } else {
            adapter = new RecentFavoriteAdapter(this, list, recentsListView, RecentFavoriteAdapter.AdapterType.RECENTS,
                    null, true);
            ((View) findViewById(R.id.second_separator)).setVisibility(View.VISIBLE);
            ((View) findViewById(R.id.top_right_clear_button)).setVisibility(View.VISIBLE);
        }

        // The adapter is registered as the search box's text watcher, so it receives every edit
        // made to the query.
        searchBox.addTextChangedListener(adapter);
        recentsListView.setAdapter(adapter);

        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard and moves focus to the list, which fires the focus-loss
                // branch below; returning true keeps the key from being handled further.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    recentsListView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                // The icon rotates and swaps only while the box is empty; once text is typed,
                // focus changes leave the icon as it is.
                boolean isEmpty = ((EditText) view).length() == 0;
                int animId =
                        (hasFocus ? R.anim.add_remove_icon_rotation
                                : R.anim.add_remove_icon_rotation_back);
                int drawableId = (hasFocus ? R.drawable.icon_delete_inact : R.drawable.icon_add);
                final Animation animation = AnimationUtils.loadAnimation(RecentsActivity.this, animId);
                if (isEmpty) {
                    deleteIcon.startAnimation(animation);
                    deleteIcon.setImageResource(drawableId);
                }
                final InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    // On focus loss the keyboard shown on focus gain is hidden.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        ((View) findViewById(R.id.favorites_search)).bringToFront();

        emptyLayoutText = (TextView) findViewById(R.id.empty_favorites);
        emptyLayoutText.setText(getResources().getString(R.string.empty_layout_recents));

        // Runs after the visibility set for the launch mode above, so an empty list hides the
        // clear button and separator in both modes and also hides the sort dropdown button.
        if (recentsListView.getAdapter().getCount() == 0) {
            emptyLayoutText.setVisibility(View.VISIBLE);
            findViewById(R.id.second_separator).setVisibility(View.GONE);
            findViewById(R.id.top_right_clear_button).setVisibility(View.GONE);
            dropdownButton.setVisibility(View.GONE);
        } else {
            emptyLayoutText.setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.middle_element)).setTypeface(null, Typeface.BOLD);
        // Runs after the middle item is set bold, which marks sorting by time as the starting
        // choice in the dropdown.
        setDropdownSeparators();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On large and xlarge screens the adapter is set on the list again so its rows are rebuilt
        // for the new configuration; the null check covers the forced-exit path, where initialize
        // never assigned the list.
        if (recentsListView != null && (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            recentsListView.setAdapter(adapter);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // Read again on each resume so that a forced exit raised while this screen was paused
        // closes it or shows the SD card dialog.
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
        // The menu is closed and the base class handles the click first; the cases below then act
        // only on this screen's own views.
        super.closeMenuIfOpen(view);
        super.handleItemsClick(view);
        switch (view.getId()) {
            // Each sort item makes its own label bold and the other two normal, so the bold label
            // always marks the active sort order.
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
            case R.id.top_right_clear_button:
                final ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
                // A click on an empty recents map does nothing, so no confirmation dialog opens.
                if (!app.getRecents().isEmpty()) {
                    hideKeyboard();
                    final Context con = recentsListView.getContext();
                    final Resources resources = con.getResources();
                    Handler handler = new Handler();
                    // The dialog is opened 15 ms later, after hideKeyboard; the isShown check
                    // stops repeated taps from opening a second dialog, and dialogView is static,
                    // so one instance is shared by every RecentsActivity.
                    handler.postDelayed(new Runnable() {

                        @Override public void run() {
                            if (!dialogView.isShown()) {
                                dialogView.createDialog((Activity) con, (byte) 6,
                                        null, resources.getString(R.string.confirm_clear_recents),
                                        new DialogHandler() {
                                            @Override
                                            public void handleDialog(byte dialogType,
                                                                     final byte eventType,
                                                                     int... args) {
                                                // Event type 12 runs the full clear; 11 only
                                                // dismisses the dialog.
                                                if (eventType == 12) {

                                                    adapter.clear();
                                                    app.getRecentFavoriteDAO().clear(true);
                                                    // The ids are copied from the map's keys before the
                                                    // map is cleared below; for example, three recents
                                                    // give an array of length 3 holding their three
                                                    // keys.
                                                    int[] ids = new int[app.getRecents().size()];
                                                    int i = 0;
                                                    for (int id : app.getRecents().keySet()) {
                                                        ids[i++] = id;
                                                    }

                                                    // The POIs for these ids are deleted while the map
                                                    // still holds them; clearing the map first would
                                                    // leave the id array with nothing to collect.
                                                    CustomMapOperations.getInstance()
                                                            .deleteCustomPOIs(ids);
                                                    app.clearRecentsFromCustomPois();
                                                    app.getRecents().clear();
                                                    // The views are left in the same empty state that
                                                    // initialize sets up for an empty list.
                                                    emptyLayoutText.setVisibility(View.VISIBLE);
                                                    findViewById(R.id.top_right_clear_button).setVisibility(View.GONE);
                                                    findViewById(R.id.second_separator).setVisibility(View.GONE);
                                                    dropdownButton.setVisibility(View.GONE);
                                                } else if (eventType == 11) {
                                                    dialogView.dismiss();
                                                }
                                            }
                                        }, null, null, true, resources.getString(R.string.no_label),
                                        resources.getString(R.string.yes_label));
                            }
                        }
                    }, 15);

                }
                break;
        }

    }

    @Override public void finish() {
        super.finish();
    }

    public int getCallingAct() {
        return callingAct;
    }

    @Override protected void onDestroy() {
        // The activity is unregistered before the platform teardown in super.onDestroy.
        removeActivity(RecentsActivity.class);
        super.onDestroy();
    }

}
