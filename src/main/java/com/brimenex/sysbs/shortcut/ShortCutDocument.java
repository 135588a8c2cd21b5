/*
 * Reads and writes the shortcut list as XML in the app's files directory. getXmlPath calls a
 * utility copy helper with the bundled asset's name before every read or write. Saving builds the
 * markup by string concatenation with escaped text. Loading parses it with DOM into ShortCutNode
 * objects and returns null on any failure. updateCacheOnVerChanged replaces the stored list with
 * the asset's list and carries over each node's selection by matching id.
 */
package com.brimenex.sysbs.shortcut;

import android.content.Context;

import com.brimenex.common.utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShortCutDocument {
	
	static final String shortCutXmlFile = "shortcut.xml";
	/**
	 * Builds the path under getFilesDir and passes the folder, file name and false to the copy
	 * helper before returning the full path.
	 */
	private static String getXmlPath(Context context) {
		String path = context.getFilesDir().getPath() + "/";
		utility.copyAssetsFileIfNotExist(context, path, shortCutXmlFile, false);
		return path + shortCutXmlFile;
	}
	
	/**
	 * Each item's child order matches the tags getShortcutNodes reads back. select is written as 1
	 * or 0 and read back as true only for exactly "1". Every string field goes through escape,
	 * which calls replace on it, so none may be null.
	 */
	public static void saveShortcutNodes(ShortCutNode[] nodes, Context context) {
		String content = new String();
		content += "<shortcut>";
		for(int i = 0; i < nodes.length; i++) {
			ShortCutNode node = nodes[i];
			content += "<item>";
			content += "<ID>"+escape(node.id)+"</ID>";
			content += "<title>"+escape(node.title)+"</title>";
			content += "<content>"+escape(node.content)+"</content>";
			content += "<segue>"+escape(node.segue)+"</segue>";
			if (node.selected) {
				content += "<select>1</select>";
			} else {
				content += "<select>0</select>";
			}
			content += "</item>";
		}
		content += "</shortcut>";
		try {
			// FileOutputStream replaces any existing content; failures are printed and swallowed,
			// so the caller cannot tell whether the save succeeded.
			FileOutputStream fileOut = new FileOutputStream(getXmlPath(context));
			BufferedOutputStream buffOut = new BufferedOutputStream(fileOut);
			try {
				// getBytes uses the platform default charset.
				buffOut.write(content.getBytes());
			} finally {
				// Closing the buffered stream flushes it and closes the file stream beneath it.
				buffOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}

	/** Escapes the characters that would make the saved markup ill-formed. */
	private static String escape(String value) {
		// The ampersand is replaced first so the entities added next are not escaped again: "a<b"
		// becomes "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Takes the first ID, title, content, segue and select child of each item; a missing child
	 * makes the cast value null, and the resulting exception is caught and yields null. The
	 * finally block closes the stream on every path, including after a successful return.
	 */
	private static ShortCutNode[] getShortcutNodes(Context context, InputStream fin) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder dbd = dbf.newDocumentBuilder();

			Document doc = dbd.parse(fin);

			Element root = doc.getDocumentElement();
			NodeList items = root.getElementsByTagName("item");
			// Sized from the item count so index i keeps document order.
			ShortCutNode[] nodes = new ShortCutNode[items.getLength()];

			for(int i = 0; i < items.getLength(); i++) {
				Element item = (Element)items.item(i);
				ShortCutNode node = new ShortCutNode();
				Element idElem = (Element)item.getElementsByTagName("ID").item(0);
				node.id = idElem.getTextContent();
				Element titleElem = (Element)item.getElementsByTagName("title").item(0);
				node.title = titleElem.getTextContent();
				Element contentElem = (Element)item.getElementsByTagName("content").item(0);
				node.content = contentElem.getTextContent();
				Element segueElem = (Element)item.getElementsByTagName("segue").item(0);
				node.segue = segueElem.getTextContent();
				Element selectElem = (Element)item.getElementsByTagName("select").item(0);
				node.selected = selectElem.getTextContent().equals("1");
				
				nodes[i] = node;
			}
			
			return nodes;		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when parsing or reading threw.
		return null;
	}
	
	public static ShortCutNode[] getShortcutNodes(Context context) {
		try {
			// A missing file yields null; otherwise the overload closes the stream.
			InputStream fin = new FileInputStream(getXmlPath(context));
			return getShortcutNodes(context, fin);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void updateCacheOnVerChanged(Context context) {
		// Checks for the stored file directly instead of through getXmlPath, so this check itself
		// copies nothing.
		File file = new File(context.getFilesDir().getPath() + "/" + ShortCutDocument.shortCutXmlFile);
		if (file.exists()) {
			InputStream is;
				
			ShortCutNode[] oldNodes = getShortcutNodes(context);
			if (oldNodes != null) {
				try {
					is = context.getAssets().open(shortCutXmlFile);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} 				 			
			   
				ShortCutNode[] newNodes = getShortcutNodes(context, is);
				
				// keep the user's selection for nodes that still exist in the new asset file
				for(int m = 0; m < newNodes.length; m++) {
					ShortCutNode newNode = newNodes[m];
					
					for(int n = 0; n < oldNodes.length; n++) {
						ShortCutNode oldNode = oldNodes[n];
						
						// Matching is by id, and the first old node with that id wins. New nodes
						// with no old match keep the asset's own select value: old {A selected, B
						// unselected} with new {A, C} gives A selected and C as the asset says.
						if (newNode.id.equals(oldNode.id)) {
							newNode.selected = oldNode.selected;
							break;
						}
					}
				}
				
				// The stored file is overwritten with the asset's list, so nodes absent from the
				// asset are dropped.
				saveShortcutNodes(newNodes, context);
			}
		}	
	}
}
