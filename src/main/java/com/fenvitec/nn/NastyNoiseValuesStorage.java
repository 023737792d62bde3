/*
 * Holds a noise's values; the three flag fields start at -1.
 */
package com.fenvitec.nn;

public class NastyNoiseValuesStorage {
	public String name="";
	public int type=0;
	public String sound="";
	public String background="";
	public String item="";
	public int touchmethod=0;
	public int flagsSound=-1;
	public int flagsBackground=-1;
	public int flagsItem=-1;
}
