/*
 * Shows the sub-transactions of one parent transaction as a timeline list: a start row with the
 * parent's start time, one row per sub-transaction, and an end row with the parent's end time.
 * onCreate takes the parent from ActivityDataMap and the optional otherMemberID extra, then calls
 * refreshFromWeb, which later pulls call again. A RefershThread requests getSubTrans for the
 * parent id and a user id, and RefershHandler brings onRefreshResult back to the activity's
 * looper. There the parsed list replaces subTransArray. Tapping a sub-transaction row opens
 * TransNewActivity.showDetail for it.
 */
package com.brimenex.sysbs.trans;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import java.util.ArrayList;

public class SubTransActivity extends Activity implements 
        View.OnClickListener,XListView.IXListViewListener,AdapterView.OnItemClickListener{
    
    public static final String SUB_TRANS_PARENT_KEY ="SUB_TRANS_PARENT_KEY";
    
    private XListView transListView;
    private Transaction transParent=null;
    
    /**
     * Optional member id from the intent; when null or empty the stored user id is queried
     * instead, and it is passed unchanged to showDetail.
     */
    public String otherMemberID;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sub_trans_activity);

        findViewById(R.id.top_back).setOnClickListener(this); 
        
        transListView = (XListView)findViewById(R.id.trans_list_view);     
        transListView.setOnItemClickListener(this);
        transListView.setDividerHeight(0);
        transListView.setCacheColorHint(Color.TRANSPARENT);
        transListView.setIXListViewListener(this);
        transListView.setPullRefreshEnable(true);
        transListView.setPullLoadEnable(true);
        
        otherMemberID=getIntent().getStringExtra("otherMemberID");
        
        // The parent is handed over through ActivityDataMap and removed in finish(), so it has to
        // be stored under this key before the activity starts.
        transParent = (Transaction)ActivityDataMap.getActivityData(SUB_TRANS_PARENT_KEY);
        
        // The first fetch; the adapter is set only when a successful reply arrives, so the list
        // stays empty until then.
        refreshFromWeb();

    }

    @Override
    public void finish() {
        super.finish();
        // The entry goes when the screen closes; a screen only recreated (e.g. on rotation) still finds it.
        ActivityDataMap.removeActivityData(SUB_TRANS_PARENT_KEY);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
        case R.id.top_back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The row id is the adapter's position: row 0 is the start row and size+1 the end row.
        if(id<1 || id>subTransArray.size())
            return;
        // Example with 3 sub-transactions: ids 1 to 3 open indexes 0 to 2, while the start row 0
        // and the end row 4 are ignored.
        TransNewActivity.showDetail(this, subTransArray.get((int)id-1), otherMemberID);
    }
    
    @Override
    public void onRefresh(){
        transListView.stopRefresh();
        refreshFromWeb();
    }

    @Override
    public void onLoadMore() {
        transListView.stopLoadMore();
        refreshFromWeb();
    }
    
    public void refreshFromWeb(){
        // While a request is in flight the field is set, so further pulls are dropped until
        // onRefreshResult clears it.
        if(refershThread==null){
            RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
            LoadingUtility.addLoading(this, rootLayout);
            
            refershThread=new RefershThread();
            refershThread.start();
        }
    }
    
    /**
     * Created with the activity object, so it posts onRefreshResult to the constructing thread's
     * looper.
     */
    private RefershHandler refreshResultHandler = new RefershHandler(this);
    private WebServiceStringResult refreshWSResult;
    private RefershThread refershThread;
    
    private void onRefreshResult(){
        // Cleared before the result check, so a failed reply still lets the next pull start a
        // request.
        refershThread = null;
        
        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
        LoadingUtility.removeLoading(rootLayout);
        
        if(refreshWSResult.result==0){
            // The list is replaced as a whole; the adapter reads this field on every call, so
            // after the first set a notify is enough.
            subTransArray = Transaction.getTransFromJson(refreshWSResult.webServiceResult);
            if(transListViewAdapter==null){
                transListViewAdapter=new TransListViewAdapter();
                transListView.setAdapter(transListViewAdapter);   
            }
            else
                transListViewAdapter.notifyDataSetChanged();
            
            // An empty reply still installs the adapter, which then shows only the start and end
            // rows, and a toast tells the user there are no sub-transactions.
            if(subTransArray.size()==0){
                utility.showToast(this, R.string.no_sub_trans);
            }
            
        }else
            utility.showToast(this, R.string.refresh_sub_trans_failed);
    }
    
    /**
     * Runs onRefreshResult for every message on the handler's looper thread; the message content
     * is not read.
     */
    static class RefershHandler extends Handler 
    {
        private SubTransActivity subTransActivity;

        RefershHandler(SubTransActivity inst) {
            subTransActivity = inst;
        }

        @Override
        public void handleMessage(Message msg) {
            subTransActivity.onRefreshResult();
        }
    }
    
    private class RefershThread extends Thread
    {
        @Override
        public void run() {
            super.run();
            SysbsWebService ws = new SysbsWebService();
           
            String userId;
            // A null or empty otherMemberID falls back to the stored user id.
            if(otherMemberID==null || otherMemberID.length()==0)
                userId=SysbsSetting.getUserId(SubTransActivity.this);
            else
                userId=otherMemberID;
            
            // Needs transParent set from ActivityDataMap in onCreate; refreshWSResult is written
            // before the message that makes onRefreshResult read it.
            refreshWSResult = ws.getSubTrans(transParent.id,userId);
            refreshResultHandler.sendEmptyMessage(1);  
        }
    }
    
    public class TransListViewAdapter extends BaseAdapter 
    {    
        public TransListViewAdapter(){         
        }
         
        @Override  
        public int getCount() {
            // Always two more than the number of items, for the start and end rows: 3 items give 5
            // rows, and none or null give 2.
            return subTransArray==null?2:subTransArray.size()+2;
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
            LayoutInflater inflater = LayoutInflater.from(SubTransActivity.this);
            RelativeLayout  itemLayout;
            // Row 0 is the start row; with no items row 1 is the end row; otherwise rows 1 to size
            // show the item at position-1 and row size+1 is the end row.
            if(position==0){
                itemLayout =(RelativeLayout)inflater.inflate(R.layout.trans_begin_item, null); 
                TextView timeView = (TextView)itemLayout.findViewById(R.id.time_text);
                // Every shown time drops its first two characters, so each time string must be at
                // least two characters long or substring throws.
                timeView.setText(transParent.startTime.substring(2));
            } else if(subTransArray == null || subTransArray.size()==0 || position==subTransArray.size()+1){
                itemLayout =(RelativeLayout)inflater.inflate(R.layout.trans_end_item, null);
                TextView timeView = (TextView)itemLayout.findViewById(R.id.time_text);
                timeView.setText(transParent.endTime.substring(2));
            }else{
                Transaction t = subTransArray.get(position-1);
                itemLayout =(RelativeLayout)inflater.inflate(R.layout.trans_sub_item, null); 
                
                TextView titleView = (TextView)itemLayout.findViewById(R.id.title_text);
                titleView.setText(t.name);
                
                TextView describeView = (TextView)itemLayout.findViewById(R.id.describe_text);
                describeView.setText(t.desc);
                
                TextView beginView = (TextView)itemLayout.findViewById(R.id.begin_time);
                beginView.setText(t.startTime.substring(2));
                
                TextView endView = (TextView)itemLayout.findViewById(R.id.end_time);
                endView.setText(t.endTime.substring(2));
            }
            
            return itemLayout;
        }
    }
    
    /**
     * Starts as an empty list rather than null, so onItemClick can call size() before the first
     * reply.
     */
    private ArrayList<Transaction> subTransArray=new ArrayList<Transaction>();
    private TransListViewAdapter transListViewAdapter = null;
}
