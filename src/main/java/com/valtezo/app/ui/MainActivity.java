/*
 * Hosts the app's five tabs in a ViewPager2 with a bottom bar built in code. onCreate schedules
 * background sync and sets up reminders, asking for notification permission where the platform
 * needs it. If no classe is chosen yet, it also opens ProfileEditActivity as mandatory, then wires
 * the pager and the bar together. Tapping the bar only moves the pager, and the pager's page
 * callback repaints the bar, so both stay in step whichever side starts the change. Back is
 * offered first to the Match tab's WebView, then returns to the Home tab, and leaves the activity
 * only from Home.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.valtezo.app.R;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.data.SyncWorker;
import com.valtezo.app.reminder.ReminderScheduler;

/**
 * Single activity hosting the five main tabs in a ViewPager2 with a
 * custom bottom nav. Each tab's own screens live inside its own fragment.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * ICONS and LABELS are indexed by pager position 0 to 4, in the same order as createFragment's
     * switch; reordering one means reordering all three.
     */
    private static final int[] ICONS = {
            R.drawable.ic_home, R.drawable.ic_book, R.drawable.ic_match, R.drawable.ic_trophy, R.drawable.ic_user
    };
    private static final int[] LABELS = {
            R.string.tab_home, R.string.tab_revise, R.string.tab_match, R.string.tab_rank, R.string.tab_profile
    };

    private ViewPager2 pager;
    private PagerAdapter pagerAdapter;
    // Inflated bottom nav items, one per tab.
    private final View[] tabViews = new View[5];
    /**
     * Mirrors the pager's selected page and changes only through setActiveTab; onBackPressed reads
     * it.
     */
    private int activeTab = 0;

    // Reminders are scheduled whatever the user answers.
    private final ActivityResultLauncher<String> notifPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                ReminderScheduler.scheduleAll(this);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Called on every onCreate, including each time the activity is recreated.
        SyncWorker.schedule(this);

        setupReminders();

        // Ask the user to pick a classe if none is set yet.
        if (new SessionManager(this).needsClasseSelection()) {
            Intent i = new Intent(this, ProfileEditActivity.class);
            // startActivity returns at once, so the pager below is still set up behind the profile
            // screen.
            i.putExtra("mandatory", true);
            startActivity(i);
        }

        pager = findViewById(R.id.mainPager);
        pagerAdapter = new PagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // A limit of 4 around any page covers all five pages, so once a tab's fragment is created
        // it stays alive while the user switches tabs.
        pager.setOffscreenPageLimit(4);
        buildBottomNav();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                setActiveTab(position);
            }
        });
        // Paints the bar for tab 0 directly instead of relying on the page callback to do it.
        setActiveTab(0);
    }

    private void setupReminders() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // schedule reminders directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ReminderScheduler.scheduleAll(this);
            } else {
                notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            ReminderScheduler.scheduleAll(this);
        }
    }

    private void buildBottomNav() {
        LinearLayout bar = findViewById(R.id.bottomNav);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The count 5 must match tabViews, ICONS, LABELS and getItemCount.
        for (int i = 0; i < 5; i++) {
            View item = inflater.inflate(R.layout.item_bottom_tab, bar, false);
            ((ImageView) item.findViewById(R.id.tabIcon)).setImageResource(ICONS[i]);
            ((TextView) item.findViewById(R.id.tabLabel)).setText(LABELS[i]);
            final int index = i;
            // A tap only moves the pager; the bar's colours change afterwards through
            // onPageSelected.
            item.setOnClickListener(v -> pager.setCurrentItem(index, true));
            bar.addView(item);
            tabViews[i] = item;
        }
    }

    private void setActiveTab(int position) {
        activeTab = position;
        int activeColor = androidx.core.content.ContextCompat.getColor(this, R.color.blue);
        int inactiveColor = androidx.core.content.ContextCompat.getColor(this, R.color.muted);
        for (int i = 0; i < tabViews.length; i++) {
            boolean active = (i == position);
            // INVISIBLE rather than GONE keeps the indicator's space, so tab items do not shift
            // when the selection changes.
            View indicator = tabViews[i].findViewById(R.id.tabIndicator);
            ImageView icon = tabViews[i].findViewById(R.id.tabIcon);
            TextView label = tabViews[i].findViewById(R.id.tabLabel);
            indicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            int color = active ? activeColor : inactiveColor;
            icon.setColorFilter(color);
            label.setTextColor(color);
        }
    }

    /** Lets a fragment switch the pager to another tab. */
    public void selectTab(int index) {
        // Guards against calls made before onCreate has assigned the pager.
        if (pager != null) pager.setCurrentItem(index, true);
    }

    @Override
    public void onBackPressed() {
        // MatchFragment keeps its own WebView history that should unwind
        // before anything else.
        androidx.fragment.app.Fragment current = pagerAdapter.getCreatedFragment(pager.getCurrentItem());
        // After a recreation the adapter restores its fragments without createFragment; they carry
        // the tag "f" + item id.
        if (current == null) current = getSupportFragmentManager()
                .findFragmentByTag("f" + pagerAdapter.getItemId(pager.getCurrentItem()));
        if (current instanceof MatchFragment && ((MatchFragment) current).handleBack()) return;

        // From any tab other than Home, Back goes to Home instead of closing the app.
        if (activeTab != 0) {
            pager.setCurrentItem(0, true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Creates the five tab fragments by position and remembers each instance so the activity can
     * reach it later.
     */
    private static class PagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
        // Tracks which fragment instance was created at each position,
        // so onBackPressed can inspect it.
        private final java.util.Map<Integer, androidx.fragment.app.Fragment> created = new java.util.HashMap<>();

        PagerAdapter(androidx.fragment.app.FragmentActivity activity) { super(activity); }

        @Override
        public androidx.fragment.app.Fragment createFragment(int position) {
            androidx.fragment.app.Fragment fragment;
            switch (position) {
                case 0: fragment = new HomeFragment(); break;
                case 1: fragment = new ReviseFragment(); break;
                case 2: fragment = new MatchFragment(); break;
                case 3: fragment = new RankFragment(); break;
                default: fragment = new ProfileFragment(); break;
            }
            // Replaces any earlier entry when the adapter asks again for a position, so the map
            // holds the latest instance.
            created.put(position, fragment);
            return fragment;
        }

        androidx.fragment.app.Fragment getCreatedFragment(int position) { return created.get(position); }

        @Override
        public int getItemCount() { return 5; }
    }
}
