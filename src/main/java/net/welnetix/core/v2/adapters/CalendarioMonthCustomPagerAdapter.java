/*
 * Pages a view pager through a fixed four CalendarioDateCustomGridFragment pages. getFragments
 * builds the list on its first call and getItem serves pages from it by position. A list given to
 * setFragments replaces it and needs at least four entries, or getItem fails for the missing
 * positions.
 */
package net.welnetix.core.v2.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import net.welnetix.core.v2.ui.CalendarioDateCustomGridFragment;

public class CalendarioMonthCustomPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<CalendarioDateCustomGridFragment> fragments;

    public ArrayList<CalendarioDateCustomGridFragment> getFragments() {
        if (fragments == null){
            fragments = new ArrayList<CalendarioDateCustomGridFragment>();
            for(int i =0; i< getCount();i++){
                CalendarioDateCustomGridFragment fragment = new CalendarioDateCustomGridFragment();
                fragments.add(fragment);
            }
        }

        return fragments;
    }

    public void setFragments(ArrayList<CalendarioDateCustomGridFragment> fragments) {
        this.fragments = fragments;
    }

    public CalendarioMonthCustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragments().get(position);
    }

    @Override
    public int getCount() {
        // Fixed page count; getFragments creates exactly this many fragments.
        return 4;
    }

}
