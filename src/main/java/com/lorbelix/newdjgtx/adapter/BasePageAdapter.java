/*
 * Feeds a pager from two parallel lists, fragments and titles, read by position. Callers Clear the
 * adapter, then fill it with addFragment or addNullFragment. getItemPosition returns
 * POSITION_NONE, so the pager recreates every page on a data-set change instead of keeping old
 * fragments.
 */
package com.lorbelix.newdjgtx.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorbelix.newdjgtx.bean.MatchListBean;
import com.lorbelix.newdjgtx.fragment.NewsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 竞猜的分页：每个日期一页赛事列表（NewsFragment），标题为日期标签。
 */
public class BasePageAdapter extends FragmentStatePagerAdapter {

	private FragmentActivity activity;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private List<String> titles = new ArrayList<String>();

	public BasePageAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
	}

	/**
	 * Both lists are cleared together so their indexes stay in step.
	 */
	public void Clear() {
		fragments.clear();
		titles.clear();
	}

	/**
	 * lists and dates are read at the same index as tabTitles, so each must be at least as long or
	 * get throws IndexOutOfBoundsException; extra entries are ignored.
	 */
	public void addFragment(List<String> tabTitles, List<List<MatchListBean>> lists, List<String> dates) {
		for (int i = 0; i < tabTitles.size(); i++) {
			fragments.add(new NewsFragment(activity, lists.get(i), dates.get(i)));
			titles.add(tabTitles.get(i));
		}
	}

	/** 没有数据时的一个空页 */
	public void addNullFragment() {
		// The empty page gets a null list and an empty date and title.
		fragments.add(new NewsFragment(activity, null, ""));
		titles.add("");
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// Without this, fragments from before a Clear could be shown again after the lists were
		// refilled.
		return POSITION_NONE;
	}
}
