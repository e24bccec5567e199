/*
 * Pages through the application manager's volunteer opportunities, one
 * VolunteerOpportunityDetailFragment per position, starting at the index given in the "idx"
 * argument. setUpView rebuilds the adapter from the current list, keeps the page in view, and
 * applies the starting index once before setting it to -1. Each time the adapter reports a new
 * primary page, the action bar title changes to that opportunity's title, and the subtitle is
 * worked out once and cached.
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
import net.rd.android.membercentric.model.VolunteerOpportunity;

/***
 * A pager fragment for viewing volunteer opportunities and applying/withdrawing as needed
 */
public class VolunteerPagerFragment extends BaseFragment {

    private static final String TAG = "VolPagerFrag";

    private PagerAdapter adapter = null;
    private ViewPager pager;
    /**
     * Shared with the adapter, whose getCount and getPageTitle read this field; reassigning it in
     * setUpView changes what the adapter reports.
     */
    private List<VolunteerOpportunity> opportunities = new ArrayList<>();
    /**
     * Starting page. It becomes -1 once applied, so later setUpView calls keep the user's current
     * page.
     */
    private int selectedIdx = 0;
    private String pageSubtitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Get the extras
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In this placeholder case setUpView is never called and pager stays unassigned.
        if (getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.pager, container, false);

        pager = v.findViewById(R.id.pager);

        // Runs after pager is found, because setUpView reads and sets its current item.
        setUpView();

        return v;
    }

    @Override
    public void setUpView() {
        if (getApplicationManager().getSelectedOrg() == null || getActivity() == null) {
            return;
        }

        opportunities = getApplicationManager().getVolunteerOpportunities();

        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());

        // A new adapter starts the pager at its first page, so the page in view is set again.
        int currentItem = pager.getCurrentItem();
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentItem);

        // The initial index is only applied once
        if (selectedIdx >= 0) {
            // A missing list, or an index at or past its size, finishes the activity; for example,
            // idx 3 with three opportunities has no page. The index is reset to -1 in both
            // branches.
            if (opportunities == null || opportunities.size() <= selectedIdx) {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            }
            selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int pos) {
        // Returns early if no adapter has been built yet, since the title comes from it.
        if (adapter == null) { return; }

        ActionBar bar = ((BaseActivity) getActivity()).getSupportActionBar();
        bar.setTitle(adapter.getPageTitle(pos));

        // The subtitle is computed only the first time and cached for later pages. A branded build
        // uses the app name; otherwise a non-empty branded name other than "null" is used;
        // otherwise the organization's long name.
        if (pageSubtitle == null) {
            pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();

            // Prefer the app name for branded builds, otherwise the organization's branded name
            String brandedName = getApplicationManager().getSelectedOrg().getBrandedName();
            if (getApplicationManager().isBrandedVersion()) {
                pageSubtitle = getString(R.string.app_name);
            } else if (brandedName != null
                    && brandedName.length() > 0
                    && !brandedName.equals("null")) {
                pageSubtitle = brandedName;
            }
        }

        bar.setSubtitle(pageSubtitle);
    }

    /**
     * Provides data to the pager; delegates creating fragments and manages the list of opportunities
     * to display
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            // With this behavior only the current page's fragment is resumed, so a detail page's
            // onResume redraw runs when that page becomes current.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this when the shown page changes, so the action bar title follows
            // swipes.
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return opportunities.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page's position is passed as its index, so the detail page reads the same list
            // entry the title comes from.
            return VolunteerOpportunityDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position out of range, a null entry or a null title gives an empty title.
            if (opportunities != null && position < opportunities.size() && position >= 0) {
                VolunteerOpportunity opp = opportunities.get(position);
                if (opp != null && opp.getTitle() != null) {
                    return opp.getTitle();
                }
            }
            return "";
        }
    }

}
