/*
 * Hosts three pages in a ViewPager (the transaction list, my published and my info) and keeps them
 * in step with a RadioGroup tab bar in both directions. The top buttons act on the list page, open
 * a filter dialog, or start TransNewActivity. Each dialog choice starts TransListActivity with its
 * own filter extras, or first goes through SelectMemberActivity. Pages 1 and 2 load from the web
 * on their first selection only. Page 0 loads once, through refreshTrans.
 */
package com.brimenex.sysbs.trans;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SelectMemberActivity;
import com.brimenex.sysbs.Teacher;

import java.util.ArrayList;
import java.util.List;

public class TransFragment extends Fragment implements View.OnClickListener,
		SelectMemberActivity.SelectMemberCallBack {

	private ViewPager viewPager;
	private View fragmengView;
	private RadioGroup radioGroup;
	/**
	 * The pages are created once with this fragment and handed out by getItem, so the fragment can
	 * call refreshFromWeb and showCalendarCard on the same instances the pager shows.
	 */
	private TransListFragment transListFragment = new TransListFragment();
	private MyPublishedFragment myPublishedFragment = new MyPublishedFragment();
	private MyInfoFragment myInfoFragment = new MyInfoFragment();

	/**
	 * These one-time flags make each page load from the web only the first time it is needed.
	 */
	private boolean firstSelectedTransListFragmentt = true;
	private boolean firstSelectedMyInfoFragment = true;
	private boolean firstSelectedMyPublishedFragment = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragmengView = inflater.inflate(R.layout.transaction_fragment, null);

		// These are the default filters for the embedded list: no begin or end time, a single
		// page, the "on" state only, and the current day.
		transListFragment.transFilterBeginTime = "";
		transListFragment.transFilterEndTime = "";
		transListFragment.transFilterIsMutilPage = false;
		transListFragment.transFilterState = Transaction.TRANS_STATE_ON;
		transListFragment.filterTimeType = "curDay";

		fragmengView.findViewById(R.id.top_calendar).setOnClickListener(this);
		fragmengView.findViewById(R.id.top_more).setOnClickListener(this);
		fragmengView.findViewById(R.id.top_add).setOnClickListener(this);

		radioGroup = (RadioGroup) fragmengView.findViewById(R.id.trans_tab);

		viewPager = (ViewPager) fragmengView
				.findViewById(R.id.trans_view_pager);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// There are only three pages, so a limit of 3 keeps every page alive instead of letting
		// the pager destroy and rebuild it.
		viewPager.setOffscreenPageLimit(3); // 最大缓存页面
		// 默认选中第一个分页
		radioGroup.check(radioGroup.getChildAt(0).getId());

		// The listener is added after the first tab is checked, so that initial check does not
		// move the pager.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// 循环判断单选按钮的id是否和选中的id相等
						for (int i = 0; i < radioGroup.getChildCount(); i++) {
							// A tab's child index is used as the page index, so the tabs must be
							// in the same order as the pages in getItem.
							if (radioGroup.getChildAt(i).getId() == checkedId) {
								// 将符合条件的单选按钮的索引传递过去，让viewpager显示相应的页面
								viewPager.setCurrentItem(i, true);
								break;// 找到id就跳出循环
							}
						}
					}
				});

		FragmentManager fragmentManager = getChildFragmentManager();
		// Pages nested inside this fragment need the child fragment manager, not the activity's
		// manager.
		viewPager.setAdapter(new TransFragmentPagerAdapter(fragmentManager));

		return fragmengView;

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.top_calendar:
			transListFragment.showCalendarCard();
			break;
		case R.id.top_more:

			AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					getActivity());
			builder.setTitle(R.string.please_select);

			String[] items = { getString(R.string.week_trans),
					getString(R.string.moon_trans),
					getString(R.string.all_trans),
					getString(R.string.other_trans),
					getString(R.string.cancel) };
			// The position passed to the listener matches the order of items; the last one, cancel
			// (4), has no case below and only closes the dialog.
			builder.setItems(items, new MoreSelectClickListener());
			builder.create().show();
			break;
		case R.id.top_add:
			Intent intent = new Intent(getActivity(), TransNewActivity.class);
			startActivity(intent);
			break;
		}
	}

	private class MoreSelectClickListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
			case 0:
				Intent intent = new Intent(getActivity(),
						TransListActivity.class);
				intent.putExtra("title", getString(R.string.week_trans));
				intent.putExtra("filterTimeType", "curweek");
				// The week and month choices use one page and an empty time range, and rely on
				// filterTimeType alone. The "all" choice below instead turns on multi-page with no
				// time type.
				intent.putExtra("transFilterIsMutilPage", false);
				intent.putExtra("transFilterStartTime", "");
				intent.putExtra("transFilterEndTime", "");
				intent.putExtra("otherMemberID", "");
				intent.putExtra("transFilterState", Transaction.TRANS_STATE_ALL);

				startActivity(intent);
				break;
			case 1:
				intent = new Intent(getActivity(), TransListActivity.class);
				intent.putExtra("title", getString(R.string.moon_trans));
				intent.putExtra("filterTimeType", "curmonth");
				intent.putExtra("transFilterIsMutilPage", false);
				intent.putExtra("transFilterStartTime", "");
				intent.putExtra("transFilterEndTime", "");
				intent.putExtra("otherMemberID", "");
				intent.putExtra("transFilterState", Transaction.TRANS_STATE_ALL);
				startActivity(intent);
				break;
			case 2:
				intent = new Intent(getActivity(), TransListActivity.class);
				intent.putExtra("title", getString(R.string.all_trans));
				intent.putExtra("filterTimeType", "");
				intent.putExtra("transFilterIsMutilPage", true);
				intent.putExtra("transFilterStartTime", "");
				intent.putExtra("transFilterEndTime", "");
				intent.putExtra("otherMemberID", "");
				intent.putExtra("transFilterState", Transaction.TRANS_STATE_ALL);
				startActivity(intent);
				break;
			case 3:
				intent = new Intent(getActivity(), SelectMemberActivity.class);
				intent.putExtra("singleSelect", true);
				// This registers an empty list and this fragment under the two keys before
				// starting the picker in single-select mode. The picked members come back through
				// onSelectMemberFinished.
				ActivityDataMap.addActivityData("SELECT_MEMBERS",
						new ArrayList<Teacher>());
				ActivityDataMap.addActivityData("SELECT_MEMBERS_CALLBACK",
						TransFragment.this);
				startActivity(intent);
				break;
			}
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {

			// This keeps the tab bar in step when the user swipes. The onCheckedChanged it fires
			// only asks for the page that is already shown.
			radioGroup.check(radioGroup.getChildAt(index).getId());

			switch (index) {
			case 0:
				// The calendar button is shown only on the list page and hidden on the other two.
				fragmengView.findViewById(R.id.top_calendar).setVisibility(
						View.VISIBLE);
				break;
			case 1:
				fragmengView.findViewById(R.id.top_calendar).setVisibility(
						View.INVISIBLE);

				if (firstSelectedMyPublishedFragment) {
					myPublishedFragment.refreshFromWeb();
					firstSelectedMyPublishedFragment = false;
				}

				break;
			case 2:
				// On the first visit this loads from the web, and the flag is cleared below, so
				// later visits reuse the loaded data.
				if (firstSelectedMyInfoFragment)
					myInfoFragment.refreshFromWeb();
				fragmengView.findViewById(R.id.top_calendar).setVisibility(
						View.INVISIBLE);
				firstSelectedMyInfoFragment = false;
				break;

			}

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	private class TransFragmentPagerAdapter extends
			FragmentStatePagerAdapter {

		public TransFragmentPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int index) {
			// getCount keeps the index between 0 and 2, so the null default is never returned.
			Fragment fragment = null;
			switch (index) {
			case 0:
				fragment = transListFragment;
				break;
			case 1:
				fragment = myPublishedFragment;
				break;
			case 2:
				fragment = myInfoFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	/**
	 * Switches to the list page, and reloads its data only when refresh is true.
	 */
	public void gotoTransList(boolean refresh) {
		viewPager.setCurrentItem(0, true);
		if (refresh)
			transListFragment.refreshFromWeb();
	}

	public void refreshTrans() {
		// Only the first call loads the list; later calls do nothing.
		if (firstSelectedTransListFragmentt) {
			transListFragment.refreshFromWeb();
			firstSelectedTransListFragmentt = false;
		}
	}

	@Override
	public void onSelectMemberFinished(List<Teacher> teacherList) {
		// Only the first member is used, because of the break below; an empty list starts nothing.
		for (Teacher teacher : teacherList) {

			Intent intent = new Intent(getActivity(), TransListActivity.class);
			intent.putExtra("title", getString(R.string.other_trans));
			intent.putExtra("filterTimeType", "");
			intent.putExtra("transFilterIsMutilPage", true);
			intent.putExtra("transFilterStartTime", "");
			intent.putExtra("transFilterEndTime", "");
			intent.putExtra("transFilterState", Transaction.TRANS_STATE_ALL);
			intent.putExtra("otherMemberID", teacher.id);
			startActivity(intent);
			break;
		}

	}
}
