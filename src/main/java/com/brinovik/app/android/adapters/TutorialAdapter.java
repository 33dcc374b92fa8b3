/*
 * Supplies the pages of a tutorial ViewPager, building each page fragment from the picture and
 * title resources at the same index.
 */
package com.brinovik.app.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brinovik.app.android.R;
import com.brinovik.app.android.fragments.TutorialItemFragment;

public class TutorialAdapter extends FragmentPagerAdapter
{
    protected static int[] pictures = {
            R.drawable.ic_logo
    };
    protected static int[] titles = {
            R.string.live_broadcast_and_instant
    };

    /**
     * Page count, now one; it must not exceed the length of pictures or titles, since getItem
     * indexes both with the position.
     */
    private int mCount = 1;

    public TutorialAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        return TutorialItemFragment.newInstance(pictures[position], titles[position]);
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Pages carry no title, so any attached tab strip shows blank labels.
        return "";
    }
}
