/*
 * Ant task that checks its attributes and nested locale elements, then packs them into one string
 * array and passes it to ResourceBuilder.main. Ant calls the setters and add methods before
 * execute. The array has five fixed values, then every locale name, then every locale id in the
 * same order.
 */
package com.lanreria.resource;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task for our resource builder.
 *
 */
public class ResourceBuilderExt extends Task
{
    private String descriptor;
    private String source;
    private String destination;
    private String basename;
    
    /**
     * Filled by addLocale; each entry adds one name and its getId value to the arguments.
     */
    private Vector locales           = new Vector();
    
    /**
     * Filled by addLocales; execute reads only its first entry, and each name split from it gets
     * id -1.
     */
    private Vector concatLocales = new Vector();
    
    private String path;
    
    public ResourceBuilderExt(){
        super();
    }
    
    public void setDescriptor(String xml_descriptor){
        this.descriptor = xml_descriptor;
    }
    
    public void setSource(String src_dir){
        this.source = src_dir;
    }
    
    public void setDestination(String destination){
        this.destination = destination;
    }
    
    public void setBaseName(String basename){
        this.basename = basename;
    }
    
    public void setPath(String path){
        this.path = path;
    }
    
    public void addLocale(LocaleElement locale){
        this.locales.addElement(locale);
    }
    
    public void addLocales(LocaleElement locales){
    	this.concatLocales.addElement(locales);
    }
    
    public void execute() throws BuildException{ 
        // All five string attributes must be set, and at least one locale must come from either
        // kind of nested element.
        if(  (this.descriptor == null) || (this.source == null) 
                || (this.destination == null) || (this.basename == null) || (this.path == null)
                || (locales.isEmpty() && concatLocales.isEmpty()))
        {
            throw new BuildException("Missing data for resource construction.");
        }
        else
        {  
        	String[] elements = null;
        	if (!this.concatLocales.isEmpty()) {
        		// Only the first nested locales element is read; its text is split at commas, so
        		// one name gives a list of one.
        		elements = concatLocales.firstElement().toString().split(",");
        	}
        	
            // Arguments: five fixed values, then the locale names followed by their ids
            int count = locales.size() + (elements == null ? 0 : elements.length);
            // With two locale elements and the text "x,y,z", count is 5 and args has 15 slots:
            // names at 5 to 9 and ids at 10 to 14.
            String[] args = new String[5+count*2];
            args[0] = this.descriptor;
            args[1] = this.source;
            args[2] = this.destination;
            args[3] = this.basename;
            args[4] = this.path;
            if (!locales.isEmpty()){
          	
	            for(int i=0; i<locales.size(); i++){
	                args[i+5] = locales.elementAt(i).toString();
	            }

	            for(int i=0; i<locales.size(); i++){
	                // Each id sits count slots after its name, so name i and id i keep matching
	                // offsets.
	                args[i+5+count] = ((LocaleElement)locales.elementAt(i)).getId()+"";
	            }
            }
            
          
            if (elements != null){
	           for(int i=0; i<elements.length; i++){
	        	   // Split names follow the locale element names, starting at index 5 plus
	        	   // locales.size().
	        	   args[i+5+locales.size()] = elements[i];
	            }

	            for(int i=0; i<elements.length; i++){
	                // Split names have no id of their own, so each gets the string -1.
	                args[i+5+locales.size()+count] = "-1";
	            }
	            
	        }
            
            ResourceBuilder.main(args);
        }
        
    }
    
    
}
