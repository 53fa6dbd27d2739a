/*
 * Holds a fetched version string and download URL and compares dotted numeric versions.
 */
package com.obmedor.Utility.update;

import java.util.ArrayList;
import java.util.List;

public final class UpdateInfo {
	public String version = "1.0";
	public String url = "";	
	
	UpdateInfo() {
	}
	
	private static List<Object> toList(Object... elements){
		List<Object> list = new ArrayList<Object>();
		
		for(Object element : elements){
			list.add(element);
		}
		
		return list;
	}

	final boolean isNewerThan(String that) {
		try{
			// Dots become spaces before splitting because String.split takes a regex, where a bare
			// dot would match every character.
			List<Object> versions = toList(this.version.replace(".", " ").split(" "));
			List<Object> thatVersions = toList(that.replace(".", " ").split(" "));
			
			int count = thatVersions.size();
			int myCount = versions.size();
			int max = Math.max(myCount, count);
			
			// Parts are compared left to right and missing parts count as 0: "1.2.1" against "1.2"
			// reaches i = 2, where 1 > 0 gives true; equal versions fall through to false, and a
			// non-numeric or empty part throws and also yields false.
			for (int i = 0; i < max; i++){
				int currentThatVersion = (count > i) ? Integer.valueOf((String)thatVersions.get(i)) : 0;
				int currentMyVersion = (myCount > i) ? Integer.valueOf((String)versions.get(i)) : 0 ;
				
				if (currentMyVersion > currentThatVersion){
					return true;
				} else if (currentMyVersion < currentThatVersion){
					return false;
				}
			}
		} catch (Exception e) {
		}
		
		return false;
	}
}
