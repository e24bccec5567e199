package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.model.BlogEntry;

/**
 * Pager over the blog entries held by the application manager. It also supports deleting entries
 * while paging.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class BlogEntriesPagerFragment extends BaseFragment
{
    //region constants
    private static final String TAG = "BlogEntriesPagerFrag";
    //endregion

    //region fields
    private PagerAdapter adapter = null;
    private ViewPager pager = null;

    private List<BlogEntry> blogs = new ArrayList<>();
    private int selectedIdx = 0;
    //endregion

    //region fragment lifecycle events

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Arguments must be set before this runs. A missing "idx" opens the first page.
        selectedIdx = getArguments().getInt("idx", 0);
    }

    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState)
    {
        // With no selected org or no container, an empty view is returned and pager stays unset.
        if (getApplicationManager().getSelectedOrg() == null || container == null)
            return new View(getActivity());

        View view = inf.inflate(R.layout.pager, container, false);

        pager = (ViewPager)view.findViewById(R.id.pager);
        setUpView();

        return view;
    }
    //endregion

    //region behavior methods

    @Override
    public void setUpView()
    {
        if (getApplicationManager().getSelectedOrg() == null ||
                getActivity() == null)
            return;

        blogs = getApplicationManager().getBlogEntries();

        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        // The requested index is honoured only once. After that selectedIdx is -1.
        if (selectedIdx >= 0)
        {
            if (blogs == null || blogs.size() <= selectedIdx)
            {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");

                // the index isn't in our list. don't crash, but rather fall back and close it
                if (getActivity() != null)
                    getActivity().finish();
            }
            else
            {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            }

            // clear out our selected value once we've handled it
            selectedIdx = -1;
        }
    }
    //endregion

    //region private utility methods
    private void setActionBarTitle(int idx)
    {
        // Returns quietly before the adapter exists or when detached. Action bar failures are only
        // logged.
        if (adapter == null || getActivity() == null)
            return;

        try
        {
            ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(adapter.getPageTitle(idx));
                // getPageSubtitle always returns null, so the subtitle is cleared.
                actionBar.setSubtitle(adapter.getPageSubtitle(idx));
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to set action bar title: " + e.getMessage());
        }
    }

    // Removes one entry and rebinds the pager. An invalid position or an empty list only logs.
    public void deleteItemAt(int position)
    {
        if (blogs.isEmpty() || position < 0 || position >= blogs.size())
        {
            Log.e(TAG, "Unable to delete item; position is invalid or list is empty");
            return;
        }

        if (blogs.size() > 1)
        {
            // only move the pager manually when the item being deleted is the one shown
            // and there are other items to scroll to
            if (position == pager.getCurrentItem())
            {
                // When deleting the shown last entry, the pager moves back one page. For a middle
                // entry it moves forward one page, and after removal that entry takes the deleted
                // index, where the pager follows it. Example: deleting 2 of 5 moves to 3, which
                // then becomes 2. A shown first entry is not moved.
                boolean deletingLast = (position == blogs.size() - 1);
                if (deletingLast)
                {
                    // deleting the last item, go back to the previous one
                    pager.setCurrentItem(position - 1, true);
                    setActionBarTitle(position - 1);
                }
                else if (position != 0)
                {
                    // otherwise, unless it's the first item, go forward to the next one
                    pager.setCurrentItem(position + 1, true);
                    setActionBarTitle(position + 1);
                }
            }
        }

        try
        {
            // remove the item and rebind
            blogs.remove(position);
            // getItemPosition returns POSITION_NONE, so every page is rebuilt against the shifted
            // positions.
            adapter.notifyDataSetChanged();
            if (pager.getCurrentItem() > position)
                pager.setCurrentItem(pager.getCurrentItem() - 1, false);

            // mark the full list as needing to be refreshed
            getApplicationManager().setRefreshBlogList(true);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while attempting to remove blog item from pager: " + e.getMessage());
        }

        // If the list ends up empty, the activity is finished.
        if (blogs.size() == 0)
        {
            // if we ever remove everything, just close the pager fragment
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    public class PagerAdapter extends FragmentStatePagerAdapter
    {
        Context context;

        public PagerAdapter(Context c, FragmentManager fm)
        {
            // Only the page in view is resumed.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            context = c;
        }

        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);

            setActionBarTitle(position);

            // set the title of the BlogEntryDetailFragment
            try
            {
                // getItem builds a new BlogEntryDetailFragment for this position. Any failure here
                // only logs.
                Fragment fragment = getItem(position);
                // The host activity must be a BaseActivity.
                ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
                ((BlogEntryDetailFragment)fragment).updateTitle(actionBar);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Failed to invoke fragment's updateTitle()");
            }
        }

        @Override
        public int getCount()
        {
            // blogs must not be null once this adapter is attached.
            return blogs.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return BlogEntryDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // An out-of-range position or a missing title gives an empty title.
            if (blogs != null &&
                    position < blogs.size() &&
                    position >= 0)
            {
                BlogEntry b = blogs.get(position);
                if (b != null && b.getBlogTitle() != null)
                {
                    return b.getBlogTitle();
                }
            }
            return "";
        }

        public CharSequence getPageSubtitle(int position)
        {
            return null;
        }

        // always report POSITION_NONE so pages are recreated when the data set changes
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }
    //endregion
}
