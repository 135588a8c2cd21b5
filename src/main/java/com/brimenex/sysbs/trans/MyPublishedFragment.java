/*
 * Lists the transactions queried for the stored user id, grouped by transaction id, in a
 * pull-to-refresh list. Refresh and load more both call refreshFromWeb, which adds a loading
 * overlay and starts a RefershThread unless one is running. The thread fetches the transactions
 * and posts to RefershHandler, which runs onRefreshResult on the fragment's looper.
 * onRefreshResult parses the reply with Transaction.getTransFromJson, buckets the entries by id
 * into transactionMap, and then sets or notifies the adapter. The adapter shows each bucket as a
 * title row named after its first entry, followed by one row per entry, and getTransPosition maps
 * rows back to entries.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyPublishedFragment extends Fragment implements XListView.IXListViewListener{
	/**
	 * Root of the inflated layout; refreshFromWeb and onRefreshResult find root_layout in it, so
	 * onCreateView must have run before either is called.
	 */
	private View fragmentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    fragmentView = inflater.inflate(R.layout.trans_my_pulished, null);
	    transListView=(XListView)fragmentView.findViewById(R.id.trans_list_view);
        transListView.setDividerHeight(0);
        transListView.setCacheColorHint(Color.TRANSPARENT);
        transListView.setIXListViewListener(this);
        transListView.setPullRefreshEnable(true);
        transListView.setPullLoadEnable(true);
        // A view made again for a surviving fragment gets the adapter it already has.
        if(transListViewAdapter!=null)
            transListView.setAdapter(transListViewAdapter);
        return fragmentView;
    }
	
	@Override
    public void onRefresh(){
	    // The pull indicator stops at once; the loading overlay shows progress while the request
	    // runs.
	    transListView.stopRefresh();
        refreshFromWeb();
    }
	
    @Override
    public void onLoadMore() {
        transListView.stopLoadMore();
        refreshFromWeb();
    }
	
    /**
     * Ignores the message content and always hands control to onRefreshResult on the handler's
     * looper thread.
     */
    static class RefershHandler extends Handler {
        private MyPublishedFragment myPublishedFragment;
        
        RefershHandler(MyPublishedFragment inst) {
            myPublishedFragment = inst;
        }  
        @Override  
        public void handleMessage(Message msg) {
            myPublishedFragment.onRefreshResult();
        }
    }
    
    /**
     * Created with the fragment object, so it uses the looper of the constructing thread.
     */
    private RefershHandler refreshResultHandler = new RefershHandler(this);
    
    /**
     * Runs the blocking query off the UI thread; refreshWSResult is set before the message is
     * sent, so onRefreshResult sees the new reply.
     */
    private class RefershThread extends Thread {  
        @Override  
        public void run() {  
            super.run();                 
            SysbsWebService ws=new SysbsWebService();
            
            String userId = SysbsSetting.getUserId(MyPublishedFragment.this.getActivity());
            
            // Only the user id is a real filter here; the other arguments go as -1, empty strings
            // and 0.
            refreshWSResult = ws.queryAllTrans(-1,"", "", 0, "","", userId);
            refreshResultHandler.sendEmptyMessage(1);  
        }  
    }
    
    
    /**
     * Non-null while a request runs; refreshFromWeb ignores calls until onRefreshResult clears it.
     */
    private RefershThread refershThread;
    private WebServiceStringResult refreshWSResult;
        
    public class TransListViewAdapter extends BaseAdapter {
    
        public TransListViewAdapter(){         
        }
         
        @Override  
        public int getCount() {
            // One title row per map entry plus one row per transaction; has to match
            // getTransPosition.
            if(transactionMap!=null){
                int count=0;
                Iterator<ArrayList<Transaction>> it = transactionMap.values().iterator();
                while(it.hasNext()){
                    ArrayList<Transaction> array=it.next();
                    count += array.size();                  
                }
                // Example: buckets of 3 and 1 transactions give 4 entry rows plus 2 title rows, 6
                // in all.
                count += transactionMap.size();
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
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            TransPosition transPos=getTransPosition(position);
            // A title row carries the bucket's first entry, so the title text is that entry's
            // name.
            if(transPos.isTitle){
                TextView view = (TextView)inflater.inflate(R.layout.common_list_title, null);
                view.setText(transPos.trans.name);
                return view;
            }else{
                // Each call inflates a new view; convertView is not reused, so title and item
                // layouts never get mixed up.
                RelativeLayout itemLayout =(RelativeLayout)inflater.inflate(R.layout.my_published_item, null);
                
                TextView teacherView = (TextView)itemLayout.findViewById(R.id.teacher_text);
                teacherView.setText(transPos.trans.teacherName);
                
                TextView resultView = (TextView)itemLayout.findViewById(R.id.result_text);
                resultView.setText(transPos.trans.questionReplyString);
                
                // Only a bucket's final entry has isLast set, and its separator is hidden before
                // the next title row.
                if(transPos.isLast){
                    View intervalLine =  itemLayout.findViewById(R.id.interval_line);
                    intervalLine.setVisibility(View.INVISIBLE);
                }
                
                return itemLayout;
            }
        }
    }
    
    /**
     * Row lookup result: trans is the entry to show, isTitle marks a bucket's title row, and
     * isLast marks the bucket's final entry row.
     */
    private class TransPosition{
        public Transaction trans;
        public boolean isTitle,isLast;
        public TransPosition(Transaction t, boolean isT, boolean isL){
            trans=t;
            isTitle=isT;
            isLast=isL;
        }
    }
    
    /**
     * Walks the buckets in values() order, one title row and then one row per entry. Example with
     * buckets of 3 and 1: pos 0 is bucket A's title, pos 3 is A's third entry with isLast, pos 4
     * is B's title, pos 5 is B's only entry with isLast. getCount walks the same map, so rows
     * below the count always resolve; past the end the result is null.
     */
    private TransPosition getTransPosition(int pos){
        int countdown= pos;
        
        Iterator<ArrayList<Transaction>> it = transactionMap.values().iterator();
        while(it.hasNext()){
            ArrayList<Transaction> array=it.next();
            --countdown;
            if(countdown<0)
                return new TransPosition(array.get(0),true,false);
            if(countdown<array.size()){
                return new TransPosition(array.get(countdown),
                        false,countdown==array.size()-1);
            }
            countdown-=array.size();
        }
        return null;
    }

    
    private XListView transListView;
    private TransListViewAdapter transListViewAdapter = null; 
    /**
     * Maps transaction id to its entries in reply order; null until the first success and
     * replaced, never edited, on later ones.
     */
    private Map<String,ArrayList<Transaction>> transactionMap = null;
    private void onRefreshResult(){
        // Cleared first, so another refresh can start after this reply whatever its outcome.
        refershThread = null;
        
        RelativeLayout rootLayout = (RelativeLayout)fragmentView.findViewById(R.id.root_layout);
        LoadingUtility.removeLoading(rootLayout);
        
        // A result of 0 counts as success; other values only toast and keep the previous map on
        // screen.
        if(refreshWSResult.result==0){
            ArrayList<Transaction> array=Transaction.getTransFromJson(refreshWSResult.webServiceResult);
            // A new map per reply: entries with equal ids share one bucket in reply order, while
            // bucket order follows HashMap iteration and not the reply.
            transactionMap =  new HashMap<String,ArrayList<Transaction>>();
            
            for(int i=0;i<array.size();++i){
                Transaction t=array.get(i);
                ArrayList<Transaction> subArray=transactionMap.get(t.id);
                if(subArray != null)
                    subArray.add(t);
                else{
                    subArray = new ArrayList<Transaction>();
                    subArray.add(t);
                    transactionMap.put(t.id, subArray);
                }
            }
            
            // Made on the first success only (onCreateView hands it to a new view); later results
            // just notify, since the adapter reads transactionMap directly.
            if(transListViewAdapter==null){
                transListViewAdapter=new TransListViewAdapter();
                transListView.setAdapter(transListViewAdapter);
            }
            else
                transListViewAdapter.notifyDataSetChanged();
            
        }else
            utility.showToast(getActivity(), R.string.refresh_my_trans_failed);
    }
    
    public void refreshFromWeb(){
        if(refershThread==null){
            RelativeLayout rootLayout = (RelativeLayout)fragmentView.findViewById(R.id.root_layout);
            LoadingUtility.addLoading(getActivity(), rootLayout);
            
            refershThread=new RefershThread();
            refershThread.start();
        }
    }
}
