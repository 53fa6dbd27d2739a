/*
 * Downloads an XML document from a fixed URL and reads the version and url children of its first
 * updateinfo element into an UpdateInfo. Any failure along the way yields null.
 */
package com.obmedor.Utility.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UpdateXmlFetcher {
	private final URL url;

	protected UpdateXmlFetcher(String url) {
		super();
	
		try {
			// A malformed address is rethrown unchecked, so construction fails at once.
			this.url = new URL(url);
		
		} catch (MalformedURLException murle) {
			throw new RuntimeException(murle);
		}
	}
	
    /**
     * Returns null on an I/O error; DocumentBuilder.parse then throws IllegalArgumentException,
     * which fetchUpdateInfo turns into null.
     */
    private InputStream openStream() {
    	InputStream stream = null;
    	
		try {
			stream = this.url.openConnection().getInputStream();
		} catch (IOException ioe){
		}
		
		return stream;
    }
    

    
    public final UpdateInfo fetchUpdateInfo() {
    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    	UpdateInfo updateInfo = null;
    	
    	// Refuse DOCTYPE declarations where the parser supports this feature
    	try {
    		docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	} catch (ParserConfigurationException pce) {
    	}
    	
		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document docDocument = docBuilder.parse(openStream());
			Element root = docDocument.getDocumentElement();
			// getElementsByTagName searches only descendants of the root, so the root must contain
			// an updateinfo element; if none exists, item(0) is null and the catch returns null.
			NodeList updateNode = root.getElementsByTagName("updateinfo");
		
			updateInfo = new UpdateInfo();
			
			NodeList children = updateNode.item(0).getChildNodes();
			
			// Names match case-insensitively; a later duplicate overwrites an earlier one, a
			// missing version keeps the default 1.0, and an empty element has no first child,
			// which throws and discards the whole result.
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				String name = child.getNodeName();
				
				if (name.equalsIgnoreCase("version")) {
					updateInfo.version = child.getFirstChild().getNodeValue();
					
				} else if(name.equalsIgnoreCase("url")){
					updateInfo.url = child.getFirstChild().getNodeValue();
					
				} 
			}
			
		} catch (Exception e) {
			updateInfo = null;
		}
	
		return updateInfo; 
    }
}
