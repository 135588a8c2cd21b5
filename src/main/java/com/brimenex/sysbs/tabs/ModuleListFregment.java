/*
 * Shows a grid of modules read from an XML asset and opens a module's activity when its cell is
 * tapped. The asset name must be set with SetModuleListXmlFile before the view is created.
 * onCreateView parses the asset into moduleList and then builds the grid from that array, whose
 * order matches grid positions. On a tap, ModuleActivityFactory picks the activity, using its
 * "more" mapping for more.xml and its "info" mapping for any other file.
 */
package com.brimenex.sysbs.tabs;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.sysbs.ModuleActivityFactory;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.WebViewActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModuleListFregment extends Fragment {
	private GridView moduleGridView;
	private SysbsModule[]   moduleList;
    private String          moduleListXmlFile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.module_list, null);		
		moduleGridView = (GridView)view.findViewById(R.id.module_gridview);
		
		// Parsing must come first, because fillGridView reads moduleList.
		CreateModuleListFromXml();
		fillGridView();
		return view;
	}
	
	public void SetModuleListXmlFile(String xmlFile) {
		moduleListXmlFile = xmlFile;
	}
	
	/**
	 * Expects a root element whose first "session" element holds "item" elements, each with ID,
	 * title and image children; only the first of each child is read. Any exception is printed and
	 * ends parsing.
	 */
	void CreateModuleListFromXml() {
        InputStream fin;
        
        try {  
        	fin = getActivity().getAssets().open(moduleListXmlFile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(fin);
			Element  root = document.getDocumentElement();
			NodeList itemList = root.getElementsByTagName("session");
			itemList = ((Element)itemList.item(0)).getElementsByTagName("item");
			// The array is sized from the item count and filled with one module per item, in
			// document order.
			moduleList = new SysbsModule[itemList.getLength()];
			
			for ( int i=0; i<itemList.getLength();i++) {  
				Element  element = (Element)itemList.item(i);
				      
				SysbsModule module = new SysbsModule();
				
				Element elelmentID = (Element)element.getElementsByTagName("ID").item(0);				
				module.id = elelmentID.getTextContent();
				
				Element elelmentTitle = (Element)element.getElementsByTagName("title").item(0);				
				module.title = elelmentTitle.getTextContent();			
				
				Element elelmentImage = (Element)element.getElementsByTagName("image").item(0);				
				module.image = elelmentImage.getTextContent();
				
				moduleList[i] = module;
		    }
			
			fin.close();  
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	 private void fillGridView() {
         // 生成动态数组，加入数据
         ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
         int lastIndex;
         
         for(int i = 0; i < moduleList.length; i++) {
        	 SysbsModule module = moduleList[i];
        	 // Image name without extension is looked up as a drawable, e.g. "notice.png" gives
        	 // "notice". A name with no dot is looked up whole, so every module keeps its cell.
        	 lastIndex = module.image.lastIndexOf(".");
        	 if ( lastIndex == -1 ) {
        		 lastIndex = module.image.length();
        	 }
        	 String image = module.image.substring(0,lastIndex);
        	 
        	 Resources res = getActivity().getResources();
        	 // getIdentifier returns 0 when no drawable has that name, so such a cell gets no
        	 // image resource.
        	 int resID = res.getIdentifier(image,"drawable",getActivity().getPackageName());
             HashMap<String, Object> map = new HashMap<String, Object>();
             map.put("ItemImage", resID);
             map.put("ItemText", module.title);
             lstImageItem.add(map);
         }
 
         // The keys ItemImage and ItemText fill the views with ids ItemImage and ItemText in the
         // module_btn layout.
         SimpleAdapter saImageItems = new SimpleAdapter(getActivity(), lstImageItem, 
         R.layout.module_btn,new String[] { "ItemImage", "ItemText" }, 
         new int[] { R.id.ItemImage, R.id.ItemText }); 
 
         //添加并且显示 
         moduleGridView.setAdapter(saImageItems);
         //添加消息处理
         moduleGridView.setOnItemClickListener(new ItemClickListener());
     }
	 
	 class ItemClickListener implements AdapterView.OnItemClickListener {//响应GriedView中的item被选中
         @Override
         public void onItemClick(AdapterView<?> arg0,//The AdapterView where the click happened 
                         View arg1,//The view within the AdapterView that was clicked 
                         int arg2,//The position of the view in the adapter 
                         long arg3//The row id of the item that was clicked
        ) {
        	// The position indexes moduleList directly; the grid holds modules in the same order.
        	SysbsModule module = moduleList[arg2];
			Class<?> cls;
			// A case-insensitive match on the asset name chooses the factory mapping; a null class
			// makes the tap do nothing.
			if ( moduleListXmlFile.equalsIgnoreCase("more.xml")) {
				cls = ModuleActivityFactory.getMoreActivityClass(module.id);
			}
			else {
				cls = ModuleActivityFactory.getInfoActivityClass(module.id);
			}
			
			if ( cls != null ) {
				// Stores the hosting activity under the module id plus "Parent" before the module
				// starts.
				String key = module.id + "Parent";
				ActivityDataMap.addActivityData(key,ModuleListFregment.this.getActivity());
				Intent intent = new Intent(ModuleListFregment.this.getActivity(), cls);
				if ( cls == WebViewActivity.class ) {
					// A web module's URL is the server address, then MODULE_CODE_URL, then the
					// module id.
					String url = "http://" + SysbsSetting.sysbsServerAddr() + SysbsSetting.MODULE_CODE_URL + module.id;
					intent.putExtra("url", url);
				}
				// This module gets the address-book URL, plus a search URL that is the same
				// address with "&&para=" appended.
				if ( module.id.equals("8100012") ) {
					String url = "http://" + SysbsSetting.sysbsServerAddr() + SysbsSetting.ADDR_BOOK_URL;
					intent.putExtra("url", url);
					intent.putExtra("SearchUrl", url + "&&para=");
					intent.putExtra("hasSearchEdit", true);					
				}
				// Every started module receives its title and its id.
				intent.putExtra("name", module.title);
				intent.putExtra("ModuleId", module.id);
				
				ModuleListFregment.this.startActivity(intent);
		   }
         }
        }
    }
