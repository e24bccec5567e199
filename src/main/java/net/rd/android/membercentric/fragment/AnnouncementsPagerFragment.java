/*
 * Shows the selected organization's announcements as swipeable pages, one detail fragment per list
 * position, starting at the index passed in the "idx" argument. onCreateView inflates the pager
 * and calls setUpView, which loads the announcements from the application manager, binds a state
 * pager adapter, and jumps once to the starting index, finishing the activity if that index lies
 * past the list. Whenever the adapter makes a page primary, it calls back into the fragment to put
 * that page's subject in the action bar title and a cached organization name in the subtitle. The
 * inner adapter reads the fragment's messages field directly, so both share that one list.
 */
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
import net.rd.android.membercentric.model.Announcement;

public class AnnouncementsPagerFragment extends BaseFragment
{
    //region constants
    private static final String TAG = "AnncPagerFrag";
    //endregion

    //region fields
    private PagerAdapter adapter = null;
    private ViewPager pager;

    private List<Announcement> messages = new ArrayList<>();
    /**
     * Page to open on first setup; read from the arguments in onCreate and set to -1 once
     * setUpView has handled it, so a later setUpView call leaves the user's current page alone.
     */
    private int selectedIdx = 0;
    /**
     * Worked out on the first title update and reused for every page after that.
     */
    private String pageSubtitle = null;
    //endregion

    //region fragment lifecycle events

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Falls back to the first page when the caller passed no "idx".
        selectedIdx = getArguments().getInt("idx", 0);
    }


    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState)
    {
        // With no selected organization or no parent container there is nothing to page through,
        // so an empty placeholder view is returned and pager stays unset.
        if (getApplicationManager().getSelectedOrg() == null || container == null)
            return new View(getActivity());

        View view = inf.inflate(R.layout.pager, container, false);

        pager = (ViewPager) view.findViewById(R.id.pager);
        // pager has to be assigned first, because setUpView sets the adapter on it.
        setUpView();

        return view;
    }
    //endregion


    //region behavior methods
    @Override
    public void setUpView()
    {
        if (getApplicationManager().getSelectedOrg() == null)
            return;

        if (getActivity() == null)
            return;

        messages = getApplicationManager().getAnnouncements();

        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        if (selectedIdx >= 0)
        {
            // Valid indexes run from 0 to size - 1; with 3 messages, an index of 3 fails here
            // because 3 <= 3.
            if (messages == null || messages.size() <= selectedIdx)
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
        if (adapter == null)
            return;

        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(adapter.getPageTitle(idx));
        //cache the page's subtitle
        if (pageSubtitle == null)
        {
            // Precedence is the app name in a branded build, else a non-empty branded name that
            // isn't the text "null", else this long name.
            pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();

            String brandedName = getApplicationManager().getSelectedOrg().getBrandedName();
            if (getApplicationManager().isBrandedVersion())
            {
                pageSubtitle = getString(R.string.app_name);
            }
            else if (brandedName != null && brandedName.length() > 0 && !brandedName.equals("null"))
            {
                pageSubtitle = brandedName;
            }
        }
        actionBar.setSubtitle(pageSubtitle);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter
    {
        Context context;

        public PagerAdapter(Context c, FragmentManager fm)
        {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            context = c;
        }

        /**
         * The pager calls this as a page settles, so the title follows swipes and not only the
         * starting selection.
         */
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);

            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is passed in; the detail fragment gets an index, not the
            // Announcement object.
            AnnouncementDetailFragment fragment = AnnouncementDetailFragment.newInstance(position);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            Announcement a = null;
            if (messages != null &&
                    position < messages.size() &&
                    position >= 0)
            {
                a = messages.get(position);
                if (a != null && a.getSubject() != null)
                {
                    return a.getSubject();
                }
            }
            // Out-of-range positions, null entries and missing subjects all give an empty title.
            return "";
        }
    }
    //endregion
}
