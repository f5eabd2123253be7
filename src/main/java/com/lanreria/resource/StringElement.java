/*
 * Holds the text set through setName and returns it from toString.
 */
package com.lanreria.resource;

public class StringElement {
	 String text;

    public void setName(String text)
    {
       this.text = text;
    }
 
    public String toString()
    {
       return text;    
    }

}
