/*
 * Shows the articles stored in the application manager as swipeable pages, one RSSDetailFragment
 * per position. The starting page comes from the "idx" argument and is applied once in setUpView;
 * if it is out of range, the host activity is finished. The action bar title follows the current
 * page through setPrimaryItem, and the subtitle is fixed from the "PageSubtitle" argument.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pkmmte.pkrss.Article;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.model.Organization;

public class RSSPagerFragment extends BaseFragment {

    private final static String TAG = "RSSPagerFragment";

    private ViewPager pager;
    private PagerAdapter adapter = null;

    private List<Article> messages = new ArrayList<>();

    /**
     * Set to -1 after its first use so a later setUpView does not jump back to the starting page.
     */
    private int selectedIdx = 0;
    private String pageSubtitle = null;

    public RSSPagerFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        selectedIdx = getArguments().getInt("idx", 0);
        pageSubtitle = getArguments().getString("PageSubtitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null || parent == null) {
            return new View(this.getActivity());
        }

        View v = inflater.inflate(R.layout.pager, parent, false);
        pager = v.findViewById(R.id.pager);

        setUpView();

        return v;
    }

    @Override
    public void setUpView() {
        if (getApplicationManager().getSelectedOrg() == null ||
                getActivity() == null) {
            return;
        }

        // The shared list that the feed fragment stored; the pager's page count and titles all
        // read it.
        this.messages = getApplicationManager().getRSSItems();

        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        if (selectedIdx >= 0) {
            // For example, an idx of 5 with only 3 stored articles logs the error and closes the
            // activity instead of opening a page that does not exist.
            if (messages == null || messages.size() <= selectedIdx) {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity() != null)
                    getActivity().finish();
            } else {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            }

            selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int position){
        // The cast requires the host activity to be a BaseActivity.
        ActionBar bar = ((BaseActivity) getActivity()).getSupportActionBar();
        bar.setTitle(adapter.getPageTitle(position));
        bar.setSubtitle(this.pageSubtitle);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            // Only the page on screen is resumed; neighbouring pages are created but stay started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container,
                                   int position,
                                   @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // Called when a page becomes the current one, so the title changes on every swipe.
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is passed to the detail fragment.
            return RSSDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";
            int index = position;

            // A position outside the list, or an article without a title, gives an empty title.
            if (messages != null && index < messages.size() && index >= 0) {
                Article rssItem = messages.get(index);
                if (rssItem != null && rssItem.getTitle() != null) {
                    pageTitle = rssItem.getTitle();
                }
            }

            return pageTitle;
        }
    }
}
