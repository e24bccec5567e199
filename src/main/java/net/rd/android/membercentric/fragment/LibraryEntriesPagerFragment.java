/*
 * Swipes through the document list held by the application manager, one LibraryEntryDetailFragment
 * per position, starting at the "idx" argument. setUpView reads the list, attaches a new adapter,
 * jumps to the starting page and sets the action bar title; from then on setPrimaryItem updates
 * the title whenever a page becomes current.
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
import net.rd.android.membercentric.model.LibraryDocument;

public class LibraryEntriesPagerFragment extends BaseFragment {

    private static final String TAG = "LibraryEntriesPagFrag";

    private ViewPager pager;
    private List<LibraryDocument> documents = new ArrayList<>();
    private PagerAdapter adapter = null;

    /**
     * Starting page, used by the first setUpView and then set to -1 so that later calls keep the
     * current page.
     */
    private int selectedIdx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        } else {
            View v = inflater.inflate(R.layout.pager, container, false);
            pager = (ViewPager) v.findViewById(R.id.pager);
            setUpView();
            return v;
        }
    }

    @Override
    public void setUpView() {
        if (getApplicationManager().getSelectedOrg() != null && getActivity() != null) {
            documents = getApplicationManager().getLibraryDocuments();
            adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
            pager.setAdapter(adapter);
            if (selectedIdx >= 0) {
                // An index outside the list closes the activity, e.g. idx 5 with 5 documents.
                if (documents != null && (documents.size() > selectedIdx)) {
                    pager.setCurrentItem(selectedIdx);
                    setActionBarTitle(selectedIdx);
                } else {
                    Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                    if (getActivity() != null) getActivity().finish();
                }
                selectedIdx = -1;
            }
        }
    }

    private void setActionBarTitle(int position) {
        ActionBar actionbar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionbar.setTitle(((PagerAdapter) pager.getAdapter()).getPageTitle(position));
        actionbar.setSubtitle(((PagerAdapter) pager.getAdapter()).getPageSubtitle(position));
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context = null;
        public PagerAdapter(Context c, FragmentManager fm) {
            // Only the page on screen is resumed; neighbouring pages are kept at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            context = c;
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            setActionBarTitle(position);
        }
        @Override
        public int getCount() {
            return documents.size();
        }
        @Override
        public Fragment getItem(int position) {
            // Only the position is passed to the detail fragment.
            return LibraryEntryDetailFragment.newInstance(position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // An out-of-range position or a missing title gives an empty string.
            if (documents == null || position >= documents.size() || position < 0) return "";
            LibraryDocument d = documents.get(position);
            if (d == null || (d.getDocumentTitle() == null)) {
                return "";
            } else {
                return d.getDocumentTitle();
            }
        }
        /**
         * Always null, so setActionBarTitle clears any subtitle.
         */
        public CharSequence getPageSubtitle(int position) {
            return null;
        }
    }
}
