/*
 * Shows a web page in an embedded WebView under a title bar whose controls are chosen by intent
 * extras. The possible controls are a search box, a commit button that calls a page script, a
 * refresh button, and a call button fed by a list of phone contacts. MyWebViewClient shows and
 * removes the loading overlay and switches to a failure view on errors. It also turns links
 * containing "phone.do&code=" into a call prompt instead of loading them. Back, from the title bar
 * or the hardware key, steps through the WebView history until the start URL is reached and then
 * closes the activity.
 */
package com.brimenex.sysbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 用于显示内嵌的web页面
 * 
 *
 */
public class WebViewActivity extends Activity implements OnClickListener{
	private String title;
	private String phoneNumber;
	private WebView webview;
	private EditText searchEdt;
	private String searchUrl;
	
	private boolean hasSearchEdit = false;
	private boolean hasCommitBtn = false;
	
	/**
	 * Start URL taken from the "url" extra; goBack compares the current page against it to decide
	 * when to finish.
	 */
	private String urlRoot;
	
	private ImageView failedImageView;
	private TextView failedTextView;
	
	private RelativeLayout rootRelativeLayout;
	
	/**
	 * Filled from the "phone" extra by parsePhoneMuber. The call button is wired only when this
	 * list has at least one entry.
	 */
	private ArrayList<PhoneMember> phoneMemberArray = new ArrayList<PhoneMember>();
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.web_view);
	    rootRelativeLayout = (RelativeLayout) findViewById(R.id.root_rlayout);
	    failedImageView = (ImageView) findViewById(R.id.webview_failed_image);
	    failedTextView = (TextView) findViewById(R.id.webview_failed_title);
	    failedImageView.setVisibility(View.GONE);
	    failedTextView.setVisibility(View.GONE);
	    TextView tv = (TextView)findViewById(R.id.webview_title);
	    title = getIntent().getStringExtra("name");
	    tv.setText(title);
	    
	    phoneNumber = getIntent().getStringExtra("phone");
	    parsePhoneMuber();
	    // The call button is hidden when the extra is missing or empty, or when no entry could be
	    // parsed from it, as with "Office" alone, which has no comma.
	    if (phoneNumber == null || phoneNumber.length() == 0 || phoneMemberArray.size() == 0) {
	    	findViewById(R.id.webview_call).setVisibility(View.GONE);
	    } else {
	    	findViewById(R.id.webview_call).setOnClickListener(this);
	    }
	    hasCommitBtn = getIntent().getBooleanExtra("commit_btn", false);
	    // Commit and refresh are never both visible. Click listeners are still attached to every
	    // button whatever its visibility.
	    if (hasCommitBtn) {
	    	findViewById(R.id.webview_refresh).setVisibility(View.GONE);
	    } else {
	    	findViewById(R.id.top_commit).setVisibility(View.GONE);
	    }
	    findViewById(R.id.top_commit).setOnClickListener(this);
	    findViewById(R.id.webview_top_back).setOnClickListener(this);
	    findViewById(R.id.webview_refresh).setOnClickListener(this);
	    hasSearchEdit = getIntent().getBooleanExtra("hasSearchEdit", false);
	    // Search mode hides the call button, the refresh button and the title, even if earlier
	    // steps left them visible, so the search box takes their place in the bar.
	    if (hasSearchEdit) {
	    	findViewById(R.id.webview_call).setVisibility(View.GONE);
	    	findViewById(R.id.webview_refresh).setVisibility(View.GONE);
	    	findViewById(R.id.webview_title).setVisibility(View.GONE);
	    	searchUrl = getIntent().getStringExtra("SearchUrl");
	    	searchEdt = (EditText) findViewById(R.id.search_edt);
	    	searchEdt.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {		

					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			        	// The typed text is URL-encoded twice before it is appended to searchUrl.
			        	// The webview field is assigned later in onCreate, which works because the
			        	// listener reads it only when a search is submitted. Returning false
			        	// leaves the editor action to the default handling.
			        	String url =  searchUrl + URLEncoder.encode(URLEncoder.encode(v.getText().toString()));
			        	webview.loadUrl(url);
			        }
					return false;
				}
			});
	    } else {
	    	findViewById(R.id.search_edt).setVisibility(View.GONE);
	    }
	    webview = (WebView) findViewById(R.id.webview);
	    
	    
	    urlRoot = getIntent().getStringExtra("url");
	    
	    // The client is installed before the first load, so its callbacks also cover the initial
	    // page. JavaScript is enabled so that the commit button's script call can run.
	    webview.setWebViewClient(new MyWebViewClient());
	    webview.loadUrl(urlRoot);
	    WebSettings set = webview.getSettings();
	    set.setJavaScriptEnabled(true);
	    // 缩放至屏幕的大小   
	    set.setUseWideViewPort(true);   
	    set.setLoadWithOverviewMode(true);   
	    set.setSupportZoom(true); // 支持缩放   
	    set.setBuiltInZoomControls(true); // 启用内置缩放装置   
	    set.setDisplayZoomControls(false); // 隐藏原生的缩放控件   
	}
	
	private void parsePhoneMuber(){
		if (phoneNumber != null && phoneNumber.length() != 0) {
			//先按；号分开，在按，号分开
			String[] arr = phoneNumber.split(";");
			for (int i = 0; i < arr.length; i++) {
				String[] arr1 = arr[i].split(",");
				// Entries with fewer than two comma-separated parts are dropped, and parts after
				// the second are ignored, so "Ann,123;Bob;Cy,456,x" yields Ann with 123 and Cy
				// with 456.
				if (arr1 != null && arr1.length >= 2) {
					PhoneMember p = new PhoneMember();
					p.name = arr1[0];
					p.number = arr1[1];
					phoneMemberArray.add(p);
				}
			}
		}
	}
	
	private void goBack() {
		String url = webview.getUrl();
		// Following one link from the start page and pressing back returns to the start page;
		// pressing back again finishes. In commit mode the first back always finishes.
		if (urlRoot.equalsIgnoreCase(url) || hasCommitBtn || !webview.canGoBack()) {// 无历史可退时也关闭
			finish();
		} else {
			webview.goBack();
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.webview_top_back:
			goBack();
			break;
		case R.id.webview_refresh:
			// Undoes the failure view set by onReceivedError before reloading the current page.
			webview.setVisibility(View.VISIBLE);
			failedImageView.setVisibility(View.GONE);
	    	failedTextView.setVisibility(View.GONE);
			webview.reload();
			break;
		case R.id.webview_call:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.call_phone);
			// Items are built in the same order as phoneMemberArray, so the index passed to
			// PhonesSelectClickListener picks the matching number.
			String[] items = new String[phoneMemberArray.size()];
			for (int i = 0; i < items.length; i ++) {
				items[i] = phoneMemberArray.get(i).name + " " + phoneMemberArray.get(i).number;
			}
			builder.setItems(items, new PhonesSelectClickListener());
			Dialog dialog = builder.create();
            dialog.show();
			break;
		case R.id.top_commit:
			// Runs the page's onSubmitAudit function through a javascript: URL, which depends on
			// the JavaScript setting made in onCreate.
			webview.loadUrl("javascript:onSubmitAudit()"); 
			break;
		default:
			break;
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Consuming the back key stops the default finish, so goBack decides between going
			// back in history and closing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {	
	        // For a URL such as ".../phone.do&code=12345", everything after the marker, "12345",
	        // is offered for calling; any other URL loads in the same view. Returning true in both
	        // cases keeps the system from handing a link to another app.
	        int index = url.indexOf("phone.do&code=");
	        if (index != -1) {
	        	index = index + "phone.do&code=".length();
	        	String phone = url.substring(index);
	        	confirmCall(phone);
	        } else {
	        	view.loadUrl(url);
	        }
	        return true;
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Refresh stays disabled while a page loads and is re-enabled in onPageFinished. The
			// overlay added here is removed in onPageFinished or in onReceivedError.
			findViewById(R.id.webview_refresh).setEnabled(false);
			LoadingUtility.addLoading(WebViewActivity.this, rootRelativeLayout);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			findViewById(R.id.webview_refresh).setEnabled(true);
			LoadingUtility.removeLoading(rootRelativeLayout);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LoadingUtility.removeLoading(rootRelativeLayout);
			// Replaces the page with the failure image and text; the refresh handler in onClick
			// reverses this.
			webview.setVisibility(View.GONE);
			failedImageView.setVisibility(View.VISIBLE);
	    	failedTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void confirmCall(final String phone) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.call_phone)
			.setMessage(phone)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// ACTION_CALL places the call directly, without the dialer's own confirmation,
					// so this dialog is the only confirmation step. Android allows ACTION_CALL
					// only when the app holds the CALL_PHONE permission.
					Intent phoneIntent = new Intent("android.intent.action.CALL",  Uri.parse("tel:" + phone));
					startActivity(phoneIntent);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	private class PhonesSelectClickListener implements DialogInterface.OnClickListener {
		public PhonesSelectClickListener() {
			
		}
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// which is the position of the tapped item, and it indexes phoneMemberArray directly
			// because the items were built in that list's order.
			Intent phoneIntent = new Intent("android.intent.action.CALL",  Uri.parse("tel:" + phoneMemberArray.get(which).number)); 
        	startActivity(phoneIntent); 
		}
	}
	
	private class PhoneMember {
		String name;
		String number;
	}
}
