/*
 * Returns the text with each non-overlapping match of a substring replaced, scanning from left to
 * right. A null or empty text or pattern returns the text unchanged.
 */
package com.milador.live.bluetooth.connection.command;

public class StringReplacer {
	
	public static final String replace(String original, String string2Replace, String replaced){
		if(original == null || original.equals("") || string2Replace == null || string2Replace.equals(""))
			return original;
		int i = 0;
        StringBuffer text = new StringBuffer(original);
        while (i < text.length()) {
            int newi = string2Replace.length()+i;
            if(newi > text.length())
            	break;
            else if (text.toString().substring(i,newi).equals(string2Replace)) {
                text.delete(i, newi);
                text.insert(i,replaced);            
                // Moving past the inserted text stops it from being matched again. For example,
                // replace("aaa","aa","b") gives "ba".
                i = i + replaced.length();
            } else {
                i += 1;
            }
        }
		return text.toString();
	}

}
