/*
 * Shows the conference venue information either as three fragments side by side, when the layout
 * has the hotels container, or as action-bar tabs that share one content area. In tab mode each
 * tab keeps a stack of fragment tags in tabStacks. pushFragment adds fragments under random tags,
 * the back key and tab reselection pop them, and selecting a tab shows its top fragment or builds
 * its root fragment. The hotels tab is added only after the ConfigLoader started in onCreate
 * returns true. A null tabStacks marks the non-tab layout for onKeyDown, changeFragment and state
 * saving.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.listeners.FragmentChangeListener;
import pl.bramevex.myconf.fragments.ChildFragment;
import pl.bramevex.myconf.fragments.HotelsFragment;
import pl.bramevex.myconf.fragments.VenueMapsFragment;
import pl.bramevex.myconf.fragments.VenueOtherFragment;
import pl.bramevex.myconf.loaders.ConfigLoader;

public class VenueSherlockFragmentActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Boolean>,
        FragmentChangeListener {

    /**
     * Tag stored on each tab; it is the key into tabStacks and picks the root fragment class in
     * onTabSelected.
     */
    enum TabType{
        VENUE, HOTELS, OTHER
    }

    /**
     * Tab index read back in onRestoreInstanceState; onLoadFinished compares it with 2 to decide
     * whether the late-added hotels tab should be selected.
     */
    private int currentTab = 0;
    /**
     * Null in the multi-pane layout. Otherwise each stack holds tags of fragments added to
     * android.R.id.tabcontent: the bottom entry is the tab's root fragment and the top entry is
     * the one on screen.
     */
    private HashMap<TabType, Stack<String>> tabStacks;
    private ActionBar actionBar;
    /**
     * When non-null, told on every tab selection that its tab is active.
     */
    private BaseFragment toolbarFragment;


    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.venue_fragment_activity);

        super.setTitleAndIcon(getString(R.string.main_app_tabs_view_button_venue), R.drawable.info_toolbar_icon_merge);

        actionBar = getSupportActionBar();

        // Whether the inflated layout contains the hotels container decides between tab navigation
        // and the multi-pane layout.
        FrameLayout twoPanesListView = findViewById(R.id.venue_hotels_fragment);

        // Single pane layout: the venue sections are shown as tabs, each with its own fragment stack
        if (twoPanesListView == null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            if (savedInstanceState != null && savedInstanceState.containsKey("stacks")) {
                // Each saved collection is copied into a fresh Stack; addAll keeps the order, so
                // the saved top entry is still on top.
                HashMap<TabType, Collection<String>> temp = (HashMap<TabType, Collection<String>>) savedInstanceState.getSerializable("stacks");
                if (temp != null) {
                    tabStacks = new HashMap<>();
                    for (TabType key : temp.keySet()) {
                        Stack<String> stack = new Stack<>();
                        stack.addAll(temp.get(key));
                        tabStacks.put(key, stack);
                    }
                }
            } else {
                // All three stacks start empty; onTabSelected pushes the root fragment the first
                // time a tab is shown.
                tabStacks = new HashMap<>();
                tabStacks.put(TabType.VENUE, new Stack<String>());
                tabStacks.put(TabType.HOTELS, new Stack<String>());
                tabStacks.put(TabType.OTHER, new Stack<String>());
            }

            // Loader id 1 checks the congress configuration; its Boolean result in onLoadFinished
            // decides whether a hotels tab is added.
            getLoaderManager().initLoader(1, null, this);

            ActionBar.TabListener tabListener = new TabChangeListener();

            ActionBar.Tab tabVenue = actionBar.newTab();
            tabVenue.setTag(TabType.VENUE);
            ActionBar.Tab tabOther = actionBar.newTab();
            tabOther.setTag(TabType.OTHER);
            tabVenue.setText(getString(R.string.venue_tabs_view_venue));
            tabOther.setText(getString(R.string.venue_tabs_view_other));

            tabVenue.setTabListener(tabListener);
            tabOther.setTabListener(tabListener);

            // Venue is at position 0 and Other at 1, which leaves position 2 for the hotels tab
            // that onLoadFinished may insert later.
            actionBar.addTab(tabVenue, 0);
            actionBar.addTab(tabOther, 1);
        } else {

            // Create new fragment
            VenueMapsFragment venueMapsFragment = new VenueMapsFragment();
            // Add the fragment
            FragmentTransaction venueTransaction = getSupportFragmentManager().beginTransaction();
            // Each pane gets its own replace transaction. The executePendingTransactions call
            // after the third runs them at once, so all three fragments are attached before
            // onCreate returns.
            venueTransaction.replace(R.id.venue_info_fragment, venueMapsFragment);
            venueTransaction.commit();

            // Create new fragment
            HotelsFragment hotelsFragment = new HotelsFragment();
            // Add the fragment
            FragmentTransaction hotelsTransaction = getSupportFragmentManager().beginTransaction();
            hotelsTransaction.replace(R.id.venue_hotels_fragment, hotelsFragment);
            hotelsTransaction.commit();

            // Create new fragment
            VenueOtherFragment otherFragment = new VenueOtherFragment();
            // Add the fragment
            FragmentTransaction otherTransaction = getSupportFragmentManager().beginTransaction();
            otherTransaction.replace(R.id.venue_other_fragment, otherFragment);
            otherTransaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Used when leaving for the congress list, where all notifications are cancelled.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        resumed = true;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // The loader is built for the current congress and reports a single Boolean.
        return new ConfigLoader(this, getCongress());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Custom apps get a different options menu from the main app.
        if (!getCongress().isCustomApp()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    protected void onDestroy() {
        AppLog.debug(VenueSherlockFragmentActivity.class.getName(), ": onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tab navigation never uses the fragment manager back stack, so the tab handling below
        // only runs once that back stack is empty; other cases go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // An open drawer is closed first, and the key press is consumed without navigating.
            if (drawerLayout != null && drawerView != null & drawerLayout.isDrawerOpen(drawerView)) {
                drawerLayout.closeDrawer(drawerView);
                return true;
            }
            // In the multi-pane layout, back leaves for the agenda screen of the same congress
            // without animation and finishes this activity.
            if (tabStacks == null) {
                Intent windowIntent = new Intent(this.getApplicationContext(), AgendaSherlockFragmentActivity.class);
                windowIntent.putExtra(EXTRA_CONGRESS_ID, getCongress().getId());
                windowIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(windowIntent);
                finish();
                return true;
            }
            ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
            Stack<String> tabStack = tabStacks.get(tab.getTag());

            // Only the root fragment is left in this tab, so leave the venue screen
            if (tabStack.size() < 2) {
                Intent windowIntent = new Intent(this.getApplicationContext(), AgendaSherlockFragmentActivity.class);
                windowIntent.putExtra(EXTRA_CONGRESS_ID, getCongress().getId());
                windowIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(windowIntent);
                finish();
                return true;
            }
            // Removes the top fragment and shows the one below. For example, stack [root, A, B]
            // becomes [root, A] with B removed and A shown.
            String tag = tabStack.pop();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment frg = getSupportFragmentManager().findFragmentByTag(tag);
            if (frg != null) {
                ft.remove(frg);
            }
            attachTopFragment(tabStack, ft);
            ft.commit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent windowIntent;
        // Every branch falls through to return true, so the item counts as handled even when its
        // id matches no case.
        switch (item.getItemId()) {
            case R.id.menuCongresses:
                windowIntent = new Intent(this.getApplicationContext(), CongressManager.class);
                startActivity(windowIntent);
                // Marks the activity as exiting and clears notifications before switching to the
                // congress list.
                exiting = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuCongressInfo:
                windowIntent = new Intent(this.getApplicationContext(), CongressDescriptionListView.class);
                windowIntent.putExtra(EXTRA_CONGRESS_ID, getCongress().getId());
                startActivity(windowIntent);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates),
                        Toast.LENGTH_SHORT).show();
                checkForUpdates();
                break;
            case R.id.menuRateApp:
                try {
                    // Opens the store page URL from resources; if no activity can handle it, the
                    // exception is only printed.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                break;
            case R.id.menuAbout:
                windowIntent = new Intent(this.getApplicationContext(), AboutView.class);
                startActivity(windowIntent);
                break;
            case R.id.menuSettings:
                windowIntent = new Intent(this.getApplicationContext(), Preferences.class);
                windowIntent.putExtra(EXTRA_CONGRESS_ID, getCongress().getId());
                startActivity(windowIntent);
                break;
            case R.id.menuLicences:
                final LibsBuilder aboutLibraries = new LibsBuilder();
                aboutLibraries.withAutoDetect(true);
                aboutLibraries.withLicenseShown(true);
                aboutLibraries.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR);
                // The string resource fields of the pl.bramevex.myconf R class are handed to the
                // builder together with auto-detection.
                aboutLibraries.withFields(pl.bramevex.myconf.R.string.class.getFields());
                aboutLibraries.start(this);
                break;
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Only tab mode saves an index. The tab-count check skips selection when the saved tab
        // does not exist yet. For example, saved index 2 while only Venue and Other exist leaves
        // selection as is, and onLoadFinished selects hotels later through currentTab.
        if (tabStacks != null && getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            currentTab = inState.getInt("tab", 0);
            if (currentTab != getSupportActionBar().getSelectedNavigationIndex() && currentTab < getSupportActionBar().getTabCount()) {
                getSupportActionBar().setSelectedNavigationItem(currentTab);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * The selected index and the stacks map are saved together; onCreate rebuilds the stacks and
     * onRestoreInstanceState reselects the tab.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabStacks != null) {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("stacks", tabStacks);
        }
    }

    private void pushFragment(Fragment frg, Stack<String> tabStack, FragmentTransaction ft) {
        // A random UUID makes each tag unique, so findFragmentByTag later finds exactly this
        // instance. The fragment is added rather than replacing, so the fragments below stay in
        // the container. The caller commits the transaction.
        String tag = UUID.randomUUID().toString();
        ft.add(android.R.id.tabcontent, frg, tag);
        tabStack.push(tag);
    }

    /**
     * Hides the current top fragment and pushes the new one in a single committed transaction. For
     * example, [root] becomes [root, X] with root hidden.
     */
    private void showTopFragment(Fragment frg) {
        ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
        Stack<String> tabStack = tabStacks.get(tab.getTag());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Stack.peek throws EmptyStackException on an empty stack, so the selected tab must
        // already hold its root fragment.
        String top = tabStack.peek();
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(top);
        if (oldFragment != null) {
            ft.hide(oldFragment);
        }
        pushFragment(frg, tabStack, ft);
        ft.commit();
    }

    /**
     * Queues a show of the fragment tagged by the stack top without committing. Nothing is queued
     * if no fragment has that tag.
     */
    private void attachTopFragment(Stack<String> tabStack, FragmentTransaction ft) {
        String frgName = tabStack.peek();
        Fragment frg = getSupportFragmentManager().findFragmentByTag(frgName);
        if (frg != null) {
            ft.show(frg);
        }
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        // The hotels tab is only added when the loader reports that there is something to show
        if (actionBar != null && data != null && data) {
            ActionBar.TabListener tabListener = new TabChangeListener();
            ActionBar.Tab tab = actionBar.newTab();
            tab.setTag(TabType.HOTELS);
            tab.setText(getString(R.string.venue_tabs_view_hotels));
            tab.setTabListener(tabListener);
            // The hotels tab goes after Venue and Other, and it is selected at once only when the
            // restored tab index was 2.
            actionBar.addTab(tab, 2, currentTab == 2);
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    /**
     * Called from fragments to open a new screen.
     */
    @Override
    public void changeFragment(int containerId, Fragment frg, Integer transition, String backStackName) {
        if (tabStacks != null) {
            // With tabs, the new fragment is pushed onto the current tab's stack, and containerId,
            // transition and backStackName are ignored.
            showTopFragment(frg);
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // In the two-pane layout, containerId is used as the id of the container view.
            int container = containerId;
            // This branch runs when tabStacks is null. If the hotels container is absent, the
            // fragment goes to the tab content area instead: ChildFragment and BaseFragment
            // instances get no back stack entry, and all others go on the "Child" entry.
            FrameLayout twoPanesListView = findViewById(R.id.venue_hotels_fragment);
            if (twoPanesListView == null) {
                container = android.R.id.tabcontent;
                if (frg instanceof ChildFragment || frg instanceof BaseFragment) {
                    backStackName = null;
                } else {
                    backStackName = "Child";
                }
            }
            fragmentTransaction.replace(container, frg);
            if (transition != null) {
                fragmentTransaction.setTransition(transition);
            }
            if (backStackName != null) {
                fragmentTransaction.addToBackStack(backStackName);
            }
            fragmentTransaction.commit();
            // Runs the replace at once, so the new fragment is attached when this method returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Tab callbacks that share tabStacks with the activity; onCreate and onLoadFinished each
     * create a separate listener instance.
     */
    private class TabChangeListener implements ActionBar.TabListener {

        @Override
        public void onTabUnselected(ActionBar.Tab actionBarTab, FragmentTransaction fragmentTransaction) {
            Stack<String> tabStack = tabStacks.get(actionBarTab.getTag());
            popToRoot(actionBarTab, fragmentTransaction, tabStack);
            // After popToRoot, the root entry is popped and removed too, leaving the stack empty.
            // For example, [root, A] becomes [], so the next selection builds a fresh root
            // fragment.
            String fragmentToRemove = tabStack.pop();
            Fragment frg = getSupportFragmentManager().findFragmentByTag(fragmentToRemove);
            if (frg != null) {
                fragmentTransaction.remove(frg);
            }
        }

        private void popToRoot(ActionBar.Tab actionBarTab, FragmentTransaction fragmentTransaction, Stack<String> tabStack) {
            // Pops every entry above the bottom one and queues its removal in the given
            // transaction; a tag with no fragment is only dropped from the stack.
            while (tabStack.size() > 1) {
                String fragmentToRemove = tabStack.pop();
                Fragment frg = getSupportFragmentManager().findFragmentByTag(fragmentToRemove);
                if (frg != null) {
                    fragmentTransaction.remove(frg);
                }
            }
            // Runs transactions already committed to the fragment manager. The removals above are
            // only queued in fragmentTransaction.
            getSupportFragmentManager().executePendingTransactions();
        }

        @Override
        public void onTabReselected(ActionBar.Tab actionBarTab, FragmentTransaction fragmentTransaction) {
            // The press-back-again state is cleared, then the tab returns to its root fragment.
            backPressedOnce = false;
            // Reselecting a tab drops everything above its root fragment and shows the root again.
            Stack<String> tabStack = tabStacks.get(actionBarTab.getTag());
            popToRoot(actionBarTab, fragmentTransaction, tabStack);
            attachTopFragment(tabStack, fragmentTransaction);
        }

        @Override
        public void onTabSelected(ActionBar.Tab actionBarTab, FragmentTransaction fragmentTransaction) {
            if (toolbarFragment != null) {
                toolbarFragment.setTabActive(true);
            }
            Stack<String> tabStack = tabStacks.get(actionBarTab.getTag());
            // The stack is empty on first selection and after onTabUnselected, so a new root
            // fragment of the tab's type is created. A restored, non-empty stack only has its top
            // fragment shown again.
            if (tabStack.isEmpty()) {
                Fragment fragment = null;
                switch ((TabType) actionBarTab.getTag()) {
                    case VENUE:
                        fragment = Fragment.instantiate(VenueSherlockFragmentActivity.this, VenueMapsFragment.class.getName());
                        break;
                    case HOTELS:
                        fragment = Fragment.instantiate(VenueSherlockFragmentActivity.this, HotelsFragment.class.getName());
                        break;
                    case OTHER:
                        fragment = Fragment.instantiate(VenueSherlockFragmentActivity.this, VenueOtherFragment.class.getName());
                        break;
                    default:
                        // Reached only by a tag outside the three TabType values.
                        throw new IllegalArgumentException("Unknown tab");
                }
                pushFragment(fragment, tabStack, fragmentTransaction);
            } else {
                attachTopFragment(tabStack, fragmentTransaction);
            }
        }
    }
}
