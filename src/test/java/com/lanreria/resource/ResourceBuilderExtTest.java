/*
 * Runs the resourcebuilder Ant task end to end. Each test writes a build file into a temporary
 * folder, has Ant parse and run it on the example descriptor, then reads back global/_Messages and
 * the .res files under that folder. A BuildException from the task is thrown straight out of
 * runTask to the test.
 */
package com.lanreria.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBuilderExtTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the task from a build file parsed by Ant, on the example descriptor, with the given
     * attributes and nested elements after its descriptor attribute.
     */
    private void runTask(String rest) throws IOException {
        // Made canonical so the build file carries absolute paths; this assumes the tests run from
        // the directory that holds example.
        File example = new File("example").getCanonicalFile();
        String root = tmp.getRoot().getPath();
        File build = new File(root, "build.xml");
        // rest must close the resourcebuilder start tag itself, since only the closing tag follows
        // it here.
        String text = "<project default=\"resources\">"
                + "<taskdef name=\"resourcebuilder\" classname=\"com.lanreria.resource.ResourceBuilderExt\"/>"
                + "<target name=\"resources\"><mkdir dir=\"" + root + "/src/com/x\"/>"
                + "<resourcebuilder descriptor=\"" + example + "/resources.xml\" path=\"" + example + "/\" "
                + rest + "</resourcebuilder></target></project>";
        Files.write(build.toPath(), text.getBytes("UTF-8"));
        // init loads Ant's built-in tasks such as mkdir before the file is parsed, and any
        // BuildException from the target reaches the caller.
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build);
        project.executeTarget(project.getDefaultTarget());
    }

    private String attributes() {
        String root = tmp.getRoot().getPath();
        return "source=\"" + root + "/src/com/x/\" destination=\"" + root + "\" basename=\"Messages\">";
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), "UTF-8");
    }

    @Test
    public void buildsWithNestedLocaleElements() throws IOException {
        runTask(attributes() + "<locale name=\"common\" id=\"-1\"/><locale name=\"en\" id=\"1\"/>"
                + "<locale name=\"fr\" id=\"2\"/>");
        assertEquals("common -1 en 1 fr 2", read("global/_Messages"));
        assertTrue(new File(tmp.getRoot(), "global/fr/Messages.res").isFile());
    }

    @Test
    public void buildsWithLocalesList() throws IOException {
        runTask(attributes() + "<locales name=\"en,fr\"/>");
        // A list gives every locale id -1, and common is expected first although the list names
        // only en and fr.
        assertEquals("common -1 en -1 fr -1", read("global/_Messages"));
        assertTrue(new File(tmp.getRoot(), "global/en/Messages.res").isFile());

        // Deleting the fr file and rerunning with only fr checks that the task writes a missing
        // output again.
        new File(tmp.getRoot(), "global/fr/Messages.res").delete();
        runTask(attributes() + "<locales name=\"fr\"/>");
        assertTrue(new File(tmp.getRoot(), "global/fr/Messages.res").isFile());

        // Mixing both forms: en keeps its explicit id 1, while common and fr from the list take
        // -1.
        runTask(attributes() + "<locale name=\"en\" id=\"1\"/><locales name=\"common,fr\"/>");
        assertEquals("common -1 en 1 fr -1", read("global/_Messages"));
    }

    @Test
    public void refusesMissingAttribute() throws IOException {
        try {
            // The start tag is closed by hand because attributes() is not used, which leaves
            // source out.
            runTask("destination=\"" + tmp.getRoot() + "\" basename=\"Messages\"><locale name=\"en\" id=\"1\"/>");
            fail("a task without source ran");
        } catch (BuildException e) {
            assertEquals("Missing data for resource construction.", e.getMessage());
        }
    }
}
