/*
 * Adds a plain int id, zero until setId is called, beside what StringElement provides.
 */
package com.lanreria.resource;

/**
 * A nested locale element: the name set through setName plus the locale's id.
 */
public class LocaleElement extends StringElement {
	 int id;

    public void setId(int id)
    {
       this.id = id;
    }

    public int getId()
    {
       return id;
    }

}
