/*
 * Runs a searchable, filterable list on the FirebaseFlexibleAdapter held in mAdapter. The search
 * text and the FilterService filters for the list's type drive the adapter's filtering, and a
 * badge on the filter menu icon shows the filtered count. On stop, up to 100 adapter values are
 * handed to the host activity's cache. It also works through a stack of prompts offering ID form
 * generation, showing one snackbar at a time. A Yes opens a naming dialog that writes an entry
 * through FirebaseUpdateHelper, and dismissing the snackbar or closing the dialog moves on to the
 * top pending prompt.
 */
package com.client.clearplan.cleardata.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.adapters.FirebaseFlexibleAdapter;
import com.client.clearplan.cleardata.common.CountDrawable;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.events.PicturesEvent;
import com.client.clearplan.cleardata.objects.filter.Filter;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.services.FilterService.FILTERABLE_LISTS;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

public class BaseListFragment<T extends IFlexible, F> extends Fragment implements
        SearchView.OnQueryTextListener, FlexibleAdapter.OnUpdateListener {

    /**
     * Milliseconds passed to filterItems after a search-text change.
     */
    protected static final long DELAY = 300L;

    protected FirebaseFlexibleAdapter<T, F> mAdapter;

    protected SearchView mSearchView;

    protected DatabaseReference mDatabaseRef;

    protected RecyclerView mRecyclerView;

    protected FILTERABLE_LISTS type;

    protected Snackbar snackbar;
    private Snackbar idActionSnackbar;
    private boolean isIDPDFGenerationConfDialOpen;
    /**
     * Static, so one value is shared by every instance of this class and its subclasses.
     */
    protected static PicturesEvent picturesEvent;
    protected FilteredItemCache<F> mFilteredItemCache;

    /**
     * Pending ID prompts. The top entry is shown next, and a shown entry is removed when its
     * snackbar is dismissed.
     */
    protected Stack<IDActionSnackbarWrapper> idActions = new Stack<>();

    /**
     * Implemented by the host context, which keeps one filtered list per list type.
     */
    public interface FilteredItemCache<F> {
        void SetFilteredItemCache(FILTERABLE_LISTS filterable_lists, List<F> filteredList);
        List<F> GetFilteredItemCache(FILTERABLE_LISTS filterable_lists);
    }

    protected boolean active;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement FilteredItemCache; otherwise this cast throws
        // ClassCastException during attach.
        mFilteredItemCache = (FilteredItemCache<F>) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;

        // The adapter itself, not the fragment, receives EventBus events while the fragment is
        // started. mAdapter must therefore be set before onStart.
        EventBus.getDefault().register(mAdapter);
    }

    @Override
    public void onStop() {
        // The cache gets a subList of at most 100 values: with 250 values, indices 0 to 99 are
        // saved, and with 30 values all 30 are saved.
        super.onStop();

        // Cache the first 100 adapter values
        mFilteredItemCache
                .SetFilteredItemCache(type,
                        mAdapter.getValues()
                                .subList(0, Math.min(mAdapter.getValues().size(), 100)));

        active = false;
        EventBus.getDefault().unregister(mAdapter);

        // Pending ID prompts do not survive a stop.
        handleIDActionSnackbarOnStop();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning true from the change handler also stops SearchView from running its own submit
        // action.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only filter if the search text has changed.
        if (mAdapter.hasNewFilter(newText)) {
            Log.d("onQueryTextChange newText: " + newText);
            mAdapter.setFilter(newText);
            mAdapter.filterItems(DELAY);
        }
        return true;
    }

    @Override
    public void onUpdateEmptyView(int size) {
        // The badge gets the new size only while a filter for this type is set; otherwise it is
        // left as it was.
        if (FilterService.getInstance().isAnyFilterSet(type)) {
            setCount(String.valueOf(size));
        }
    }

    /**
     * An item passes only when FilterService accepts it for this list's type. The type field is
     * read each time the filter runs, not when the filter is added.
     */
    public void setupFilter() {
        mAdapter.addFilter(new Filter<F>() {
            @Override
            public boolean runFilter(F item) {
                return FilterService.getInstance().checkFilters(type, item);
            }
        });
    }

    protected Menu menu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that setCount can update the badge after the menu has been created.
        this.menu = menu;

        // Cleans the menu items before inflating
        menu.clear();
        inflater.inflate(R.menu.menu_lineups_list_actions, menu);

        initSearchView();

        // The filter icon is shown only when a filter is set, and then carries the adapter's
        // current count if the adapter exists.
        if(FilterService.getInstance().isAnyFilterSet(type)){
            menu.findItem(R.id.lineups_list_action_filter).setVisible(true);
            if(mAdapter != null)
                setCount(String.valueOf(mAdapter.getItemCount()));
        } else {
            menu.findItem(R.id.lineups_list_action_filter).setVisible(false);
        }
    }

    private void initSearchView() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.lineups_list_action_search);
        if (item != null) {
            // Both handlers return true, so the search item is always allowed to expand and
            // collapse.
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                // Called when SearchView is collapsing
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }

                // Called when SearchView is expanding
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });

            mSearchView = (SearchView) MenuItemCompat.getActionView(item);
            mSearchView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
            // The keyboard shows a Done action and never switches to fullscreen.
            mSearchView.setImeOptions(
                    EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            mSearchView.setQueryHint(getString(R.string.action_search));
            mSearchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            mSearchView.setOnQueryTextListener(this);
        }
    }

    public void setCount(String count) {
        // Does nothing until a menu containing the filter item exists.
        if(menu == null)
            return;

        MenuItem menuItem = menu.findItem(R.id.lineups_list_action_filter);
        if(menuItem == null)
            return;

        // Expects the filter icon to be a LayerDrawable with an ic_group_count layer. A
        // CountDrawable already in that layer is reused; anything else is replaced.
        LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

        // Update LayerDrawable's CountDrawable
        CountDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_group_count);
        if (reuse != null && reuse instanceof CountDrawable) {
            badge = (CountDrawable) reuse;
        } else {
            badge = new CountDrawable();
        }

        badge.setCount(count);
        // mutate keeps the badge change from reaching other drawables that share this icon's
        // state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_group_count, badge);
    }

    /**
     * Adds the same gap under every row, including the last.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpaceHeight;

        public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = verticalSpaceHeight;
        }
    }

    /**
     * One pending prompt: the vin and filename passed on to the ID processor entry, and the form
     * name suggested in the prompt and the dialog.
     */
    public static class IDActionSnackbarWrapper {

        public final String filename;
        public final String formname;
        public final String vin;

        public IDActionSnackbarWrapper(String vin, String filename, String formname) {
            this.vin = vin;
            this.filename = filename;
            this.formname = formname;
        }
    }

    protected void launchIDActionSnackbar(final IDActionSnackbarWrapper idActionSnackbarWrapper) {
        // Only one prompt is shown at a time. A call made while one is on screen is ignored, and a
        // wrapper already in idActions stays there for a later dismissal to show.
        if (idActionSnackbar != null && idActionSnackbar.isShown()) {
            return;
        }

        String message = "Do you need a form created for the this ID - " + idActionSnackbarWrapper.formname + "?";
        // Snackbar.make throws IllegalArgumentException when it finds no suitable parent from the
        // given view. The parent fragment must exist here.
        try {
            idActionSnackbar = Snackbar
                .make(getParentFragment().getView(), message, Snackbar.LENGTH_LONG);
        } catch (IllegalArgumentException e) {
            // No usable parent view; drop the pending actions
            idActions.clear();
            return;
        }

        idActionSnackbar.setAction("Yes!", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes opens the naming dialog. Its open flag then stops the dismiss callback from
                // showing the next prompt.
                launchIDPDFGenerationConfirmationDialog(idActionSnackbarWrapper);
            }
        });

        idActionSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // The dismissed prompt's own entry is removed; prompts pushed while it showed stay.
                // The next one appears only if the confirmation dialog is not open, since
                // closing the dialog launches it instead.
                if (!idActions.isEmpty()) {
                    // Stack.remove matches by equals, which this wrapper does not override, so
                    // only this exact instance is removed.
                    idActions.remove(idActionSnackbarWrapper);
                }
                if (!isIDPDFGenerationConfDialOpen && !idActions.isEmpty()) {
                    launchIDActionSnackbar(idActions.peek());
                }
            }
        });

        idActionSnackbar.setActionTextColor(Color.WHITE);
        // Both the message text and the action text are forced to white.
        TextView tv = (TextView) idActionSnackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);

        idActionSnackbar.show();
    }

    /**
     * While the dialog is open, no new prompt is launched from the snackbar callback. Either
     * button, or closing it with back or an outside tap, clears the flag and shows the next
     * pending prompt.
     */
    private void launchIDPDFGenerationConfirmationDialog(final IDActionSnackbarWrapper idActionSnackbarWrapper) {
        isIDPDFGenerationConfDialOpen = true;

        // Holds the latest dialog input. With alwaysCallInputCallback it is updated on every edit,
        // so the positive button reads the current text.
        final Map<String, String> map = new HashMap<>(1);
        String formname = idActionSnackbarWrapper.formname;

        new MaterialDialog.Builder(getContext())
            .title("Optional")
            .positiveText("Generate PDF")
            .negativeText("Cancel")
            .alwaysCallInputCallback()
            .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_cleardata_arrows_gray))
            .content("You can leave it blank to assign a random name for the ID form")
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input("Form Name", formname, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {
                    map.put("input", input.toString());
                }
            })
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    String name = map.get("input");
                    // Blank or whitespace-only input falls back to the suggested name; for
                    // example, "  " becomes formname.
                    if (name == null || name.trim().isEmpty()) {
                        name = idActionSnackbarWrapper.formname;
                    }
                    // Records the vin, the filename and the chosen name through
                    // FirebaseUpdateHelper, then shows a toast.
                    FirebaseUpdateHelper.addIDProcessorEntry(idActionSnackbarWrapper.vin, idActionSnackbarWrapper.filename, name);

                    Toast.makeText(
                        getContext(), "ID form processing has started. You should see it in forms soon",
                        Toast.LENGTH_LONG
                    ).show();

                    isIDPDFGenerationConfDialOpen = false;
                    // The flag was just cleared, so this only checks for a pending prompt.
                    if (!isIDPDFGenerationConfDialOpen && !idActions.isEmpty()) {
                        launchIDActionSnackbar(idActions.peek());
                    }
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    isIDPDFGenerationConfDialOpen = false;
                    if (!isIDPDFGenerationConfDialOpen && !idActions.isEmpty()) {
                        launchIDActionSnackbar(idActions.peek());
                    }
                }
            })
            .cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isIDPDFGenerationConfDialOpen = false;
                    if (!idActions.isEmpty()) {
                        launchIDActionSnackbar(idActions.peek());
                    }
                }
            })
            .show();
    }

    private void handleIDActionSnackbarOnStop() {
        // Pending prompts are cleared before the dismiss, so the dismiss callback finds the stack
        // empty and shows nothing more.
        idActions.clear();
        if (idActionSnackbar != null && idActionSnackbar.isShown()) {
            idActionSnackbar.dismiss();
        }
    }

}
