/*
 * Command-line tool that turns one XML resource set into per-locale binary .res files, a
 * locale-to-id meta file and a Java class of int constants. main parses and validates the XML, and
 * collectResourcesForBaseName fills the shared resources vector from the set whose basename
 * matches. makeResources then writes one file per requested locale, createMetaInformationFile
 * lists the locales found, and generateUtilityClassSource emits the constants. Every later step
 * reads the resources vector, so collection must run first. The class is its own SAX ErrorHandler
 * and prints parse problems without throwing them.
 */
package com.lanreria.resource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ResourceBuilder implements ErrorHandler {

    /**
     * Every Resource of the chosen set, in document order; filled only by
     * collectResourcesForBaseName.
     */
    Vector resources = new Vector();
    String src_dir;
    String dest_dir;

    final static String fileSeparator = System.getProperty("file.separator");
    final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Prefix joined directly to a value's file attribute in readFile, so it needs its own trailing
     * separator.
     */
    static String app_path;

    public ResourceBuilder(String src, String dest) {
        src_dir = src;
        dest_dir = dest;
    }

    public static void main(String[] args) {
        System.out.println("Arguments:");
        for (String string: args) System.out.println(string);      

        if (args.length < 6) {
            System.out.println("usage: java ResourceBuilder URL srcdir destdir basename app_path locale... id...");
            return;
        }

        String url = args[0];
        app_path = args[4];
        Document document = null;

        ResourceBuilder maker = new ResourceBuilder(args[1], args[2]);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(true);
            // external general entities are not resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder parser = factory.newDocumentBuilder();
            parser.setErrorHandler(maker);
            document = parser.parse(url);
        } catch (SAXException e) {
            System.out.println("The document at " + url + " is not well-formed");
        } catch (java.io.IOException e) {
            System.out.println("Could not check document at " + url + " due to an I/O exception");
        } catch (javax.xml.parsers.FactoryConfigurationError e) {
            System.out.println("Could not locate a factory class");
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            System.out.println("Could not locate a JAXP parser");
        }
        // Any of the caught failures leaves document null, which ends the run here.
        if (document == null) {
            System.out.println("Null document even after parsing, unable to continue");
            return;
        }
        String baseName = args[3];
        // Arguments from index 5 are split into two equal halves, locales then ids: with 9
        // arguments, (9-5)/2 = 2, so args[5] and args[6] are locales and args[7] and args[8] are
        // their ids; with 10 arguments the last one is ignored.
        String[] locales = new String[(args.length - 5) / 2];
        System.out.println("LOCALES LENGTH : "+locales.length);
        System.arraycopy(args, 5, locales, 0, locales.length);
        String[] ids = new String[(args.length - 5) / 2];
        System.arraycopy(args,5+locales.length,ids,0,ids.length);


        // A read failure is only printed; the run goes on with whatever resources were gathered.
        try {
            maker.collectResourcesForBaseName(document, baseName);
        } catch (IOException ioe) {
            System.err.println(ioe);
        }
        maker.dumpResourcesForBaseName(baseName);



        for (String string: locales) System.out.println("LOCALE : " + string);      

        for (int i = 0; i < locales.length; i++) {
            // "common" becomes the empty locale, which Resource maps to its "EMPTY" key, so common
            // values are selected and their file lands in the global directory itself.
            // createMetaInformationFile later matches against this changed array.
            if(locales[i].equals("common")) locales[i]="";
            
            maker.makeResources(document, baseName, locales[i]);
            System.out.println();
        }

        System.out.println();
        // ids and locales are parallel: ids[i] is the id written for locales[i].
        String metaContents = maker.createMetaInformationFile(baseName, ids, locales);
        System.out.println("Meta-information file written successfully with the following contents:");
        System.out.println(metaContents);

        System.out.println();
        System.out.println("Writing source code for utility class '" + baseName + ".java'");
        FileWriter util = null;
        try {
            // srcdir is joined without a separator, so it must end with one, as getPackage also
            // assumes.
            util = new FileWriter(args[1] + baseName + ".java");
            maker.generateUtilityClassSource(util, baseName);
            System.out.println("Source code file created successfully");
        } catch (IOException ioe) {
            System.err.println("Error writing source code file:");
            System.err.println(ioe);
        } finally {
            try {
                if (util != null)
                    util.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Writes one locale's .res file using only the resources that have a value for that locale.
     */
    public void makeResources(Document document, String baseName, String localeName) {
        // collect resources we need
        Vector resourcesWeNeed = getResourcesWeNeed(baseName, localeName);
        dumpResourcesForBaseNameAndLocale(resourcesWeNeed);
        writeResourceFile(baseName, localeName, resourcesWeNeed);
    }

    public void dumpResourcesForBaseName(String baseName) {
        System.out.println("\nResources for basename '" + baseName + "':");
        for (int i = 0; i < resources.size(); i++) {
            Resource res = (Resource) resources.elementAt(i);
            System.out.println(res.toString());
        }
    }

    public void dumpResourcesForBaseNameAndLocale(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            Resource res = (Resource) v.elementAt(i);
            System.out.println(res.getName() + " [" + res.getType() + "]");
        }
    }

    /**
     * Keeps resources in their collected order, which fixes the order of header entries and data
     * in writeResourceFile; an empty or null locale selects the "EMPTY" values.
     */
    public Vector getResourcesWeNeed(String baseName, String localeName) {
        Vector result = new Vector();
        for (int i = 0; i < resources.size(); i++) {
            Resource res = (Resource) resources.elementAt(i);
            if (res.hasValueFor(localeName)) {
                result.addElement(res);
            }
        }
        return result;
    }

    /**
     * Finds the set element whose basename attribute equals baseName (the last one if several
     * match) and builds a Resource from each of its element children. Each element child of a
     * resource adds one value: its first child's text as a String or, when it has no children, the
     * bytes of the file named by its file attribute. The DOM gives an empty string for a missing
     * attribute, so a value without a locale is stored under the empty locale, which Resource
     * keeps as "EMPTY".
     */
    public void collectResourcesForBaseName(Document document, String baseName) throws IOException {
        System.out.println("\nCollecting resources for base name '" + baseName + "' for any locale...");
        Element setForBaseName = null;
        NodeList setElements = document.getElementsByTagName("set");
        for (int i = 0; i < setElements.getLength(); i++) {
            Element e = (Element) setElements.item(i);
            String attr = e.getAttribute("basename");
            if (attr.equals(baseName)) {
                setForBaseName = e;
            }
        }
        // If no set matches, nothing is collected and every later step works on an empty list.
        if (setForBaseName != null) {
            // Found, collect all resources (for any locale).
            NodeList resourceNodes = setForBaseName.getChildNodes();
            for (int i = 0; i < resourceNodes.getLength(); i++) {
                Node n = resourceNodes.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {

                    Element e = (Element) n;
                    // A missing or non-numeric id attribute throws NumberFormatException out of
                    // this method.
                    Resource res = new Resource(Integer.parseInt(e.getAttribute("id")),
                            e.getAttribute("type"),
                            e.getAttribute("name"),
                            e.getAttribute("comment"));
                    NodeList valueNodes = e.getChildNodes();
                    for (int v = 0; v < valueNodes.getLength(); v++) {
                        Node vn = valueNodes.item(v);
                        if (vn.getNodeType() == Node.ELEMENT_NODE) {
                            Element valueElement = (Element) vn;
                            String localeAttr = valueElement.getAttribute("locale");
                            System.out.println("LOCALE : " + localeAttr);
                            if (localeAttr == null)
                                localeAttr = "EMPTY";
                            // The first child must be text or CDATA; an element there would fail
                            // this cast.
                            CharacterData cdata = (CharacterData) valueElement.getFirstChild();
                            Object nodeValue = null;
                            if (cdata != null) {
                                System.out.println("CDATA IS NOT NULL.");
                                nodeValue = cdata.getData();
                            } else {
                                System.out.println("CDATA IS NULL");
                            }
                            // Only an empty element falls back to the file attribute; a value with
                            // neither content nor a file is reported and left out.
                            if (nodeValue == null) {
                                // no content, check for 'file' attribute
                                String fileName = valueElement.getAttribute("file");
                                if (fileName.length() == 0) {
                                    System.out.println("The 'value' element must have either content or a 'file' attribute");
                                } else {
                                    System.out.println("[FILE] " + fileName);
                                    // try to read data from file
                                    nodeValue = readFile(fileName);
                                }
                            } else {
                                System.out.println("NODE VALUE IS NOT NULL. " + nodeValue);
                            }
                            if (nodeValue != null)
                                res.addValue(((localeAttr != null) ? localeAttr : ""), nodeValue);
                        }
                    }
                    // The resource is kept even if no value was added, so it still gets a constant
                    // in the generated class.
                    resources.addElement(res);
                }
            }


        }
    }

    /**
     * Reads the file found by joining app_path and fileName into one array sized from File.length,
     * using a single read call.
     */
    public byte[] readFile(String fileName) {
        System.out.println("READING FILE : " + fileName);
        //get the file
        File f = new File(app_path + fileName);
        //make an array large enough for this file
        byte[] buf = new byte[(int) f.length()];

        // A missing or unreadable file is printed and gives null, so the value is skipped.
        FileInputStream fis = null;
        //read bytes from the file into the byte array
        try {
            fis = new FileInputStream(f);
            fis.read(buf);
        } catch (Exception e) {
            System.out.println("EXCEPTION READING FILE " + e.toString());
            buf = null;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ioe) {
            }
        }
        return buf;
    }

    /**
     * Writes baseName.res under dest/global/<locale> in this layout: a 4-byte signature, a 4-byte
     * header length, one 8-byte entry per resource, an 8-byte end entry, then each value's bytes
     * back to back. The header is computed before any data is written, so both loops must visit
     * resources in the same order and count lengths the same way (UTF-8 bytes for strings, raw
     * length for byte arrays).
     */
    public void writeResourceFile(String baseName, String localeName, Vector theResources) {

        //--		check the global root directory and create if it doesn't exist
        File baseDir = new File(dest_dir + fileSeparator + "global" + fileSeparator + localeName);
        if (baseDir.exists() && baseDir.isDirectory()) {
            System.out.println("The directory global/" + localeName + " exists.");
        } else {
            System.out.println("Creating directory " + baseDir.toString());
            // A failed mkdirs is only printed; opening the output file below then fails and is
            // reported by the FileNotFoundException handler.
            if (!baseDir.mkdirs()) {
                System.out.println("Not created");
            }
        }

        DataOutputStream out = null;

        try {

            out = new DataOutputStream(new FileOutputStream(baseDir.getPath() + fileSeparator + baseName + ".res"));

            //--		Write the 4-byte signature
            System.out.println("TGF-WRITING 4-BYTE SIGNATURE");
            long offset = 0;
            out.writeInt(0xEE4D4910);
            offset += 4;

            //--		write the 4 byte header length
            System.out.println("TGF-WRITING 4-BYTE HEADER LENGTH");
            // The count includes the end entry: 3 resources give (3+1)*8 = 32 bytes.
            int headerLength = (theResources.size() + 1) * 8;
            out.writeInt(headerLength);
            offset += 4;

            //--		write the file header
            System.out.println("TGF-WRITING FILE HEADER");
            Hashtable offsets = new Hashtable();

            long id = 0;
            long type = 1;
            long entry = 0;
            long len = 0;

            // offset now points at the first data byte, 8 + headerLength; with 3 resources that is
            // 40.
            offset += headerLength;

            for (Enumeration e = theResources.elements(); e.hasMoreElements();) {
                Resource res = (Resource) e.nextElement();

                id = res.getId();
                String valueType = res.getType();
                if (valueType.equals("string")) {
                    type = 1;
                } else if (valueType.equals("binary")) {
                    type = 16;
                } else {
                    type = 0;
                }
                Object value = res.getValue(localeName);
                if (value instanceof String) {
                    len = getUTF8Length((String) value);
                } else if (value instanceof byte[]) {
                    len = ((byte[]) value).length;
                }
                // header entry: id in the upper 32 bits, type and data offset below
                entry = (id << 32);
                // Example: id 7, type 1 and offset 40 give 0x0000000701000028, with the type in
                // bits 24 to 31 and the offset in the low 24 bits.
                entry |= ((type << 24) | offset);
                offsets.put(new Long(id), new Long(entry));
                // Each entry's offset is the first data offset plus the lengths of all earlier
                // values, matching the write order of the second loop.
                offset += len;
                System.out.println("Long entry : " + entry);
                out.writeLong(entry);
                System.out.println();
            }

            System.out.println("TGF-WRTING RESOURCE DATA");
            // The end entry has id 0x80000000, type 0 and the offset just past the last value,
            // which equals the total file length.
            id = 0x80000000L;
            type = 0;
            entry = id << 32;
            entry |= (type << 24) | offset;

            offsets.put(new Long(id), new Long(entry));
            out.writeLong(entry);

            for (Enumeration e = theResources.elements(); e.hasMoreElements();) {
                Resource res = (Resource) e.nextElement();

                id = res.getId();
                String valueType = res.getType();
                if (valueType.equals("string")) {
                    type = 1;
                } else if (valueType.equals("binary")) {
                    type = 16;
                }
                byte[] buf = null;

                Object value = res.getValue(localeName);
                if (value instanceof String) {
                    // These bytes must match the length counted by getUTF8Length in the header
                    // pass.
                    buf = ((String) value).getBytes("UTF-8");
                } else if (value instanceof byte[]) {
                    buf = (byte[]) value;
                }
                out.write(buf);
            }

            out.flush();
        } catch (UnsupportedEncodingException uee) {
            System.err.println(uee);
        } catch (FileNotFoundException fnfe) {
            System.err.println(fnfe);
        } catch (IOException ioe) {
            System.err.println(ioe);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gathers every locale key across all resources, sorted by the TreeSet, and writes them as
     * space-separated pairs to dest/global/_baseName: "EMPTY" becomes "common -1", and any other
     * locale is followed by the id whose locales entry equals it. Example: keys {"de", "EMPTY"}
     * with locales ["", "de"] and ids ["10", "20"] sort EMPTY first, since uppercase precedes
     * lowercase, and give "common -1 de 20". A key not passed on the command line gets no id after
     * it.
     */
    public String createMetaInformationFile(String baseName, String[] ids, String[] locales) {
        Set allLocales = new TreeSet();
        for (int i = 0; i < resources.size(); i++) {
            Resource res = (Resource) resources.elementAt(i);
            allLocales.addAll(res.getLocales());
        }
        // create file contents
        StringBuffer buf = new StringBuffer(20);
        for (Iterator iter = allLocales.iterator(); iter.hasNext();) {
            String loc = (String) iter.next();
            if (loc.equals("EMPTY") || loc.equals(" ")) {
                buf.append("common ");
                buf.append("-1 ");
            } else {
                buf.append(loc);
                buf.append(" ");
                for (int i = 0; i < ids.length; i++) {
                    System.out.println(i + " " + loc + " " + locales[i]);
                    if (loc.equals(locales[i])) {
                        buf.append(ids[i]);
                    }

                }
                if (iter.hasNext())
                    buf.append(" ");

            }
        }
        String text = buf.toString();
        // write contents of the file
        FileWriter fw = null;
        try {
            fw = new FileWriter(dest_dir + fileSeparator + "global" + fileSeparator + "_" + baseName);
            fw.write(text);
        } catch (IOException ioe) {
            System.err.println(ioe);
            ioe.printStackTrace();

        } finally {
            try {
                if (fw != null)
                    fw.close();
            } catch (IOException ioe) {
            }
        }
        return text;
    }

    /**
     * Byte count of s in UTF-8, used for header offsets so they match the bytes written later.
     */
    private static int getUTF8Length(String s) {
        byte[] buf = null;
        try {
            buf = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            System.err.println(uee);
        }
        return buf.length;
    }

    /**
     * Emits a final class named baseName with a private constructor and one public static final
     * int per collected resource, set to its id, preceded by a Javadoc from its comment when that
     * is non-empty. The package line comes from src_dir and is left out when src_dir has no slash.
     */
    public void generateUtilityClassSource(Writer out, String baseName) throws IOException {
        StringBuffer buf = new StringBuffer();
        String packages = getPackage();
        if (packages != null) {
            buf.append("package ");
            buf.append(packages).append(";").append(LINE_SEPARATOR);
        }
        buf.append(LINE_SEPARATOR);
        buf.append("public final class ").append(baseName).append(" {").append(LINE_SEPARATOR);
        buf.append("    private ").append(baseName).append("() { }").append(LINE_SEPARATOR);
        buf.append(LINE_SEPARATOR);
        for (int i = 0; i < resources.size(); i++) {
            Resource res = (Resource) resources.elementAt(i);
            if (res.getComment().length() != 0) {
                buf.append(LINE_SEPARATOR);
                buf.append("    /**").append(LINE_SEPARATOR);
                buf.append("     * ").append(res.getComment()).append(".").append(LINE_SEPARATOR);
                buf.append("     */").append(LINE_SEPARATOR);
            }
            buf.append("    public static final int ").append(res.getName());
            buf.append(" = ").append(res.getId()).append(";").append(LINE_SEPARATOR);
        }
        buf.append("}").append(LINE_SEPARATOR);
        out.write(buf.toString());
        out.flush();
    }

    /**
     * Turns src_dir into a package name: slashes become dots, the last character is dropped, and
     * everything up to "src" plus the next character is cut. Example: "src/com/lanreria/" becomes
     * "src.com.lanreria.", then "src.com.lanreria", then "com.lanreria".
     */
    private String getPackage() {
        if (src_dir.indexOf("/") != -1) {
            String path = src_dir.replaceAll("/", ".");
            path = path.substring(0,path.length()-1);
            return path.substring(path.indexOf("src")+4);
        } else {
            return null;
        }
    }

    /**
     * Validity errors are only printed, so parsing goes on past them.
     */
    public void error(SAXParseException e) throws SAXException {
        e.printStackTrace();
    }

    public void fatalError(SAXParseException e) throws SAXException {
        e.printStackTrace();
    }

    public void warning(SAXParseException e) throws SAXException {
        e.printStackTrace();
    }
}
