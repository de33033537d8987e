/*
 * Shows congresses in a RecyclerView under an optional row of filter buttons and a see-all button.
 * The loaded list lives in a TaskFragment found by a tag built from the container type, and the
 * adapter reads its congresses straight from it. Picking a filter, a bus RefreshEvent or
 * reloadWithFilter switches the view to the spinner and asks the task fragment to load. The task
 * fragment reports back through the TaskCallbacks methods, which pick list or hint view and tell
 * the host whether items were found. Scrolling near the end of the list asks for the next page,
 * and the host activity must implement FragmentListener.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.CongressesSeeAll;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congresses.CongressViewHolder;
import pl.bramevex.myconf.congresses.CongressFilter;
import pl.bramevex.myconf.dialogs.CongressInfoDialog;
import pl.bramevex.myconf.model.Congress;
import pl.bramevex.myconf.model.RefreshEvent;

/**
 * Implements TaskCallbacks so the task fragment can report results back through onLoadSucceeded,
 * onLoadFailed and showEmptyState.
 */
public class CongressesFragment extends Fragment implements TaskFragment.TaskCallbacks {
    private Button seeAllButton;
    private HorizontalScrollView filtersScrollView;
    private LinearLayout filtersLayout;
    private ContentLoadingProgressBar loadingProgressBar;
    private TextView hintText;
    private RecyclerView recyclerView;

    private TaskFragment taskFragment;
    private CongressAdapter adapter;

    /**
     * Column count for the GridLayoutManager, which createLayoutManager uses only when layoutType
     * matches neither LAYOUT_ constant.
     */
    private int spanCount = 2;
    /**
     * How many items from the end the last visible position may be before the scroll listener asks
     * for more; 1 means loading starts once the trailing progress row is visible.
     */
    private int loadThreshold = 1;

    /**
     * Unparcelled from the "filters" argument in onCreate; the filter buttons are added in this
     * same order, so an index into this array is also an index into filtersLayout's children.
     */
    private CongressFilter[] filters;
    private String containerViewType; //for FragmentListener
    /**
     * Set in onAttach from the host context and cleared in onDetach, so notifyNoItems and
     * notifyItemsFound do nothing while detached.
     */
    private FragmentListener listener;
    private Bus bus = BusProvider.getInstance();

    /**
     * Index of the selected filter, used for both the filters array and the activated button, and
     * saved across recreation as "curr_filter".
     */
    private int currentFilter = 0;

    private final static int LAYOUT_RECT_CARDS = 1;
    private final static int LAYOUT_LIST_ITEMS = 2;

    /**
     * Chooses both the layout manager and the item layouts the adapter inflates; a "layout_type"
     * argument overrides the value restored from saved state.
     */
    private int layoutType = LAYOUT_RECT_CARDS;

    private final static int HIDE_HEADER_ALL = 1;
    private final static int HIDE_HEADER_FILTERS = 2;
    private final static int HIDE_HEADER_SEEALL = 3;

    // any value other than the HIDE_HEADER_* ones shows the whole header
    private int hideHeaderMode = 4;


    /**
     * Read by the static CongressAdapter, which cannot reach the private field any other way than
     * through its fragment reference.
     */
    private int getLayoutType() {
        return layoutType;
    }

    /**
     * Contract the host activity must fulfil; onAttach throws if the context does not implement
     * it, and the container type string passed back tells the host which fragment reported.
     */
    public interface FragmentListener {
        View getContentView();
        void onNoItems(String containerViewType);
        void onItemsFound(String containerViewType);
    }


    private void notifyNoItems() {
        if (listener != null) {
            listener.onNoItems(containerViewType);
        }
    }

    private void notifyItemsFound() {
        if (listener != null) {
            listener.onItemsFound(containerViewType);
        }
    }

    /**
     * showList, showLoading and showHint each set all three content views, so exactly one of list,
     * spinner or hint is visible after any of them.
     */
    private void showList() {
        hintText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
    }

