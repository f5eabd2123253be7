/*
 * Tests ResourceBuilder.main directly on descriptors written into a temporary folder and captures
 * what it prints. args builds the positional command line, then the assertions read back the
 * binary .res files, the meta file and the generated constants class. assertResFile decodes the
 * .res header so each test can check ids, types and data offsets.
 */
package com.lanreria.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a descriptor holding one set "Messages" with the given resources. */
    private String descriptor(String resources) throws IOException {
        // newFile fails if the file already exists, so a test may call descriptor only once.
        File xml = tmp.newFile("resources.xml");
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE r [<!ELEMENT r (set)> <!ELEMENT set (res*)> <!ATTLIST set basename CDATA #REQUIRED>\n"
                + "<!ELEMENT res (value*)> <!ATTLIST res id CDATA #REQUIRED type CDATA #REQUIRED"
                + " name CDATA #REQUIRED comment CDATA #IMPLIED>\n"
                + "<!ELEMENT value (#PCDATA)> <!ATTLIST value locale CDATA #IMPLIED file CDATA #IMPLIED>]>\n"
                + "<r><set basename=\"Messages\">" + resources + "</set></r>";
        Files.write(xml.toPath(), text.getBytes("UTF-8"));
        return xml.getPath();
    }

    /** Runs main in the temporary folder and returns what it printed. */
    private String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is restored in finally so that a throwing main does not leave later tests
        // printing into this buffer.
        System.setOut(new PrintStream(buf, true));
        try {
            ResourceBuilder.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    private String[] args(String url, String... locales) throws IOException {
        String root = tmp.getRoot().getPath();
        new File(root, "src/com/x/res").mkdirs();
        String[] args = new String[5 + locales.length];
        args[0] = url;
        args[1] = root + "/src/com/x/res/";
        args[2] = root;
        args[3] = "Messages";
        args[4] = root + "/";
        // Locale names follow the five fixed arguments and their ids come after them, paired by
        // position: common,en,fr,-1,1,2 gives common -1, en 1, fr 2.
        System.arraycopy(locales, 0, args, 5, locales.length);
        return args;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), "UTF-8");
    }

    /** Checks the header of a .res file: signature, length, then each entry's id, type and offset. */
    private void assertResFile(String path, long[][] entries) throws IOException {
        File f = new File(tmp.getRoot(), path);
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            // After the signature comes an int counting 8 bytes for each entry plus the closing
            // one, then one long per entry: id in the top 32 bits, type in the next 8, data offset
            // in the low 24.
            assertEquals(0xEE4D4910, in.readInt());
            assertEquals((entries.length + 1) * 8, in.readInt());
            for (long[] e : entries) {
                long entry = in.readLong();
                assertEquals(e[0], entry >>> 32);
                assertEquals(e[1], (entry >> 24) & 0xFF);
                assertEquals(e[2], entry & 0xFFFFFF);
            }
            // The closing entry has id 0x80000000, type 0 and an offset equal to the file length,
            // so each entry's data ends at the next offset.
            long closing = in.readLong();
            assertEquals(0x80000000L, closing >>> 32);
            assertEquals(0, (closing >> 24) & 0xFF);
            assertEquals(f.length(), closing & 0xFFFFFF);
        } finally {
            in.close();
        }
    }

    @Test
    public void writesResourceFilesMetaInformationAndConstantsClass() throws IOException {
        Files.write(new File(tmp.getRoot(), "icon.bin").toPath(), new byte[] {1, 0, 2});
        String url = descriptor("<res id=\"1\" type=\"string\" name=\"GREETING\" comment=\"Greeting\">"
                + "<value>Hi</value><value locale=\"en\">Hello</value><value locale=\"fr\">\u00c9t\u00e9</value></res>"
                + "<res id=\"7\" type=\"binary\" name=\"ICON\"><value locale=\"en\" file=\"icon.bin\"/></res>");
        String out = run(args(url, "common", "en", "fr", "-1", "1", "2"));

        assertTrue(out, out.contains("7 ICON [binary]"));
        // One entry plus the closing one gives 8 + 16 = 24 header bytes, so the default string
        // (type 1) starts at 24, and common is written straight under global.
        assertResFile("global/Messages.res", new long[][] {{1, 1, 24}});
        assertEquals("Hi", read("global/Messages.res").substring(24));
        // Two entries plus the closing one make 8 + 24 = 32 header bytes, so Hello fills 32 to 36,
        // the 3-byte icon (type 16) starts at 37 and the file ends at 40.
        assertResFile("global/en/Messages.res", new long[][] {{1, 1, 32}, {7, 16, 37}});
        assertEquals(40, new File(tmp.getRoot(), "global/en/Messages.res").length());
        // "Été" is three chars but five UTF-8 bytes
        assertResFile("global/fr/Messages.res", new long[][] {{1, 1, 24}});
        assertEquals("\u00c9t\u00e9", read("global/fr/Messages.res").substring(24));

        // The meta file lists each locale with its id in argument order.
        assertEquals("common -1 en 1 fr 2", read("global/_Messages"));
        String source = read("src/com/x/res/Messages.java");
        assertTrue(source, source.startsWith("package com.x.res;"));
        // The package follows the srcdir after src/, and the comment attribute becomes a Javadoc
        // sentence ending in a period.
        assertTrue(source, source.contains("     * Greeting.\n     */\n    public static final int GREETING = 1;"));
        assertTrue(source, source.contains("public static final int ICON = 7;"));
    }

    @Test
    public void reportsErrorsAndSkipsValuesWithoutContent() throws IOException {
        // Too few arguments print the usage line without throwing.
        String out = run("resources.xml", "src/", "dest");
        assertTrue(out, out.contains("usage: java ResourceBuilder URL srcdir destdir basename app_path locale... id..."));

        File broken = tmp.newFile("broken.xml");
        Files.write(broken.toPath(), "<r><set basename=\"Messages\">".getBytes("UTF-8"));
        out = run(args(broken.getPath(), "en", "1"));
        assertTrue(out, out.contains("is not well-formed"));
        assertFalse(new File(tmp.getRoot(), "global").exists());

        String url = descriptor("<res id=\"1\" type=\"string\" name=\"GREETING\">"
                + "<value locale=\"en\"/><value locale=\"fr\">Salut</value></res>");
        out = run(args(url, "en", "fr", "1", "2"));
        // The empty en value is reported and skipped. en still gets a .res file holding only the
        // closing entry, while fr is built normally and is the only locale in the meta file.
        assertTrue(out, out.contains("The 'value' element must have either content or a 'file' attribute"));
        assertResFile("global/en/Messages.res", new long[0][]);
        assertResFile("global/fr/Messages.res", new long[][] {{1, 1, 24}});
        assertEquals("fr 2", read("global/_Messages"));
    }
}
