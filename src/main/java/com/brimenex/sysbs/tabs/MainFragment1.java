/*
 * Builds the home tab: a three-page pager of notice, trans and BBS fragments kept in step with a
 * radio-button tab bar, above a horizontally scrolling strip of banner images with dot indicators.
 * The banner strip is first built from images stored through SysbsSetting. A background thread
 * then asks SysbsWebService for the current list, and a Handler passes the result to
 * onRefreshMainImage, which repaints existing slots and saves the new list. Tapping a banner opens
 * its page in WebViewActivity. The trans and BBS pages load their data only the first time they
 * are selected, tracked by two flags.
 */
package com.brimenex.sysbs.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import net.tsz.afinal.FinalBitmap;
import com.brimenex.common.MyScrollLayout;
import com.brimenex.common.OnViewChangeListener;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SelectMemberActivity;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.Teacher;
import com.brimenex.sysbs.WebViewActivity;
import com.brimenex.sysbs.bbs.CreateBBSActivity;
import com.brimenex.sysbs.trans.TransListActivity;
import com.brimenex.sysbs.trans.TransFragment;
import com.brimenex.sysbs.trans.Transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainFragment1 extends Fragment implements View.OnClickListener,SelectMemberActivity.SelectMemberCallBack,OnViewChangeListener  {

	/**
	 * These three instances are the ones the pager adapter returns, so calling methods on them
	 * reaches the pages actually shown.
	 */
	private NoticeFragment noticefragment = new NoticeFragment();
	private TransFragment transFragment = new TransFragment();
	private BBSFragment bbsfragment = new BBSFragment();

	private View fragmengView;
    private RadioGroup radioGroup;  
    private ViewPager viewPager;
    private ImageView createbbs;
    /**
     * Shared by refreshTrans and onPageSelected, so the trans list is loaded once, whichever of
     * them runs first.
     */
    private boolean firstSelectedTransListFragmentt = true;
    private boolean firstSelectedBBSFragment = true;
    
    private MyScrollLayout scrollLayout;  
    /**
     * Index of the banner now shown; its indicator dot is the one kept disabled.
     */
    private int currentScrollIndex; // 当前焦点

    private LinearLayout pointLLayout;  
    private ImageView[] scrollPointImgs;  
    
    private FinalBitmap finalBitmap;
    private WebServiceStringResult wsRefreshMainImgResult;
    private RefreshMainImgThread refreshMainImgThread;
    private ArrayList<MainImg> mainImageArray;
    
    /**
     * Built together with the fragment, so handleMessage runs on the thread that created the
     * fragment rather than on RefreshMainImgThread.
     */
    private RefreshMainImgHandler  refreshMainImgHandler = new RefreshMainImgHandler(this);
    private MainImgListener            mainImgListener = new MainImgListener();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		fragmengView = inflater.inflate(R.layout.main_fragment_new, null);
		
		createbbs = (ImageView)fragmengView.findViewById(R.id.main_top_createbbs);
		createbbs.setVisibility(View.INVISIBLE);
		createbbs.setOnClickListener(this);
		
		radioGroup = (RadioGroup) fragmengView.findViewById(R.id.main_tab);  
        viewPager = (ViewPager) fragmengView.findViewById(R.id.main_view_pager);  
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());  
        // With three pages, a limit of 3 keeps every page alive while swiping.
        viewPager.setOffscreenPageLimit(3);//保留3个pager
        radioGroup.check(radioGroup.getChildAt(0).getId());
 
		// Tapping a tab moves the pager to the page with the same index; onPageSelected does the
		// reverse, so tab bar and pager stay in step.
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
		
		// The child fragment manager is used because the pages live inside this fragment.
		FragmentManager fragmentManager = getChildFragmentManager();		
		viewPager.setAdapter( new MainFragment1PagerAdapter(fragmentManager));
		
		currentScrollIndex = 0;
        scrollLayout = (MyScrollLayout) fragmengView.findViewById(R.id.ScrollLayout);  
        pointLLayout = (LinearLayout) fragmengView.findViewById(R.id.pointlayout);
        scrollLayout.SetOnViewChangeListener(this);
        scrollLayout.onClickedListener = this.mainImgListener;
        
        // Must run after scrollLayout and pointLLayout are looked up, since it fills both.
        addScrollSubLayouts();
        
		return fragmengView;
	}
	
	/**
	 * Called by MyScrollLayout when the visible banner changes; indices outside 0..childCount-1
	 * are ignored. Example: moving from 0 to 2 re-enables dot 0, disables dot 2 and sets
	 * currentScrollIndex to 2.
	 */
	@Override  
    public void OnViewChange(int view) {  
        if (view < 0) {  
            return;  
        }  
        if (view > scrollLayout.getChildCount() - 1) { // 不能向下循环
            return;  
        } 
        if (currentScrollIndex != view) {  
            scrollPointImgs[currentScrollIndex].setEnabled(true);  
            scrollPointImgs[view].setEnabled(false);  
            currentScrollIndex = view;  
        }  
    }  
	
	/**
	 * Fills the banner strip and the dots from the stored count, then starts the network refresh;
	 * stored images stay on screen until it returns. Each slot first gets its built-in default
	 * background and loads a stored URL only when that URL is non-empty.
	 */
	private void addScrollSubLayouts() {		
		int count,i;
		ImageView img;
		 
		finalBitmap = FinalBitmap.create(this.getActivity());
		
		count = SysbsSetting.getMainImgCount(this.getActivity());
		for ( i = 0; i < count; i++ ) {
			img = new ImageView(this.getActivity());
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setBackgroundResource(SysbsSetting.getDefaultMainImg(i));
			String imageUrl = SysbsSetting.getMainImg(this.getActivity(),i);
			if ( imageUrl.length() != 0 ) {
				finalBitmap.display(img, imageUrl);
			}
			scrollLayout.addView(img);
		}
		
		// One dot per banner, tagged with its index; all are enabled except dot 0, which marks the
		// first banner shown.
		scrollPointImgs = new ImageView[count]; 
		for ( i = 0; i < count; i++ ) {
			img = new ImageView(this.getActivity());
			img.setBackgroundResource(R.drawable.main_page_indicator_bg);   
			img.setPadding(5, 5, 5, 5);   
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(  
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); //新定义LayoutParams，避免所有pointer相互受影响，最后形成同一种pointer
			layoutParams.setMargins(10, 20, 30, 40);   
			img.setLayoutParams(layoutParams); 			
			layoutParams.gravity = Gravity.CENTER_VERTICAL;  
			pointLLayout.addView(img, layoutParams);   
			scrollPointImgs[i] = (ImageView) pointLLayout.getChildAt(i);   
			scrollPointImgs[i].setEnabled(true);   
			scrollPointImgs[i].setTag(Integer.valueOf(i));  
		}
		scrollPointImgs[0].setEnabled(false);
		               
		refreshMainImgThread = new RefreshMainImgThread();	
		refreshMainImgThread.start();
	}
	
	/**
	 * Runs the web-service call off the UI thread and hands its result over through the shared
	 * field wsRefreshMainImgResult.
	 */
	private class RefreshMainImgThread extends Thread {
		@Override
    	public void run() {
            super.run();		               
            
            SysbsWebService ws = new SysbsWebService();
            wsRefreshMainImgResult = ws.refreshMainImg();
            
            // Sent only after the field is set, so the handler reads this call's result.
            refreshMainImgHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Holds an explicit fragment reference; any message, whatever its what value, triggers a
	 * refresh.
	 */
	static class RefreshMainImgHandler extends Handler {
		MainFragment1 mainFragment1;
		
		 RefreshMainImgHandler(MainFragment1 f) {
			 mainFragment1 = f;
		 }
		 
        @Override
		 public void handleMessage(Message msg) {
			 mainFragment1.onRefreshMainImage();
		 }
	}
	
	private void onRefreshMainImage() {
		// The fetch can end after the fragment has left its activity; the settings need one.
		if ( getActivity() == null ) {
			return;
		}
		ImageView v;
		MainImg mainImage;
		
		// A result of 0 counts as success here; any other value leaves the banners as they are. An
		// empty list also leaves the stored settings untouched.
		if ( wsRefreshMainImgResult.result == 0 ) {
			mainImageArray = MainImg.string2MainImgArray(wsRefreshMainImgResult.webServiceResult);
			if ( mainImageArray.size() != 0 ) {
				SysbsSetting.setMainImgCount(this.getActivity(),mainImageArray.size());
				
				// Only slots that already exist are repainted: with 5 new images and 3 slots,
				// images 3 and 4 are saved but not shown now. The id and path of every image are
				// stored by index for the click handler and later builds.
				for ( int i = 0; i < mainImageArray.size(); i++ ) {
					mainImage = mainImageArray.get(i);
					if ( i < scrollLayout.getChildCount() ) {
						v = (ImageView)scrollLayout.getChildAt(i);
						finalBitmap.display(v, mainImage.path);
					}					
					SysbsSetting.setMainImgId(this.getActivity(),i,mainImage.codeId);
					SysbsSetting.setMainImg(this.getActivity(),i,mainImage.path);					
				}
			}
		}		
	}

	/**
	 * Only the create-BBS button is handled here; it is visible only while the BBS page is
	 * selected.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();		
		switch(id) {
		    case R.id.main_top_createbbs:
		    	Intent intent = new Intent(getActivity(), CreateBBSActivity.class);
		    	startActivity(intent);
			break;
		}
	}
	
	/**
	 * Resolves a tapped banner to an id. The fetched list is used while it covers the index;
	 * otherwise the id stored in settings is used. An empty stored id opens nothing.
	 */
	public class MainImgListener implements MyScrollLayout.OnClickedListener {

		@Override
		public void OnClicked(int viewIndex) {
			String   viewID;
			
			if ( mainImageArray != null && viewIndex < mainImageArray.size() ) {
				MainImg  mainImage = mainImageArray.get(viewIndex);
				viewID = mainImage.codeId;
			}
			else {
				viewID = SysbsSetting.getMainImgId(MainFragment1.this.getActivity(),viewIndex);
				if ( viewID.length() == 0 ) {
					return;
				}
			}
			
	    	Intent intent = new Intent(MainFragment1.this.getActivity(), WebViewActivity.class);
	    	// The page URL is the server address, then MAIN_IMG_URL, then the banner id.
	    	String url = "http://" + SysbsSetting.sysbsServerAddr() + SysbsSetting.MAIN_IMG_URL + viewID;
	    	intent.putExtra("url", url);
	    	intent.putExtra("name", "");
	    	MainFragment1.this.startActivity(intent);
	    }
	}
	
	/**
	 * Moves to pager index 1, which the adapter maps to the trans page; the trans list reloads
	 * only when refreshFromNet is true.
	 */
	public void gotoTransList(boolean refreshFromNet) {
		int currentSelectedIndex = 1;
		
        viewPager.setCurrentItem(currentSelectedIndex, true); 
		transFragment.gotoTransList(refreshFromNet);

	}
	
	/**
	 * Loads the trans list once; later calls do nothing because the flag shared with
	 * onPageSelected has been cleared.
	 */
	public void refreshTrans() {
		           
        if ( firstSelectedTransListFragmentt ) {
            transFragment.refreshTrans();
            firstSelectedTransListFragmentt = false;
        }
	}

	@Override
	public void onSelectMemberFinished(List<Teacher> teacherList) {
		Iterator<Teacher> itr = teacherList.iterator();
		if ( itr.hasNext() ) {
        	Intent intent = new Intent(getActivity(), TransListActivity.class);    	
        	intent.putExtra("title", getString(R.string.other_trans));
        	intent.putExtra("filterTimeType", "");
        	intent.putExtra("transFilterIsMutilPage",true);
        	intent.putExtra("transFilterStartTime", "");
        	intent.putExtra("transFilterEndTime", "");
        	intent.putExtra("transFilterState", Transaction.TRANS_STATE_ALL);
        	Teacher teacherFilter = itr.next();
        	intent.putExtra("otherMemberID", teacherFilter.id);
        	startActivity(intent); 
  		}
	}	
	
	/**
	 * Maps pager index to the fixed fragment fields: 0 notice, 1 trans, 2 BBS. Other indices give
	 * null, and getCount keeps the pager within 0..2.
	 */
	private class MainFragment1PagerAdapter extends  FragmentStatePagerAdapter {

		public MainFragment1PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment;
			switch ( index ) {
				case 0:
					fragment = noticefragment;
				    break;
				case 1:
					fragment = transFragment;  
					break;
				case 2:
					fragment = bbsfragment;	
					break;
			default:
				fragment = null;
				break;

			}	
			
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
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
			
			// The create-BBS button shows only on page 2. Pages 1 and 2 fetch their data on their
			// first selection only.
			switch ( index ) {
	    	    case 0:
	    	    	createbbs.setVisibility(View.INVISIBLE);
		    	    break;
	    	    case 1:
	    	    	createbbs.setVisibility(View.INVISIBLE);
        	    	if ( firstSelectedTransListFragmentt ) {
        	            transFragment.refreshTrans();
        	            firstSelectedTransListFragmentt = false;
        	        }
		    	    break;
	    	    case 2:
	    	    	createbbs.setVisibility(View.VISIBLE);
        	    	if ( firstSelectedBBSFragment ) {
        	            bbsfragment.refreshFromWeb();
        	        }
        	    	// Cleared outside the if, so the first selection of page 2 ends first-time
        	    	// loading.
        	    	firstSelectedBBSFragment = false;
				    break;								
			}
		}		
	}
}
