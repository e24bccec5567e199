/*
 * Shows the stored events one per page and starts on the index passed as "idx". setUpView reads
 * the list saved by EventsFragment through the application manager and builds a pager adapter on
 * the child fragment manager. It moves to the requested page once, then sets selectedIdx to -1 so
 * later calls keep the current page. The action bar title follows the visible page through the
 * adapter's setPrimaryItem callback.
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
import net.rd.android.membercentric.model.Event;

public class EventsPagerFragment extends BaseFragment {

    private static final String TAG = "EventsPagerFragment";

    private List<Event> messages = new ArrayList<Event>();
    private int selectedIdx = 0;
    private String pageSubtitle = null;

    private ViewPager pager;

    public EventsPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // getArguments is used without a null check, so the fragment must be created with an
        // arguments bundle; a missing "idx" key means the first page.
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getApplicationManager().getSelectedOrg() != null && container != null) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.pager, container, false);
            pager = (ViewPager) v.findViewById(R.id.pager);
            // Called only after pager has been assigned, since setUpView sets its adapter.
            setUpView();
            return v;
        }
        return new View(getActivity());
    }

    @Override
    public void setUpView() {
        if (getApplicationManager().getSelectedOrg() != null && getActivity() != null) {
            // This is the list EventsFragment saved in its setUpView, so "idx" refers to positions
            // in it.
            messages = getApplicationManager().getEvents();
            // initialize pager
            PagerAdapter pagerAdapter = new PagerAdapter(getActivity(), getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
            // With 3 stored events and idx 3, or with no list at all, the index is out of range
            // and the hosting activity is finished instead of showing a page.
            if (selectedIdx >= 0 && (messages == null || messages.size() <= selectedIdx)) {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
                // -1 marks the starting index as used, so a later setUpView does not jump back to
                // it.
                selectedIdx = -1;
            }
            else if (selectedIdx >= 0) {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
                selectedIdx = -1;
            }
        }
    }

    private void setActionBarTitle(int idx) {
        // set activity title/action bar accordingly
        BaseActivity a = (BaseActivity)getActivity();
        ActionBar actionBar = a.getSupportActionBar();
        PagerAdapter pagerAdapter = (PagerAdapter) pager.getAdapter();
        actionBar.setTitle(pagerAdapter.getPageTitle(idx));
        // The subtitle is worked out once and cached: the app name for a branded build, otherwise
        // a branded name that is non-empty and not the text "null", otherwise the org's long name.
        if (pageSubtitle == null) {
            pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();
            String brandedName = getApplicationManager().getSelectedOrg().getBrandedName();
            if (getApplicationManager().isBrandedVersion()) {
                pageSubtitle = getString(R.string.app_name);
            }
            else if (brandedName != null && brandedName.length() > 0 && !brandedName.equals("null")) {
                pageSubtitle = brandedName;
            }
        }
        actionBar.setSubtitle(pageSubtitle);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page's fragment; the
            // others stay started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this as the visible page changes, which keeps the title in step with
            // swipes.
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is given only its position in the stored list.
            return EventDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An empty title is returned for a position outside the list or an event without a
            // title.
            String title = "";
            if (messages != null && position < messages.size() && position >= 0) {
                Event event = messages.get(position);
                if (event != null && event.getTitle() != null) {
                    title = event.getTitle();
                }
            }
            return title;
        }

    }

}
