/*
 * Turns an XML navigation description into the list of tab items for an ApplicationStructure using
 * Android's SAX element listeners. The listeners for the text children of each tab write into four
 * instance fields. The end listener for the tab reads those fields to build one ContentItem, then
 * clears them for the next tab. Only when the enclosing tabs element closes is the collected list
 * handed to the structure, so a parse that fails part way leaves its navigation items untouched.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class NavigationStructureParser implements ContentParser {

	/**
	 * Shared scratch state between the child listeners and the tab end listener. It holds only the
	 * current tab and is reset to null after each one.
	 */
	private String handlerName = null; // "handler" or "handlerandroid"
	private String navigationName = null;
	private String iconName = null;
	private String linkUrl = null; // "url" or "linkandroid"

	/** PARSE THE APP NAVIGATION STRUCTURE
	 * 
	 * @param content XML string of the structure
	 * @param handler the ApplicationStructure that receives the navigation items
	 * @throws SAXException if the XML cannot be parsed
	 */
	@Override
	public void parse(String content, ActionHandler handler) throws SAXException {
		// The caller must pass an ApplicationStructure; any other ActionHandler fails this cast
		// before parsing starts.
		final ApplicationStructure structure = (ApplicationStructure) handler;
		final List<ContentItem> items = new ArrayList<ContentItem>();
        RootElement root = new RootElement("structure");
        // requireChild makes the parse fail when the structure root has no tabs element, or tabs
        // has no tab.
        Element navStructure = root.requireChild("tabs");
        Element navItem = navStructure.requireChild("tab");

        Element element = navItem.getChild("name");
        element.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                navigationName = JsonUtils.cleanText("Structure",body);
            }
        });
        
        element = navItem.getChild("icon");
        element.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                iconName = JsonUtils.cleanText("Structure",body);
            }
        });

        // Stored unconditionally, while the generic handler below fills in only a null field. So
        // handlerandroid wins whichever of the two comes first inside a tab.
        element = navItem.getChild("handlerandroid");   // specialized handler
        element.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                handlerName = body;
            }
        });
        
        element = navItem.getChild("handler");  // generic handler
        element.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if(handlerName == null)
                    handlerName = body;
            }
        });

        // Same precedence as the handlers: linkandroid overwrites, and url only fills an empty
        // field. For example, url then linkandroid yields the linkandroid value.
        element = navItem.getChild("linkandroid");  // Android-specific URL
        element.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                linkUrl = body;
            }
        });

        element = navItem.getChild("url");      // generic URL, used when no linkandroid was given
        element.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if(linkUrl == null)
                    linkUrl = body;
            }
        });

        navItem.setEndElementListener(new EndElementListener(){
            public void end() {       // end of a tab element
                // A tab that lacks a handler or a link is dropped silently, and so is one whose
                // handler name CreateHandler rejects with null. Name and icon may still be null on
                // an added item.
                if (handlerName != null && linkUrl != null)
                {
                    Uri url = Uri.parse(linkUrl);
                    NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, url);

                    if (handler != null)
                    {
                        ContentItem feature = new ContentItem(handler);
                        feature.icon = iconName;
                        feature.setName(navigationName);

                        items.add(feature);
                        Log.i("Structure", "Nav item found: " + navigationName);
                    }

                }

                // Start again
                handlerName = null;
                navigationName = null;
                iconName = null;
                linkUrl = null;
            }
        });

        navStructure.setEndElementListener(new EndElementListener(){
            public void end() {       // end of the tabs element
                // The whole list replaces any earlier navigationItems only here, after every tab
                // has been processed.
                structure.navigationItems = items;
            }
        });

        Xml.parse(content, root.getContentHandler());
	}

}
