/*
 * Hosts the app's four main tabs in a ViewPager kept in step with a radio-button bar: the home
 * MainFragment1, a trans query page, and two module grids read from info.xml and more.xml. On
 * creation it also handles a clicked push notification. A notice message opens NoticeActivity; any
 * other message jumps to the trans list inside the home tab after two seconds. The activity
 * registers itself with PushMsgManager, so gotoTransView and startPushMsgActivity can be called
 * from there.
 */
package com.brimenex.sysbs.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.RadioGroup;

import com.brimenex.common.IntroductionSetting;
import com.brimenex.sysbs.MainActivity;
import com.brimenex.sysbs.ModuleActivityFactory;
import com.brimenex.sysbs.PushMsgManager;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.group.Group;
import com.brimenex.sysbs.notice.NoticeActivity;
import com.brimenex.sysbs.query.QueryFragment;

public class MainTabActivity extends FragmentActivity {
	private RadioGroup radioGroup;  
    private ViewPager viewPager;
    private MainFragment1  mainFragment = new MainFragment1();
    private ModuleListFregment infoFregment = new ModuleListFregment();
    private ModuleListFregment moreFragment = new ModuleListFregment();
    private QueryFragment queryFragment = new QueryFragment();
    Handler handlerGotoTransView = new Handler();
    /**
     * Switches to the trans list with a network refresh, then removes any still-queued copy of
     * itself.
     */
    Runnable runnableGotoTransView = new Runnable() {
		
		@Override
		public void run() {
			gotoTransView(true);
			handlerGotoTransView.removeCallbacks(runnableGotoTransView);			
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.main_tab);
        
        // The fragments are configured before the adapter is set, so each holds its settings when
        // the pager creates its view.
        queryFragment.SetModuleID(ModuleActivityFactory.MODULE_TRANS_QUERY);
        queryFragment.SetBackBtnVisible(false);
        
        infoFregment.SetModuleListXmlFile("info.xml");
        moreFragment.SetModuleListXmlFile("more.xml");
        	                		
		viewPager = (ViewPager) findViewById(R.id.main_view_pager);
		
		FragmentManager fragmentManager = getSupportFragmentManager();		
		viewPager.setAdapter( new MainFragmentPagerAdapter(fragmentManager));
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());  
        // With four pages, a limit of 4 keeps every page alive.
        viewPager.setOffscreenPageLimit(4);//保留4个pager
		
		IntroductionSetting.setIntroductionType(IntroductionSetting.INTRODUCTION_SHOW_HEADLINE, this);
		
		radioGroup = (RadioGroup) findViewById(R.id.rg_tab);  
		radioGroup.check(radioGroup.getChildAt(0).getId());
 
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < radioGroup.getChildCount(); i++) {
					if (radioGroup.getChildAt(i).getId() == checkedId) {
						viewPager.setCurrentItem(i, true);
						break;
					}
				}
			}
		});	
		
		// A clicked notification is handled once: the flag is cleared afterwards so it is not
		// acted on again.
		if ( PushMsgManager.isNotificationClicked() ) {
			if ( PushMsgManager.isNoticeMsg() ) {
				startPushMsgActivity();
			}
			else {
				// Non-notice messages reach the trans list through runnableGotoTransView after 2 *
				// 1000 ms.
				handlerGotoTransView.postDelayed(runnableGotoTransView, 2 * 1000);
			}
			PushMsgManager.setNotificationClicked(false);
		}
		PushMsgManager.setMainTabActivity(this);
		
		Group.refreshGroup(this.getApplicationContext(),null);
	}
	
	/**
	 * Selects page 0, the home fragment, then has it switch its own pager to the trans list.
	 */
	public void gotoTransView(boolean refreshTransFromNet) {
		viewPager.setCurrentItem(0, true);
		mainFragment.gotoTransList(refreshTransFromNet);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Resets the first-create flag on MainActivity whenever this activity finishes.
		MainActivity.firstCreate = true;
	}
	
	public void startPushMsgActivity() {
    	Intent intent = new Intent(this, NoticeActivity.class);
    	startActivity(intent);
	}

	/**
	 * Index 0 is mainFragment, 1 the query page, 2 the info modules and 3 the more modules; other
	 * indices give null.
	 */
	private class MainFragmentPagerAdapter extends  FragmentStatePagerAdapter {

		public MainFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment;
			switch ( index ) {
				case 0:
					fragment = mainFragment;
				    break;
				case 1:
					fragment = queryFragment;
					break;
				case 2:
					fragment = infoFregment;
					break;
				case 3:
					fragment = moreFragment;
					break;
			default:
				fragment = null;
				break;

			}	
			
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {			 
		}

		@Override
		public void onPageSelected(int index) {
		    //获取索引为index的RadioButton
			radioGroup.check(radioGroup.getChildAt(index).getId());
		}		
	}
}
