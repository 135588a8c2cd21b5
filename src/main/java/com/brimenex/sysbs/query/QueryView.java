/*
 * Shows a paged, searchable list of query results for one module and opens a web page for a tapped
 * row. onCreate loads the module's settings through QueryXmlParser, wires the search box, list and
 * top buttons, then starts the first request; pull-to-refresh, load-more, search and filter
 * changes all call into refreshFromWeb. A background RefershThread sends the module id, user,
 * page, search text and filter values to the web service and signals RefershHandler. Its
 * onRefreshResult parses the JSON rows into queryResultArrayList on the handler's thread and
 * refreshes QueryAdapter. refershThread and refreshAgain together keep at most one request in
 * flight.
 */
package com.brimenex.sysbs.query;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import net.tsz.afinal.FinalBitmap;
import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.ModuleActivityFactory;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.WebViewActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryView implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener{

    /**
     * Set before onCreate to choose the module; if still null, onCreate reads it from the
     * launching intent's "ModuleId" extra. It is sent as bdcode in every request.
     */
    public String moduleID;
    public boolean backBtnVisible = true;               //标示后退按钮是否可见

    private View rootView;                              //根View
    private Activity rootActivity;                      //根Activity

    private EditText searchEdt;                         //查询输入框
    private XListView queryListView;                    //查询结果列表的View
    private QueryAdapter queryAdapter = null;           //查询结果列表的适配器
    private FinalBitmap finalbitmap;                    //图片加载器

    private QueryModule queryModule;                    //查询项的数据
    private List<QueryResult> queryResultArrayList = new ArrayList<QueryResult>();     //查询结果数据
    /**
     * Written by RefershThread and read in onRefreshResult; a result of 0 means success, and
     * webServiceResult then holds a JSON array of rows.
     */
    private WebServiceStringResult refreshWSResult;     //Web-Service的查询结果

    private RefershThread refershThread = null;         //查询结果刷新线程
    private boolean refreshAgain = false;               //请求进行中又要求刷新：丢弃其结果，按当前页码和条件重新请求
    private RefershHandler refreshResultHandler = new RefershHandler(this);        //刷新结果的处理器

    private static final int RESULT_COUNT_PRE_PAGE = 10;//每页显示查询结果数量
    /**
     * 1-based; page 1 makes onRefreshResult replace the list, while later pages are appended to
     * it.
     */
    private int curPageIndex = 1;                      //当前页码

    public void onCreate(View rootView, Activity rootActivity){
        this.rootView = rootView;
        this.rootActivity = rootActivity;

        searchEdt = (EditText) rootView.findViewById(R.id.search_edt);
        searchEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search made while a request runs is ignored rather than queued; returning
                // false lets the editor's default action still happen.
                if (refershThread == null) {
                    onRefresh();
                }
                return false;
            }
        });
        queryListView = (XListView)rootView.findViewById(R.id.query_list_view);
        queryListView.setOnItemClickListener(this);
        queryListView.setDividerHeight(0);
        queryListView.setCacheColorHint(Color.TRANSPARENT);
        queryListView.setIXListViewListener(this);
        queryListView.setPullRefreshEnable(true);
        queryListView.setPullLoadEnable(true);

        // backBtnVisible is only read here, so it takes effect only if set before onCreate.
        if (backBtnVisible == false) {
            rootView.findViewById(R.id.top_back).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.top_back).setOnClickListener(this);
        rootView.findViewById(R.id.top_filter).setOnClickListener(this);

        if (moduleID == null) {
            moduleID = rootActivity.getIntent().getStringExtra("ModuleId");
        }

        queryModule = QueryXmlParser.getModuleById(moduleID, rootActivity);

        // Without filters there is nothing to edit, so the filter button is hidden but keeps its
        // space in the layout.
        if (queryModule == null || queryModule.filterList.size() == 0) {
            rootView.findViewById(R.id.top_filter).setVisibility(View.INVISIBLE);
        }

        finalbitmap = FinalBitmap.create(rootActivity);

        if (queryModule != null) {
            // This placeholder fills the search box with the signed-in user name before the first
            // request, which sends that text as LikePara.
            if (queryModule.likePara != null && queryModule.likePara.equals("@USERNAME@")) {
                searchEdt.setText(SysbsSetting.getUserName(rootActivity));
            }
        }

        refreshFromWeb();
    }

    @Override
    public void onRefresh() {
        curPageIndex = 1;
        // Resetting to page 1 makes the result replace the list rather than append to it.
        queryListView.stopRefresh();
        refreshFromWeb();
    }

    @Override
    public void onLoadMore() {
        // The next page follows from the rows already held: with 25 rows, 25 / 10 + 1 = 3, and
        // with 20 rows it is also 3. A short last page is asked for again, and rows whose id is
        // already listed are updated in place instead of being added twice.
        curPageIndex = queryResultArrayList.size() / RESULT_COUNT_PRE_PAGE + 1;
        queryListView.stopLoadMore();
        refreshFromWeb();
    }
    //查询结果的Item点击事件
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // id comes from the adapter's getItemId, which returns the position within the adapter, so
        // it indexes the list directly.
        QueryResult queryResult = queryResultArrayList.get((int)id);
        // Rows without a URL do nothing when tapped; the adapter hides their more-content icon to
        // match.
        if (queryResult.webUrl.length() != 0) {
            Intent intent = new Intent(rootActivity, WebViewActivity.class);
            intent.putExtra("url", queryResult.webUrl);
            if (queryModule != null) {
                intent.putExtra("name", queryModule.name);
            }
            if (queryResult.phone != null && queryResult.phone.length() != 0) {
                intent.putExtra("phone", queryResult.phone);
            }
            //如果是审批模块，则在页面中加入审核提交的按钮
            if (moduleID.equals(ModuleActivityFactory.MODULE_APPROVAL)) {
                intent.putExtra("commit_btn", true);
            }
            rootActivity.startActivity(intent);
        }
    }
    //子View点击事件处理
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.top_back:
                rootActivity.finish();
                break;
            case R.id.top_filter:
                Intent intent = new Intent(rootActivity, FilterActivity.class);
                // The filter screen receives this view and the module through ActivityDataMap
                // under these two keys, not through the intent.
                ActivityDataMap.addActivityData("FILTER_QUERY_ACTIVITY_KEY", this);
                ActivityDataMap.addActivityData("FILTER_QUERY_KEY", queryModule);
                rootActivity.startActivity(intent);
                break;
            default:
                break;
        }
    }
    //查询结果处理函数
    private void onRefreshResult() {
        // Cleared first so that refreshFromWeb, called below or later, starts a new thread instead
        // of only setting refreshAgain.
        refershThread = null;

        RelativeLayout rootLayout = (RelativeLayout)rootView.findViewById(R.id.root_layout);
        LoadingUtility.removeLoading(rootLayout);

        // Nothing from the stale result is parsed or shown; the list keeps its current rows until
        // the new request answers.
        if (refreshAgain) {
            refreshAgain = false;
            refreshFromWeb();
            return;
        }

        // A non-zero result, including the -1 set when the request could not be built, shows a
        // toast and leaves the list as it was.
        if (refreshWSResult.result != 0) {
            utility.showToast(rootActivity, R.string.query_failed);
        }
        else {
            if (curPageIndex == 1) {
                // A fresh list replaces the field; the adapter reads the field on every call, so
                // it sees the new list after the notify below.
                queryResultArrayList = new ArrayList<QueryResult>();
            }
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(refreshWSResult.webServiceResult);

                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObj = (JSONObject) jsonArray.get(i);

                    // A row without an id keeps the empty string and skips the lookup, so it is
                    // always built as a new QueryResult.
                    String id = "";
                    try {
                        id = jsonObj.getString("id");
                    }catch (JSONException ex){}

                    QueryResult queryResult = null;
                    if (id.length() != 0) {
                        // A row with an id already listed is reused and overwritten below, so a
                        // row returned again on a later page updates the listed one instead of
                        // adding a copy.
                        queryResult = getQueryResultById(id);
                    }

                    if (queryResult == null) {
                        queryResult = new QueryResult();
                        queryResult.id = id;
                    }

                    // getString throws when a key is missing, which aborts the rest of the page
                    // through the catch below; a new row is added only once all its keys are read.
                    queryResult.text1 = jsonObj.getString("title");
                    queryResult.text2 = jsonObj.getString("jsxm");
                    queryResult.text3 = jsonObj.getString("fbrq");
                    queryResult.imageUrl = jsonObj.getString("img");
                    queryResult.webUrl = jsonObj.getString("url");
                    queryResult.phone = jsonObj.getString("mobile");
                    // A reused row is already in the list and is not added again.
                    if (!queryResultArrayList.contains(queryResult)) {
                        queryResultArrayList.add(queryResult);
                    }
                }
            }catch (JSONException ex) {
                utility.showToast(rootActivity, R.string.query_failed);
                ex.printStackTrace();
                // Rows parsed before the error are already in the list, so the adapter is told.
                if (queryAdapter != null) {
                    queryAdapter.notifyDataSetChanged();
                }
                return;
            }

            // The adapter is created with the first successful page; later results only notify it.
            if (queryAdapter == null) {
                queryAdapter = new QueryAdapter();
                queryListView.setAdapter(queryAdapter);
            }
            else {
                queryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear scan of the current list comparing ids with equals; returns the first match, or null
     * when none matches.
     */
    private QueryResult getQueryResultById(String id) {
        Iterator<QueryResult> resultIt = queryResultArrayList.iterator();
        while (resultIt.hasNext()) {
            QueryResult result = resultIt.next();
            if (result.id.equals(id)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Filter changes restart from page 1 so the list is replaced, not appended to.
     */
    public void refreshOnFilterChanged() {
        curPageIndex = 1;
        refreshFromWeb();
    }

    private void refreshFromWeb() {
        // Only one request runs at a time. A call made while a thread is running is not lost: that
        // thread's result is dropped and the request made again with the current page and filter.
        if (refershThread == null) {
            RelativeLayout rootLayout = (RelativeLayout)rootView.findViewById(R.id.root_layout);
            LoadingUtility.addLoading(rootActivity, rootLayout);

            refershThread = new RefershThread();
            refershThread.start();
        } else {
            refreshAgain = true;
        }
    }

    /**
     * Reads queryResultArrayList on every call, so replacing that field and calling
     * notifyDataSetChanged is enough to show new data.
     */
    public class QueryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return queryResultArrayList.size();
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

            RelativeLayout layout;
            LayoutInflater layoutInflater = LayoutInflater.from(rootActivity);

            QueryResult queryResult = queryResultArrayList.get(position);

            // Rows with an image use a layout with an image slot, which FinalBitmap fills from the
            // URL; other rows use the plain layout.
            if (queryResult.imageUrl.length() != 0) {
                layout = (RelativeLayout) layoutInflater.inflate(R.layout.query_result_with_image, null);
                ImageView imageView = (ImageView)layout.findViewById(R.id.query_result_image);
                finalbitmap.display(imageView,queryResult.imageUrl);
            } else {
                layout = (RelativeLayout) layoutInflater.inflate(R.layout.query_result, null);
            }

            TextView titleTv = (TextView)layout.findViewById(R.id.title_text);
            if (queryResult.text1 != null) {
                titleTv.setText(queryResult.text1);
            }

            TextView nameTv = (TextView)layout.findViewById(R.id.name_text);
            if (queryResult.text2 != null) {
                nameTv.setText(queryResult.text2);
            }

            TextView timeTv = (TextView)layout.findViewById(R.id.time_text);
            if (queryResult.text3 != null) {
                timeTv.setText(queryResult.text3);
            }
            ImageView imageView = (ImageView)layout.findViewById(R.id.more_content);
            // The icon is hidden only for an empty URL, matching onItemClick, which opens nothing
            // for such rows.
            if (queryResult.webUrl != null) {
                if (queryResult.webUrl.length() == 0) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            return layout;
        }
    }

    /**
     * Created in a field initializer, so handleMessage runs on the Looper of the thread that
     * constructs QueryView, and that is where onRefreshResult touches the views. The message
     * contents are ignored.
     */
    static class  RefershHandler extends Handler {

        private QueryView queryView;

        RefershHandler(QueryView mView) {
            queryView  = mView;
        }

        @Override
        public void handleMessage(Message msg) {
            queryView.onRefreshResult();
        }
    }

    private class RefershThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Page size and page number are sent as strings, and SortField is always empty.
            JSONObject baseOnfoJsonObj = new JSONObject();
            try {
                baseOnfoJsonObj.put("bdcode",moduleID);
                baseOnfoJsonObj.put("JSDAID", SysbsSetting.getUserId(rootActivity));
                baseOnfoJsonObj.put("PageSize",String.valueOf(RESULT_COUNT_PRE_PAGE));
                baseOnfoJsonObj.put("CurPage",String.valueOf(curPageIndex));
                baseOnfoJsonObj.put("LikePara", searchEdt.getText().toString());
                baseOnfoJsonObj.put("SortField","");
            }catch(JSONException ex){
                ex.printStackTrace();
                // Even on failure a result is stored and a message sent, so onRefreshResult still
                // removes the loading overlay and clears refershThread.
                refreshWSResult = new WebServiceStringResult(-1,"");
                refreshResultHandler.sendEmptyMessage(1);
                return;
            }

            JSONObject filterJsonObj = new JSONObject();
            if (queryModule != null) {
                // Each filter item writes its own current value into the shared filter object.
                Iterator<QueryFilterItem> it = queryModule.filterList.iterator();
                while (it.hasNext()) {
                    QueryFilterItem filterItem = it.next();
                    filterItem.Put2Json(filterJsonObj);
                }
            }

            SysbsWebService ws = new SysbsWebService();
            // A synchronous call made on this thread; its result is stored in refreshWSResult
            // before the message is sent, so the handler finds it ready.
            refreshWSResult = ws.query(baseOnfoJsonObj.toString(),filterJsonObj.toString());
            refreshResultHandler.sendEmptyMessage(1);
        }
    }
}
