/*
 * Holds a downloaded noise's fields with defaults, and takes a file name from a URI.
 */
package com.fenvitec.nn;

public class InternetNastyNoiseValuesStorage {

	public int id=0;
	public int webId=0;
	public int type=3;
	public String name="";
	public String sound="";
	public String background="";
	public String item="";
	public int touchmethod=0;
	public boolean needToRename=false;
	
	public String getFileName(final String uri){
		// For "a/b/c.mp3" this gives "c.mp3"; with no slash it returns the whole string.
		return uri.substring(uri.lastIndexOf("/")+1, uri.length());
	}
}
