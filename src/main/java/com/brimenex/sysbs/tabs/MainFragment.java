/*
 * Home tab that lists only the selected shortcut nodes from ShortCutDocument and opens the module
 * activity for a tapped one. refreshShortCutListView reloads the file and rebuilds the adapter,
 * and can be called again after the selection changes. The click listener recounts selected nodes
 * to map a list position back to its node, so it relies on shortCutNodes still being the array the
 * adapter was built from. The transfer button calls the MainTabActivity passed to setMainActivity,
 * which must be set before that button is tapped.
 */
package com.brimenex.sysbs.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brimenex.sysbs.ModuleActivityFactory;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.WebViewActivity;
import com.brimenex.sysbs.notice.NoticeActivity;
import com.brimenex.sysbs.shortcut.ShortCutDocument;
import com.brimenex.sysbs.shortcut.ShortCutNode;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFragment extends Fragment implements OnClickListener {

	private ListView shortCutListView;
	
	private ShortCutNode[] shortCutNodes;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment, null);
		
		shortCutListView = (ListView)view.findViewById(R.id.main_list_view);

		shortCutListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				
				// find the node shown at this position among the selected nodes
				int count = 0;
				ShortCutNode shortcut = null;
				
				// Counts only selected nodes until the count equals the position: with flags
				// false, true, true, position 1 stops at i = 2.
				for(int i = 0; i < shortCutNodes.length; i++) {
					shortcut = shortCutNodes[i];
					
	        		if (shortcut.selected) {
	        			if (count == position) {
	        				break;
	        			}
	        			count++;
	        		}
				}
				
				// The more-activity lookup is tried first, then the info lookup; if both give
				// null, the tap does nothing.
				Class<?> cls = ModuleActivityFactory.getMoreActivityClass(shortcut.id);
				if (cls == null) {
					cls = ModuleActivityFactory.getInfoActivityClass(shortcut.id);
				}
				
				if (cls != null) {
					Intent intent = new Intent(getActivity(), cls);

					if (cls == WebViewActivity.class) {
						// Only WebViewActivity gets a URL, built from the server address, the
						// module path and the node id.
						String url = "http://" + SysbsSetting.sysbsServerAddr()
								+ SysbsSetting.MODULE_CODE_URL + shortcut.id;
						intent.putExtra("url", url);
					}
					
					intent.putExtra("ModuleId", shortcut.id);
					intent.putExtra("name", shortcut.title);

					startActivity(intent);
				}

			}
		});
		
		refreshShortCutListView();

		view.findViewById(R.id.trans_btn).setOnClickListener(this);
		view.findViewById(R.id.notice_btn).setOnClickListener(this);
		
		return view;
	}
	
	public void refreshShortCutListView() {
		// Reads from disk on each call, so selections saved by ShortCutActivity appear once this
		// runs again.
		shortCutNodes = ShortCutDocument.getShortcutNodes(getActivity());
		// An unreadable file shows no rows.
		if (shortCutNodes == null) {
			shortCutNodes = new ShortCutNode[0];
		}
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        for(int i = 0; i < shortCutNodes.length; i++) {
        	ShortCutNode shortcut = shortCutNodes[i];
        	
        	// Unselected nodes are skipped, so list positions count only selected nodes, the same
        	// rule the click listener uses.
        	if (shortcut.selected) {
        		HashMap<String, Object> map = new HashMap<String, Object>();
        		map.put("ItemTitle", shortcut.title);
        		map.put("ItemText", shortcut.content);

        		listItem.add(map);
        	}
        }
        
        // The two key names map to the two text views by their position in the arrays.
        SimpleAdapter listItemAdapter = new SimpleAdapter(getActivity(), 
        	listItem,
        	R.layout.short_cut_item,
        	new String[] {"ItemTitle", "ItemText"}, 
        	new int[] {R.id.title_text_view, R.id.content_text_view});
        
        shortCutListView.setAdapter(listItemAdapter);
	}
	
	private MainTabActivity mainTabActivity;

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		switch(id) {
		case R.id.trans_btn: {
			// mainTabActivity stays null until setMainActivity is called.
			mainTabActivity.gotoTransView(false);
			break;	
		}
		case R.id.notice_btn: {
			Intent intent = new Intent(getActivity(), NoticeActivity.class);
			getActivity().startActivity(intent);
			break;	
		}
		}
	}

	public void setMainActivity(MainTabActivity mainActivity) {
		mainTabActivity = mainActivity;
	}
}
