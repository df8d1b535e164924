/*
 * Holds one user-dictionary word as a mutable public string.
 */
package com.htc.android.htcime.util;

public class UDBEntry  {
	public String word;

	public UDBEntry(String w){
		word=w;
	}
}
