/*
 * Shows info for the stored user id as a pull-to-refresh list of titled groups fetched from the
 * web service. Both pull gestures call refreshFromWeb, which adds a loading overlay and starts a
 * RefershThread unless one is still running. The thread stores the service reply in
 * refreshWSResult and posts a message to RefershHandler. The handler then runs onRefreshResult on
 * the looper of the thread that built the fragment. onRefreshResult clears the thread field,
 * removes the overlay, parses the reply into InfoTrans groups and swaps them into infoList. The
 * adapter flattens the groups into rows, one title row per group followed by one row per line, and
 * getInfoTransPosition maps a row back to its group.
 */
package com.brimenex.sysbs.trans;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoFragment extends Fragment implements XListView.IXListViewListener{
	
	/**
	 * Root of the inflated layout; refreshFromWeb and onRefreshResult look up root_layout in it,
	 * so onCreateView has to run before either.
	 */
	private View fragmentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    fragmentView = inflater.inflate(R.layout.trans_my_info, null);
	    infoListView=(XListView)fragmentView.findViewById(R.id.info_list_view);
	    infoListView.setDividerHeight(0);
	    infoListView.setCacheColorHint(Color.TRANSPARENT);
	    // Refresh and load more both end in refreshFromWeb, so load more fetches the whole list
	    // again rather than a further page.
	    infoListView.setIXListViewListener(this);
	    infoListView.setPullRefreshEnable(true);
	    infoListView.setPullLoadEnable(true);
	    // A view made again for a surviving fragment gets the adapter it already has.
	    if(infoListViewAdapter!=null)
	        infoListView.setAdapter(infoListViewAdapter);
        return fragmentView;
    }
	
	@Override
    public void onRefresh(){
	    // The list's pull indicator is stopped at once; while the request runs, the loading
	    // overlay shows progress instead.
	    infoListView.stopRefresh();
	    refreshFromWeb();
	}

    @Override
	public void onLoadMore() {
	    infoListView.stopLoadMore();
	    refreshFromWeb();
	}
    
    /**
     * Every message, whatever its what value, just runs onRefreshResult on the handler's looper
     * thread.
     */
    static class RefershHandler extends Handler {
        private MyInfoFragment myInfoFragment;
        
        RefershHandler(MyInfoFragment inst) {
            myInfoFragment = inst;
        }  
        @Override  
        public void handleMessage(Message msg) {
            myInfoFragment.onRefreshResult();
        }
    }  
  
    /**
     * Performs the blocking web service call off the UI thread; refreshWSResult is written before
     * the message is sent, and onRefreshResult reads it only after that message arrives.
     */
    private class RefershThread extends Thread {  
        @Override  
        public void run() {  
            super.run();                 
            SysbsWebService ws=new SysbsWebService();
            refreshWSResult = ws.queryInfoTrans(SysbsSetting.getUserId(MyInfoFragment.this.getActivity()));
            refreshResultHandler.sendEmptyMessage(1);  
        }  
    }
    
    /**
     * Created with the fragment object, so it is bound to the looper of the thread that
     * constructed the fragment.
     */
    private RefershHandler refreshResultHandler = new RefershHandler(this);
    private WebServiceStringResult refreshWSResult;
    /**
     * Non-null while a request is in flight; refreshFromWeb starts nothing while it is set, so
     * pulls made during a request are dropped.
     */
    private RefershThread refershThread;
    /**
     * Null until the first successful parse; getCount returns 0 rows while it is null.
     */
    private List<InfoTrans> infoList = null;
    private XListView infoListView;
    private InfoListViewAdapter infoListViewAdapter = null;
    private void onRefreshResult(){
        // Cleared first, so a new refresh can start even when the reply fails or parsing returns
        // early below.
        refershThread = null;
        
        RelativeLayout rootLayout = (RelativeLayout)fragmentView.findViewById(R.id.root_layout);
        LoadingUtility.removeLoading(rootLayout);
        
        // A result of 0 counts as success; any other value only shows the failure toast and keeps
        // the previous list on screen.
        if(refreshWSResult.result==0){
            // Parsed into a fresh list, so a JSON error part way through leaves infoList
            // unchanged.
            List<InfoTrans> newInfoList = new ArrayList<InfoTrans>();
            try {
                JSONArray jsonArray = new JSONArray(refreshWSResult.webServiceResult);
                InfoTrans infoTrans = null;
                for(int i=0; i < jsonArray.length(); i++ ){
                    JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                    // A ctype of "0" opens a new group whose title is the content; any other ctype
                    // adds its content as a line to the most recently opened group, so reply order
                    // decides grouping. Example: ctypes 0,1,1,0,1 give two groups with 2 and 1
                    // lines.
                    if(jsonObj.getString("ctype").equals("0")){
                        infoTrans = new InfoTrans();
                        infoTrans.title=jsonObj.getString("content");
                        newInfoList.add(infoTrans);
                    }
                    else{
                        infoTrans.infoList.add(jsonObj.getString("content"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                utility.showToast(getActivity(), R.string.refresh_myinfo_failed);
                return;              
            }
            infoList=newInfoList;
            // The adapter is made on the first successful result only (onCreateView hands it to a new
            // view); after that it reads the replaced infoList field, so a notify is enough.
            if(infoListViewAdapter==null){
                infoListViewAdapter=new InfoListViewAdapter();
                infoListView.setAdapter(infoListViewAdapter);
            }
            else
                infoListViewAdapter.notifyDataSetChanged();
            
        }else
            utility.showToast(getActivity(), R.string.refresh_myinfo_failed);
    }
    
    public void refreshFromWeb(){
        if(refershThread==null){
            RelativeLayout rootLayout = (RelativeLayout)fragmentView.findViewById(R.id.root_layout);
            LoadingUtility.addLoading(getActivity(), rootLayout);
            
            refershThread=new RefershThread();
            refershThread.start();
        }
    }
    
    /**
     * Row lookup result: position 0 is the group's title row, and a position n of 1 or more is the
     * group's line at index n-1.
     */
    private class InfoTransPosition{
        public InfoTrans info;
        public int position;
        public InfoTransPosition(InfoTrans infoTrans, int pos){
            info=infoTrans;
            position=pos;
        }
    }
    
    /**
     * Walks the groups, using one row for each title and then one per line. Example with groups of
     * 2 and 1 lines: pos 0 gives the first title, pos 2 gives the first group at position 2 (its
     * second line), pos 3 gives the second title, pos 4 gives the second group at position 1. Rows
     * past the end return null.
     */
    private InfoTransPosition getInfoTransPosition(int pos){
        int countdown= pos;
        
        Iterator<InfoTrans> it = infoList.iterator();
        while(it.hasNext()){
            InfoTrans info=it.next();
            --countdown;
            if(countdown<0)
                return new InfoTransPosition(info, 0);
            if(countdown<info.infoList.size()){
                return new InfoTransPosition(info, countdown+1);
            }
            countdown-=info.infoList.size();
        }
        return null;
    }
    
    public class InfoListViewAdapter extends BaseAdapter {
    
        public InfoListViewAdapter(){         
        }
         
        @Override  
        public int getCount() {
            if(infoList!=null){
                int count=0;
                Iterator<InfoTrans> it = infoList.iterator();
                while(it.hasNext()){
                    InfoTrans info=it.next();
                    count += info.infoList.size();                  
                }
                // Uses the same arithmetic as getInfoTransPosition, all lines plus one title per
                // group; groups of 2 and 1 lines give 5 rows.
                count += infoList.size();
                return count;
            }
            return 0;
         }  
           
        @Override  
        public Object getItem(int position) {  
            return null;  
        }  
  
        @Override  
        public long getItemId(int position) {  
            return position;  
        }  
  
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh view and leaves convertView unused, so the two row
            // layouts never meet a recycled view of the other kind.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            InfoTransPosition infoTransPosition=getInfoTransPosition(position);
            if(infoTransPosition.position==0){
                TextView view = (TextView)inflater.inflate(R.layout.common_list_title, null);
                view.setText(infoTransPosition.info.title);
                return view;
            }else{
                LinearLayout itemLayout =(LinearLayout)inflater.inflate(R.layout.my_info_item, null);
                
                TextView titleView = (TextView)itemLayout.findViewById(R.id.title_text);
                String infoString=infoTransPosition.info.infoList.get(infoTransPosition.position-1);
                titleView.setText(infoString);
                
                // The position equals the line count only on the group's last line, whose
                // separator is hidden before the next title row.
                if(infoTransPosition.position==infoTransPosition.info.infoList.size()){
                    View intervalLine =  itemLayout.findViewById(R.id.interval_line);
                    intervalLine.setVisibility(View.INVISIBLE);
                }
                
                return itemLayout;
            }
        }
    }
}
