/*
 * Holds one noise as plain public fields that NoisesManager fills and reads, with getters that
 * return those same fields.
 */
package com.fenvitec.nn;

/**
 * One entry of MainMenu.noisesList: its position in "allnoises" from 1 (0 while it is still
 * downloading), its type (1 built-in, 2 made by the user, 3 downloaded) and its name.
 */
public class NoiseValues {
	public int id=0;
	public int type=0;
	public String name="";
	public int hide=0;

	public String getName(){
		return name;
	}

	public int getId(){
		return id;
	}
}
