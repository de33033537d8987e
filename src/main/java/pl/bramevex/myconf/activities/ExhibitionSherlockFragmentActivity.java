/*
 * Shows the exhibition section in one of two layouts, chosen by whether the layout has a stands
 * pane. Without the pane it uses action-bar tabs INFO, STANDS and VISITED, each keeping its own
 * stack of fragment tags in tabStacks. New fragments are added to android.R.id.tabcontent under
 * random UUID tags; covered fragments are hidden, popped ones are removed, and the stacks survive
 * recreation through the saved-state bundle. With the pane, the three fragments sit in their own
 * containers, and changeFragment falls back to plain replace transactions. Back unwinds the
 * selected tab's stack, or opens the agenda activity when nothing is left to unwind.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.fragments.ChildFragment;
import pl.bramevex.myconf.fragments.InfoFragment;
import pl.bramevex.myconf.fragments.StandsFragment;
import pl.bramevex.myconf.fragments.VisitedFragment;
import pl.bramevex.myconf.listeners.FragmentChangeListener;

public class ExhibitionSherlockFragmentActivity extends BaseActivity
    implements FragmentChangeListener
{

    /**
     * Set as each tab's tag; the tag is the key into tabStacks.
     */
    enum ExhibitionTab
    {
        INFO,
        STANDS,
        VISITED
    }

    /**
     * Non-null only in tab mode, and other methods use that null test as the mode check. In each
     * stack the bottom entry is the tab's root fragment and the top entry is the visible one.
     */
    private HashMap<ExhibitionTab, Stack<String>> tabStacks;
    /**
     * Only read in onTabSelected, which marks it tab-active when it is set.
     */
    private BaseFragment contentFragment;

    /**
     * Index of the selected tab, restored from the "tab" key in onRestoreInstanceState.
     */
    private int currentTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exhibition_fragment_activity);

        ActionBar actionBar = getSupportActionBar();

        super.setTitleAndIcon(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon_merge);
        FrameLayout stands = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);

        // Without the separate stands pane the screen uses action bar tabs
        if (stands == null)
        {

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            if(savedInstanceState != null && savedInstanceState.containsKey("stacks"))
            {
                // Saved stacks exist only when the saved state came from tab mode; otherwise the
                // tabs start with empty stacks below.
                @SuppressWarnings("unchecked") HashMap<ExhibitionTab, Stack<String>> savedStacks =
                        (HashMap<ExhibitionTab, Stack<String>>) savedInstanceState.getSerializable("stacks");
                // When the saved value is null, tabStacks stays null, and the screen then behaves
                // as if it were in pane mode.
                if (savedStacks != null)
                {
                    tabStacks = new HashMap<ExhibitionTab, Stack<String>>();
                    // Each saved stack is copied into a new Stack. Only tabs present in the saved
                    // map get an entry.
                    for (ExhibitionTab tab : savedStacks.keySet())
                    {
                        Stack<String> stack = new Stack<String>();
                        stack.addAll(savedStacks.get(tab));
                        tabStacks.put(tab, stack);
                    }
                }
            }
            else
            {
                // Fresh stacks start empty, so the first onTabSelected for each tab creates its
                // root fragment.
                tabStacks = new HashMap<ExhibitionTab, Stack<String>>();
                tabStacks.put(ExhibitionTab.INFO, new Stack<String>());
                tabStacks.put(ExhibitionTab.STANDS, new Stack<String>());
                tabStacks.put(ExhibitionTab.VISITED, new Stack<String>());
            }


            ActionBar.Tab tabInfo = actionBar.newTab();
            ActionBar.Tab tabStands = actionBar.newTab();
            ActionBar.Tab tabVisited = actionBar.newTab();

            tabInfo.setTag(ExhibitionTab.INFO);
            tabStands.setTag(ExhibitionTab.STANDS);
            tabVisited.setTag(ExhibitionTab.VISITED);

            tabInfo.setText(getString(R.string.exhibition_tabs_view_button_info));
            tabStands.setText(getString(R.string.exhibition_tabs_view_button_stands));
            tabVisited.setText(getString(R.string.exhibition_tabs_view_button_visited));

            tabInfo.setTabListener(new FragmentTabListener());
            tabStands.setTabListener(new FragmentTabListener());
            tabVisited.setTabListener(new FragmentTabListener());

            // Stands is added as the selected tab. Selecting a tab with an empty stack makes
            // FragmentTabListener.onTabSelected create that tab's root fragment.
            actionBar.addTab(tabInfo, false);
            actionBar.addTab(tabStands, true);
            actionBar.addTab(tabVisited, false);
        }
        else
        {
            // Pane layout: each fragment is placed in its own container by a separate transaction.
            InfoFragment infoFragment = new InfoFragment();
            FragmentTransaction infoTransaction = getSupportFragmentManager().beginTransaction();
            infoTransaction.replace(R.id.exhibition_info_fragment, infoFragment );
            infoTransaction.commit();

            StandsFragment standsFragment = new StandsFragment();
            FragmentTransaction standsTransaction = getSupportFragmentManager().beginTransaction();
            standsTransaction.replace(R.id.exhibition_stands_fragment, standsFragment );
            standsTransaction.commit();

            VisitedFragment visitedFragment = new VisitedFragment();
            FragmentTransaction visitedTransaction = getSupportFragmentManager().beginTransaction();
            visitedTransaction.replace(R.id.exhibition_visited_fragment, visitedFragment );
            visitedTransaction.commit();


            // Runs the three commits now, so the fragments are attached before onCreate returns.
            getSupportFragmentManager().executePendingTransactions();

        }

        // notificationManager and resumed come from BaseActivity; resumed is then kept in step by
        // onResume and onPause.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        resumed = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        // The menu resource depends on whether the current congress session is a custom app.
        if(!this.getCongressSession().isCustomApp())
        {
            mi.inflate(R.menu.main_app_menu, menu);
        }
        else
        {
            mi.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only acts once the fragment manager's own back stack is empty; entries added by
        // changeFragment's addToBackStack are popped by the default handling first.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            // An open drawer takes priority, and back only closes it.
            if (drawerLayout.isDrawerOpen(drawerView))
            {
                drawerLayout.closeDrawer(drawerView);
                return true;
            }
            if (tabStacks != null)
            {

                ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
                Stack<String> stack = tabStacks.get(tab.getTag());
                // Fewer than two entries means the tab shows its root or nothing, so back leaves
                // for the agenda instead of unwinding. Example: STANDS stack [root, detail] has
                // size 2, so detail is popped and removed and root is shown.
                if (stack.size() < 2)
                {
                    Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    // Passes the current congress id, so the agenda opens for the same congress.
                    intent.putExtra(EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    // Removing the popped fragment and showing the new top happen in one
                    // transaction, so no frame shows both or neither.
                    String fragmentTag = stack.pop();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
                    if (fragment != null)
                    {
                        transaction.remove(fragment);
                    }
                    showTopFragment(stack, transaction);
                    transaction.commit();
                }
                return true;
            }
            else
            {
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is ignored, and this method returns true for every item.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case R.id.menuSettings:
            {
                Intent preferences = new Intent(getApplicationContext(), Preferences.class);
                preferences.putExtra(EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
                startActivity(preferences);
                break;
            }
            case R.id.menuCheckUpdate:
            {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.update_checking_updates),
                        Toast.LENGTH_SHORT)
                        .show();
                checkForUpdates();
                break;
            }
            case R.id.menuAbout:
            {
                Intent about = new Intent(getApplicationContext(), AboutView.class);
                startActivity(about);
                break;
            }
            case R.id.menuRateApp:
            {
                try
                {
                    // An ActivityNotFoundException, thrown when nothing can open the store URL, is
                    // only logged.
                    Intent rateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
                    startActivity(rateApp);
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.menuCongressInfo:
            {
                Intent description = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                description.putExtra(EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
                startActivity(description);
                break;
            }
            case R.id.menuLicences:
            {
                LibsBuilder aboutLibraries = new LibsBuilder();
                aboutLibraries.withAutoDetect(true);
                aboutLibraries.withLicenseShown(true);
                aboutLibraries.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR);

                // Hands the library the string resource fields of the pl.bramevex.myconf R class.
                aboutLibraries.withFields(pl.bramevex.myconf.R.string.class.getFields());

                aboutLibraries.start(this);

                break;
            }
            case R.id.menuCongresses:
            {
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                // exiting is set and notifications are cleared before finishing, because
                // the user is switching congress.
                exiting = true;
                notificationManager.cancelAll();
                finish();
                break;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Tab state is restored only in tab mode, where tabStacks exists and the action bar uses
        // tabs.
        if (tabStacks != null && getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
        {
            currentTab = savedInstanceState.getInt("tab", 0);
            // Selecting only when the index differs avoids re-selecting the current tab.
            // Re-selecting would trigger onTabReselected and unwind that tab's stack.
            if (currentTab != getSupportActionBar().getSelectedNavigationIndex())
            {
                getSupportActionBar().setSelectedNavigationItem(currentTab);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (tabStacks != null)
        {
            // The selected index and the tag stacks are saved together; onCreate rebuilds the
            // stacks and onRestoreInstanceState reselects the tab.
            bundle.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            bundle.putSerializable("stacks", tabStacks);
        }
    }

    private void switchFragment(Fragment fragment)
    {
        // Requires a non-empty stack for the selected tab, because peek on an empty Stack throws
        // EmptyStackException.
        ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
        Stack<String> stack = tabStacks.get(tab.getTag());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        String tag = stack.peek();
        Fragment current = getSupportFragmentManager().findFragmentByTag(tag);
        if (current != null)
        {
            // The covered fragment is hidden, not removed, so its state is kept and back can show
            // it again.
            transaction.hide(current);
        }
        pushFragment(fragment, stack, transaction);
        transaction.commit();
    }

    @Override
    public void changeFragment(int container, Fragment fragment, Integer transitionCode, String tag)
    {
        // In tab mode, the container, transition and tag arguments are ignored; the fragment is
        // pushed onto the selected tab's stack.
        if (tabStacks != null)
        {
            switchFragment(fragment);
        }
        else
        {
            FrameLayout stands = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Without the stands pane, the fragment goes into the tab content area. It is added to
            // the back stack as "Child" only when it is neither a ChildFragment nor a
            // BaseFragment; otherwise the tag is cleared and no back-stack entry is made.
            if (stands == null)
            {
                container = android.R.id.tabcontent;

                if (!(fragment instanceof ChildFragment) && !(fragment instanceof BaseFragment))
                {
                    tag = "Child";
                }
                else
                {
                    tag = null;
                }
            }

            transaction.replace(container, fragment);
            if (transitionCode != null)
            {
                transaction.setTransition(transitionCode);
            }

            if (tag != null)
            {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
            // Executes the commit at once, so the new fragment is in place when changeFragment
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void pushFragment(Fragment fragment, Stack<String> stack, FragmentTransaction transaction)
    {
        // A random UUID gives each pushed fragment a unique tag, so findFragmentByTag maps stack
        // entries back to fragments.
        String tag = UUID.randomUUID().toString();
        transaction.add(android.R.id.tabcontent, fragment, tag);
        stack.push(tag);
    }

    private void showTopFragment(Stack<String> stack, FragmentTransaction transaction)
    {
        String tag = stack.peek();
        // A tag with no matching fragment is skipped, and nothing is shown.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
        {
            transaction.show(fragment);
        }
    }

    private class FragmentTabListener implements ActionBar.TabListener
    {

        /**
         * Unwinds to the root and then pops the root too, leaving the stack empty so onTabSelected rebuilds
         * the root next time. An already empty stack makes this pop throw.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
        {
            Stack<String> stack = tabStacks.get(tab.getTag());
            popStackToRoot(tab, transaction, stack);
            String fragmentTag = stack.pop();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null)
            {
                transaction.remove(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
        {
            // backPressedOnce is inherited from BaseActivity and is reset whenever the current tab
            // is tapped again.
            backPressedOnce = false;
            Stack<String> stack = tabStacks.get(tab.getTag());

            // Tapping the active tab unwinds it to its root fragment and shows that root.
            popStackToRoot(tab, transaction, stack);

            showTopFragment(stack, transaction);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
        {
            if (contentFragment != null)
            {
                contentFragment.setTabActive(true);
            }

            Stack<String> stack = tabStacks.get(tab.getTag());
            // A stack is empty on first use and after onTabUnselected has emptied it, so every
            // return to a tab builds a fresh root fragment.
            if (stack.isEmpty())
            {
                Fragment fragment = null;
                String className = null;
                switch ((ExhibitionTab) tab.getTag())
                {
                    case INFO :
                        className = InfoFragment.class.getName();
                        fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, className);
                        break;

                    case STANDS :
                        className = StandsFragment.class.getName();
                        fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, className);
                        // Only the STANDS root is retained across configuration changes.
                        fragment.setRetainInstance(true);
                        break;

                    case VISITED :
                        className = VisitedFragment.class.getName();
                        fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, className);
                        break;
                    default :
                        // Not reached for the three ExhibitionTab values, since each has a case
                        // above.
                        throw new IllegalArgumentException("Unknown tab");
                }
                pushFragment(fragment, stack, transaction);
            }
            else
            {
                showTopFragment(stack, transaction);
            }
        }

        private void popStackToRoot(ActionBar.Tab tab, FragmentTransaction transaction, Stack<String> stack)
        {
            // Leaves only the root entry. Example: [root, a, b] removes b, then a, and leaves
            // [root].
            while (stack.size() > 1)
            {
                String fragmentTag = stack.pop();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if (fragment != null)
                {
                    transaction.remove(fragment);
                }
            }
            // Flushes transactions already committed on the manager; the removals queued here take
            // effect when the caller's transaction commits.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
