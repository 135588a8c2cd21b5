/*
 * Shows every shortcut node read from the saved XML as a tappable row with a selected or
 * unselected image. Tapping a row flips that node's flag. Save writes the whole array back through
 * ShortCutDocument and closes the screen, while back closes it without writing. onCreate loads the
 * nodes, sizes imageViews to match, then builds the rows. onClick maps a row's view id back to its
 * array index.
 */
package com.brimenex.sysbs.shortcut;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimenex.sysbs.R;

public class ShortCutActivity extends Activity implements OnClickListener {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.shortcut_activity);

    	findViewById(R.id.top_back).setOnClickListener(this);
    	findViewById(R.id.top_save).setOnClickListener(this);
    	
    	// The array is loaded once here and edited in place by onClick, and the save button writes
    	// this same array.
    	shortCutNodes = ShortCutDocument.getShortcutNodes(this);
    	// An unreadable file shows no rows.
    	if (shortCutNodes == null) {
    		shortCutNodes = new ShortCutNode[0];
    	}
    	// Must be sized before createshortCutList runs, because that method stores one image per
    	// node at the node's own index.
    	imageViews = new ImageView[shortCutNodes.length];
    	createshortCutList();
    }
    
    private void createshortCutList() {
    	LinearLayout parentView = (LinearLayout)findViewById(R.id.shortcut_Layout);
    	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	for(int i = 0; i < shortCutNodes.length; i++) {
    		ShortCutNode shortcut = shortCutNodes[i];
    		
        	int resId = R.layout.text_select;
        	// Only the first row uses the separate layout.
        	if (i == 0) {
        		resId = R.layout.text_select_first;
        	}

        	RelativeLayout view = (RelativeLayout)layoutInflater.inflate(resId, null);
    		TextView tv = (TextView)view.findViewById(R.id.title_text);
    		tv.setText(shortcut.title);
    		ImageView imgView = (ImageView)view.findViewById(R.id.image_select);
    		if (shortcut.selected) {
    			imgView.setBackgroundResource(R.drawable.selected);
    		} else {
    			imgView.setBackgroundResource(R.drawable.unselect);
    		}
    		view.setOnClickListener(this);
    		// Row ids are the index plus the base, so row 3 gets id 503, and onClick subtracts the
    		// same base to find the node.
    		view.setId(i + SHORTCUT_VIEW_BGGIN_ID);
    		imageViews[i] = imgView;
    		parentView.addView(view);
    	}
    }

	/**
	 * Offset added to each row index to form its view id.
	 */
	private static final int SHORTCUT_VIEW_BGGIN_ID = 500;
	
	private ShortCutNode[] shortCutNodes;
	
	private ImageView[] imageViews;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
        case R.id.top_back: {
        	finish();
        	break;
        }
        case R.id.top_save: {
        	ShortCutDocument.saveShortcutNodes(shortCutNodes, this);
        	finish();
        	break;
        }
        default: {
        	// Only ids inside the row range reach the arrays: with 4 nodes, ids 500 to 503 are
        	// accepted and any other id is ignored.
        	if (id >= SHORTCUT_VIEW_BGGIN_ID && id < SHORTCUT_VIEW_BGGIN_ID + shortCutNodes.length) {
        		int index = id - SHORTCUT_VIEW_BGGIN_ID;
        		ShortCutNode shortcut = shortCutNodes[index];
        		
        		// The model flag and the image are flipped together so they stay in step; nothing
        		// reaches disk until top_save.
        		if (shortcut.selected) {
        			shortcut.selected = false;
        			imageViews[index].setBackgroundResource(R.drawable.unselect);
        		} else {
        			shortcut.selected = true;
        			imageViews[index].setBackgroundResource(R.drawable.selected);
        		}
        	}
        	break;
        }
		}
	}
}