    private void showLoading() {
        hintText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds on newInstance, whose arguments bundle is therefore never null here, and adds the
     * layout and header modes that onCreate only applies when their keys are present.
     */
    public static CongressesFragment newInstanceWithOptions(String containerViewType, CongressFilter[] filters, int layoutType, int hideHeaderMode) {
        CongressesFragment fragment = newInstance(containerViewType, filters);
        Bundle args = fragment.getArguments();
        args.putInt("layout_type", layoutType);
        args.putInt("hide_header", hideHeaderMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The filters array is stored as parcelables so the fragment can be rebuilt from its arguments
     * after recreation.
     */
    public static CongressesFragment newInstance(String containerViewType, CongressFilter[] filters) {
        CongressesFragment fragment = new CongressesFragment();
        Bundle args = new Bundle();
        args.putString("container_view_type", containerViewType);
        args.putParcelableArray("filters", filters);
        fragment.setArguments(args);
        return fragment;
    }

    // detaches the adapter from the task fragment and unregisters from the bus
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        taskFragment.setAdapter(null);
        // Pairs with the register call in onCreateView, so RefreshEvents arrive only while the
        // views they touch exist.
        bus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first so that the arguments below can still override the layout
        // type.
        if (null != savedInstanceState) {
            currentFilter = savedInstanceState.getInt("curr_filter");
            layoutType = savedInstanceState.getInt("curr_layout");
        }

        // Without arguments containerViewType and filters stay null, and onActivityCreated would
        // then fail when it builds filter buttons or loads filters[currentFilter].
        if (null != getArguments()) {
            containerViewType = getArguments().getString("container_view_type");
            Parcelable[] parcelables = getArguments().getParcelableArray("filters");
            // An unparcelled array comes back typed as Parcelable[], so it is copied into a
            // CongressFilter[] instead of cast; a missing "filters" argument fails here.
            filters = Arrays.copyOf(parcelables, parcelables.length, CongressFilter[].class);

            // containsKey is checked because only newInstanceWithOptions writes these keys; getInt
            // alone would return 0, which matches no layout or header mode.
            if (getArguments().containsKey("layout_type")) {
                layoutType = getArguments().getInt("layout_type");
            }

            if (getArguments().containsKey("hide_header")) {
                hideHeaderMode = getArguments().getInt("hide_header");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selection and layout are saved; the loaded items stay in the task fragment.
        outState.putInt("curr_filter", currentFilter);
        outState.putInt("curr_layout", layoutType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Filter buttons are added only in the modes that keep the filter strip visible; with
        // HIDE_HEADER_FILTERS or HIDE_HEADER_ALL the strip stays hidden and empty.
        switch (hideHeaderMode) {
            case HIDE_HEADER_ALL: {
                seeAllButton.setVisibility(View.GONE);
                filtersScrollView.setVisibility(View.GONE);
                break;
            }
            case HIDE_HEADER_FILTERS: {
                filtersScrollView.setVisibility(View.GONE);
                break;
            }
            case HIDE_HEADER_SEEALL: {
                seeAllButton.setVisibility(View.GONE);
                addFilterButtons(filters, filtersLayout);
                break;
            }
            default: {
                addFilterButtons(filters, filtersLayout);
            }
        }

        // the task fragment keeps the loaded data across configuration changes
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The tag includes the container type, so fragments with different container types get
        // separate task fragments while a recreated fragment of the same type finds its earlier
        // one and its data.
        taskFragment = (TaskFragment) fragmentManager.findFragmentByTag(containerViewType +"_task_fragment");
        if (null == taskFragment) {
            taskFragment = new TaskFragment();
            // The target is set only on a newly created task fragment; a found one keeps the
            // target it already had.
            taskFragment.setTargetFragment(this, 0);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(taskFragment, containerViewType + "_task_fragment");
            fragmentTransaction.commit();
        }

        // A new adapter is made for each new view hierarchy and handed to the task fragment, which
        // onDestroyView later clears again.
        adapter = new CongressAdapter(taskFragment, this);
        taskFragment.setAdapter(adapter);

        recyclerView.setAdapter(adapter);
        // The layout manager depends on layoutType, so this runs after onCreate has settled that
        // value.
        recyclerView.setLayoutManager(createLayoutManager(getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // loads the next page when the last visible item is close to the end
                if (!taskFragment.allLoaded && !taskFragment.loading) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = 0;
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof GridLayoutManager) {
                        lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    int loadedItemCount = layoutManager.getItemCount();
                    // Item count includes the trailing progress row; with 10 congresses not all
                    // loaded the count is 11, and 11 - 1 = 10 <= lastVisible once position 10, the
                    // progress row, is on screen. The loading and allLoaded checks above keep
                    // repeated scroll events from starting a second request.
                    if (loadedItemCount - loadThreshold <= lastVisibleItemPosition) {
                        taskFragment.loadMore(CongressesFragment.this.getContext());
                    }
                }
            }
        });

        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent seeAllIntent = new Intent(CongressesFragment.this.getContext(), CongressesSeeAll.class);
                // Passes the whole filters array on, not just the selected one.
                seeAllIntent.putExtra("filters", filters);
                CongressesFragment.this.startActivity(seeAllIntent);
            }
        });

        // If the task fragment already holds data, as after a configuration change, the list is
        // shown without reloading.
        if (!taskFragment.loaded) {
            showLoading();
            // A load already in progress is left to finish and report through the callbacks rather
            // than being started twice.
            if (!taskFragment.isRunning()) {
                taskFragment.load(this.filters[currentFilter], getContext());
            }
        }
        else {
           showList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_congresses, container, false);

        seeAllButton = (Button) rootView.findViewById(R.id.see_all_button);
        filtersScrollView = (HorizontalScrollView) rootView.findViewById(R.id.congresses_filters_hsv);
        filtersLayout = (LinearLayout) rootView.findViewById(R.id.congresses_filters);

        loadingProgressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.congresses_loading_progressbar);
        hintText = (TextView) rootView.findViewById(R.id.congresses_hint_text);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.congresses_recyclerview);
        // Stops the list from handling nested scrolling itself, letting it scroll together with
        // its parent.
        recyclerView.setNestedScrollingEnabled(false);

        // Registered here and unregistered in onDestroyView, matching the lifetime of the views
        // that refreshFragment changes.
        bus.register(this);

        return rootView;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The ClassCastException is rethrown with the context's description so the failure
            // names the host that does not implement the listener.
            listener = (FragmentListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means callbacks arriving after detach only update views and notify
        // nobody.
        listener = null;
    }

    @SuppressWarnings("deprecation")
    private void addFilterButtons(CongressFilter[] filters, LinearLayout filtersLayout) {
        // Buttons are appended in array order, which keeps the index match that
        // filterClickListener relies on between a button's child index and its filter.
        for (int i=0; i<filters.length; i++) {
            CongressFilter filter = filters[i];
            Button button = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // From Android M the context-free setTextAppearance and the theme-aware
            // getColorStateList are used; older versions get the deprecated variants, hence the
            // SuppressWarnings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                button.setTextAppearance(android.R.style.TextAppearance_Small);
                button.setTextColor(getResources().getColorStateList(R.color.congresses_filters_text_color, null));
            }
            else {
                button.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
                button.setTextColor(getResources().getColorStateList(R.color.congresses_filters_text_color));
            }
            button.setText(filter.getTitle());
            // Removes the button's text transformation, such as all-caps, so filter titles appear
            // as written.
            button.setTransformationMethod(null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            button.setLayoutParams(params);

            // The activated state marks the button for currentFilter, which may be a restored
            // selection rather than the first filter.
            if (i == currentFilter) {
                button.setActivated(true);
            }
            else {
                button.setActivated(false);
            }
            button.setOnClickListener(filterClickListener);

            filtersLayout.addView(button);
        }
    }

    /**
     * Flips the activated state from the old button to the clicked one, then loads the clicked
     * filter.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the already selected filter does nothing, so no reload starts.
            if (currentFilter == filtersLayout.indexOfChild(view)) {
                return;
            }

            Button vb = (Button) view;
            vb.setActivated(true);

            // The old button is found by its index before currentFilter is overwritten below.
            View childView = filtersLayout.getChildAt(currentFilter);
            childView.setActivated(false);

            currentFilter = filtersLayout.indexOfChild(vb);
            selectFilter(currentFilter);
        }
    };

    /**
     * Shows the spinner first; the list or a hint comes back through the TaskCallbacks methods
     * when the load ends.
     */
    private void selectFilter(int i) {
        showLoading();
        taskFragment.load(filters[i], getContext());
    }

    @Override
    public void showEmptyState() {
        // getContext is null once the fragment is detached; the callback is then ignored and views
        // and host are left untouched.
        if (null != getContext()) {
            showHint(getContext().getString(R.string.congresses_no_items));
            notifyNoItems();
        }
    }

    private void showHint(String hintString) {
        hintText.setText(hintString);
        loadingProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
    }

    /**
     * Used after a failed load: items from an earlier load stay on screen, and only an empty or
     * null list is replaced by the hint.
     */
    private void showItemsOrHint(String hintString) {
        if (taskFragment.congresses != null && taskFragment.congresses.size() > 0) {
            showList();
        }
        else {
            showHint(hintString);
        }
    }

    /**
     * Rect cards scroll horizontally in one row and list items vertically; any other layoutType
     * falls through to a grid of spanCount columns.
     */
    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        switch (layoutType) {
            case LAYOUT_RECT_CARDS: {
                LinearLayoutManager manager = new LinearLayoutManager(context);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                return manager;
            }
            case LAYOUT_LIST_ITEMS: {
                LinearLayoutManager manager = new LinearLayoutManager(context);
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                return manager;
            }
        }
        return new GridLayoutManager(context, spanCount);
    }

    /**
     * Loads the given filter without changing currentFilter or the activated button, so a later
     * RefreshEvent reloads the selected filter again.
     */
    public void reloadWithFilter(CongressFilter filter) {
        showLoading();
        taskFragment.load(filter, getContext());
    }

    /**
     * Popup of actions for one congress row; the row's CongressItem is read from the anchor
     * button's tag, which bindItem sets before the click listener.
     */
    public static class OverflowMenu {
        ImageButton anchorButton;
        CongressItem item;
        TaskFragment taskFragment;

        public OverflowMenu(ImageButton button, TaskFragment taskFragment) {
            this.anchorButton = button;
            // Throws if the button's tag is not a CongressItem, so the menu must be built only
            // from buttons that bindItem has tagged.
            this.item = (CongressItem) button.getTag();
            this.taskFragment = taskFragment;
        }

        class OverflowMenuItemListener implements PopupMenu.OnMenuItemClickListener {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Item ids are those added in populateMenu; ids 0 and 2 both go through
                // startCongress, and an unknown id returns false so the click is not consumed.
                switch (menuItem.getItemId()) {
                    case 0:
                    case 2: {
                        taskFragment.startCongress(item.getCongressId(), anchorButton.getContext());
                        return true;
                    }
                    case 3: {
                        taskFragment.removeCongress(item.congress, anchorButton.getContext());
                        return true;
                    }
                    case 1: {
                        CongressInfoDialog dialog = CongressInfoDialog.newInstance(
                                item.getCongress().getLogoUrl(), item.getCongress().getBannerUrl(),
                                item.getCongress().getTitle(), item.getDateText(), item.getCongress().getPlace());
                        // The dialog is shown through the task fragment's activity, since this
                        // static class holds no reference to the congresses fragment.
                        dialog.show(taskFragment.getActivity().getSupportFragmentManager(), "info_dialog_fragment");
                        return true;
                    }
                }
                return false;
            }
        }


        /**
         * The menu is rebuilt from the item's status on each show, so the choices follow the
         * status the item had when the row was last bound.
         */
        public void show() {
            PopupMenu popupMenu = new PopupMenu(anchorButton.getContext(), anchorButton);
            populateMenu(item.getStatus(), popupMenu);
            popupMenu.setOnMenuItemClickListener(new OverflowMenuItemListener());
            popupMenu.show();
        }

        // menu item ids: 0 start, 1 info, 2 download & start, 3 remove
        private void populateMenu(int status, PopupMenu popupMenu) {
            // A status other than 1 to 4 adds no items, and the popup then opens empty.
            switch (status) {
                case 1: {
                    popupMenu.getMenu().add(0, 1, 0, "Info");
                    popupMenu.getMenu().add(0, 2, 1, "Download & start");
                    break;
                }
                case 2: {
                    popupMenu.getMenu().add(0, 1, 0, "Info");
                    break;
                }
                case 3: {
                    popupMenu.getMenu().add(0, 0, 0, "Start");
                    popupMenu.getMenu().add(0, 1, 1, "Info");
                    popupMenu.getMenu().add(0, 3, 2, "Remove");
                    break;
                }
                case 4: {
                    popupMenu.getMenu().add(0, 1, 0, "Info");
                    break;
                }
            }
        }
    }


    @Override
    public void onLoadSucceeded() {
        // The adapter is refreshed only when there are items; an empty result shows the hint and
        // reports no items to the host.
        if (taskFragment.getCongresses() != null && !taskFragment.getCongresses().isEmpty()) {
            adapter.notifyDataSetChanged();
            showList();
            notifyItemsFound();
        }
        else if (null != getContext()) {
            showHint(getContext().getString(R.string.congresses_no_items));
            notifyNoItems();
        }
    }

    @Override
    public void onLoadFailed(Exception e) {
        // After detach the failure is ignored; otherwise the problem text appears only when no
        // earlier items exist.
        if (null != getContext()) {
            showItemsOrHint(getContext().getString(R.string.congresses_problem_text));
        }
    }

    /**
     * Wraps a Congress with the status and download progress shown on its row and a date range
     * text built once from the congress dates.
     */
    public static class CongressItem {
        Congress congress;
        String dateText;
        int progress;
        int status;

        /**
         * These formats are static and shared by all items; each constructor call resets their
         * time zone to Europe/Warsaw before formatting.
         */
        private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy MMM d", Locale.getDefault());
        private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        private static final SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());

        /**
         * Copies the congress from the other item and rebuilds the date text; status and progress
         * keep their current values.
         */
        public void updateFrom(CongressItem item) {
            this.congress = Congress.copyOf(item.getCongress());
            this.dateText = formatDates(congress);
        }

        public void setStatus(int status) {
            this.status = status;
        }
        public void setProgress(int progress) {
            this.progress = progress;
        }

        public CongressItem(Congress congress, int status) {
            this.congress = congress;
            this.status = status;

            TimeZone polishTimeZone = TimeZone.getTimeZone("Europe/Warsaw");
            yearFormat.setTimeZone(polishTimeZone);
            monthDayFormat.setTimeZone(polishTimeZone);
            dayFormat.setTimeZone(polishTimeZone);
            this.dateText = formatDates(congress);

        }
        public Congress getCongress() {
            return congress;
        }

        public int getStatus() {
            return status;
        }

        public int getProgress() {
            return progress;
        }

        public int getCongressId() {
            return congress.getId();
        }

        public String getDateText() {
            return dateText;
        }

        /**
         * Starts with month and day, adding the year in front when the start falls outside the
         * current year, then adds the end as month and day or day only.
         */
        private String formatDates(Congress congress) {
            Date startDate = congress.getStartDate();
            Date endDate = congress.getEndDate();
            SimpleDateFormat firstPart = monthDayFormat;
            if (!isThisYear(startDate)) {
                firstPart = yearFormat;
            }
            // For a start on day 3 and end on day 5 of one month this gives the month, 3 - 5;
            // across months the end keeps its month, as in the start month 30 - the next month 2.
            if (getMonth(startDate) != getMonth(endDate)) {
                return firstPart.format(startDate) + " - " + monthDayFormat.format(endDate);
            }
            else {
                return firstPart.format(startDate) + " - " + dayFormat.format(endDate);
            }
        }
        /**
         * Uses a Calendar in the default time zone, not the Warsaw zone set on the formats.
         */
        private int getMonth(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.MONTH);
        }
        /**
         * Compares the date's year with the current year, both read through default-zone
         * Calendars.
         */
        private boolean isThisYear(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        }

    }

    /**
     * Called by the Otto bus for each posted RefreshEvent while the fragment is registered, and
     * reloads the currently selected filter.
     */
    @Subscribe
    public void refreshFragment(RefreshEvent refreshEvent) {
        showLoading();
        taskFragment.load(filters[currentFilter], getContext());
    }

    /**
     * Reads items directly from the task fragment's congresses list, so it must be notified
     * whenever that list changes; one trailing progress row is added while more pages remain.
     */
    public static class CongressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private TaskFragment taskFragment;
        private CongressesFragment fragment;
        private static final int VIEWTYPE_NORMAL = 0;
        private static final int VIEWTYPE_PROGRESS = 1;

        DisplayImageOptions imageOptions;

        /**
         * Every logo load shows the same placeholder while loading, for an empty URI and on
         * failure, and results are cached in memory and on disk.
         */
        CongressAdapter(TaskFragment tf, CongressesFragment fragment) {
            DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
            imageOptionsBuilder.displayer(new SimpleBitmapDisplayer());
            imageOptionsBuilder.resetViewBeforeLoading(true);
            imageOptionsBuilder.showImageOnLoading(R.drawable.grey_c4me_placeholder);
            imageOptionsBuilder.showImageForEmptyUri(R.drawable.grey_c4me_placeholder);
            imageOptionsBuilder.showImageOnFail(R.drawable.grey_c4me_placeholder);
            imageOptionsBuilder.cacheInMemory(true);
            imageOptionsBuilder.cacheOnDisk(true);
            imageOptions = imageOptionsBuilder.build();

            this.taskFragment = tf;
            this.fragment = fragment;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // The view type picks normal or progress holder, and the fragment's layout type picks
            // the list or rect variant of each layout.
            switch (viewType) {
                case VIEWTYPE_NORMAL: {
                    if (fragment.getLayoutType() == LAYOUT_LIST_ITEMS) {
                        view = inflater.inflate(R.layout.congress_list_item, parent, false);
                    }
                    else {
                        view = inflater.inflate(R.layout.congress_rect_item, parent, false);
                    }
                    viewHolder = new CongressViewHolder(view);
                    break;
                }
                case VIEWTYPE_PROGRESS:
                default: {
                    if (fragment.getLayoutType() == LAYOUT_LIST_ITEMS) {
                        view = inflater.inflate(R.layout.congress_list_progress, parent, false);
                    }
                    else {
                        view = inflater.inflate(R.layout.congress_rect_progress, parent, false);
                    }
                    viewHolder = new ProgressViewHolder(view);
                    break;
                }
            }
            return viewHolder;
        }

        // one extra progress row while more items can still be loaded
        @Override
        public int getItemCount() {
            if (taskFragment != null && taskFragment.congresses != null) {
                // With 10 congresses and more still to load this returns 11, the last position
                // being the progress row; once allLoaded is set it returns 10.
                return taskFragment.congresses.size() + (taskFragment.allLoaded ? 0 : 1);
            }
            return 0;
        }

        /**
         * Both click listeners read the item back from the view's tag, so a recycled view always
         * acts on the item it was last bound to.
         */
        private void bindItem(CongressViewHolder holder, int position) {
            final CongressItem item = taskFragment.congresses.get(position);
            Congress congress = item.getCongress();

            holder.cardView.setTag(item);
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CongressItem item = (CongressItem) v.getTag();
                    taskFragment.startCongress(item.getCongressId(), v.getContext());
                }
            });

            holder.getTitleView().setText(congress.getTitle());
            holder.getDateView().setText(item.getDateText());
            holder.getLocationView().setText(congress.getPlace());
            // The logo is loaded only for a URL that is non-null, non-empty and not the literal
            // text "null"; otherwise the placeholder is set directly.
            if (congress.getLogoUrl() != null && !congress.getLogoUrl().isEmpty() && !"null".equals(congress.getLogoUrl())) {
                ImageLoader.getInstance().displayImage(congress.getLogoUrl(), holder.getLogoView(), imageOptions);
            }
            else {
                holder.getLogoView().setImageResource(R.drawable.grey_c4me_placeholder);
            }

            holder.getMenuButton().setTag(item);
            holder.getMenuButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverflowMenu menu = new OverflowMenu((ImageButton) view, taskFragment);
                    menu.show();
                }
            });

            // Status 1 hides the switcher, 2 shows the progress bar with the item's progress, and
            // 3 and 4 show the offline pin icon; other values leave the switcher as a recycled
            // view had it.
            switch (item.getStatus()) {
                case 1: {
                    holder.getStatusSwitcher().setVisibility(View.GONE);
                    break;
                }
                case 2: {
                    holder.getProgressBar().setProgress(item.getProgress());
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    // showNext is called only when the progress bar is the next child, which
                    // brings it to the front without flipping away when it is already shown.
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.congress_status_progressBar) {
                        holder.getStatusSwitcher().showNext();
                    }
                    break;
                }
                case 3: {
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    holder.getStatusIcon().setImageResource(R.drawable.ic_offline_pin_black_24px);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.status_icon) {
                        holder.getStatusSwitcher().showNext();
                    }
                    break;
                }
                case 4: {
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    holder.getStatusIcon().setImageResource(R.drawable.ic_offline_pin_black_24px);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.status_icon) {
                        holder.getStatusSwitcher().showNext();
                    }
                    break;
                }
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Progress rows have nothing to bind, so only normal rows are filled.
            switch (holder.getItemViewType()) {
                case VIEWTYPE_NORMAL: {
                    bindItem((CongressViewHolder) holder, position);
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The position just past the last congress is the trailing progress row that
            // getItemCount adds while more can be loaded.
            return position == taskFragment.congresses.size() ? VIEWTYPE_PROGRESS : VIEWTYPE_NORMAL;
        }

        /**
         * Holds the loading row's view only; it has no data to bind.
         */
        public static class ProgressViewHolder extends RecyclerView.ViewHolder {

            public ProgressViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
