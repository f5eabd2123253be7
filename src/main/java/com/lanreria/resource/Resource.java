/*
 * Holds one resource entry: a numeric id, a type, a name and a comment, plus a table of values
 * keyed by locale. A null or empty locale is stored and looked up under the key "EMPTY", so
 * addValue, getValue and hasValueFor all agree on the no-locale case.
 */
package com.lanreria.resource;

import java.util.Hashtable;
import java.util.Set;

public class Resource {

    private int id;
    private String type;
    private String name;
    private String comment;
    /**
     * Maps each locale key to its value, a String or a byte array as the caller supplies it;
     * getLocales returns these keys directly, "EMPTY" included.
     */
    private Hashtable values;

    public Resource(int id, String type, String name, String comment) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.comment = comment;
        values = new Hashtable();
    }

    public void addValue(String locale, Object value) {
        if (locale == null || locale.length() == 0)
            values.put("EMPTY", value);
        else
            values.put(locale, value);
    }
    public Object getValue(String locale) {
        Object result = null;
        if (locale == null || locale.length() == 0)
            result = values.get("EMPTY");
        else
            result = values.get(locale);
        return result;
    }
    public boolean hasValueFor(String locale) {
        boolean result = false;
        if (locale == null || locale.length() == 0)
            result = values.containsKey("EMPTY");
        else
            result = values.containsKey(locale);
        return result;
    }

    public String getComment() {
        return comment;
    }
    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getType() {
        return type;
    }
    public Set getLocales() {
        return values.keySet();
    }

    public String toString() {
        return id + " " + name + " [" + type + "]";
    }
}
