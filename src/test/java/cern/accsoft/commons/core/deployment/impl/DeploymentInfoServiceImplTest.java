/*
 * Checks the deployment info service, which reads jar manifests into component entries shown as
 * "title version (jar file)". The class-path test expects log4j and Commons Logging jars of the
 * exact versions below. The manifest tests build one-entry jars in a temporary folder and read
 * them through a jar: URL. They cover which attributes win, the per-entry sections, names taken
 * from the file, and manifests outside a jar. The last test reads the text through a JMX wrapper
 * on the platform MBean server.
 */
package cern.accsoft.commons.core.deployment.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.accsoft.commons.core.deployment.ComponentInfo;
import cern.accsoft.commons.core.deployment.ComponentInfoFilter;
import cern.accsoft.commons.core.deployment.DeploymentInfoService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentInfoServiceImplTest {

    /**
     * These strings hold only while these exact jar versions are on the test class path.
     */
    private static final String LOG4J = "log4j 1.2.17 (log4j-1.2.17.jar)";
    private static final String LOGGING = "Apache Commons Logging 1.2 (commons-logging-1.2.jar)";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A jar holding only a manifest with the given lines; the URL of that manifest. */
    private URL jarManifest(String jarName, String... lines) throws IOException {
        File jar = folder.newFile(jarName);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        for (String line : lines) {
            // Manifest lines end in CR LF; every line, the last included, needs its terminator to
            // be read as an attribute.
            out.write((line + "\r\n").getBytes("UTF-8"));
        }
        out.close();
        return new URL("jar:" + jar.toURI() + "!/META-INF/MANIFEST.MF");
    }

    @Test
    public void theClassPathJarsAreListed() throws Exception {
        DeploymentInfoServiceImpl service = new DeploymentInfoServiceImpl();
        Map<String, ComponentInfo> all = service.getComponentInfo();
        assertEquals(LOG4J, all.get("log4j").toString());
        // A lookup by name gives that one entry, and an unknown name gives null.
        assertEquals(LOGGING, service.getComponentInfo("Apache Commons Logging").toString());
        assertNull(service.getComponentInfo("no such component"));
        String text = service.getComponentInfoAsText();
        assertTrue(text.contains(LOG4J + "\n"));
        // The text has one line per entry, each ending in "\n", so the line count equals the map
        // size.
        assertEquals(all.size(), text.split("\n").length);

        DeploymentInfoServiceImpl filtered = new DeploymentInfoServiceImpl();
        // The filter keeps only names starting with "Apache Commons", which drops log4j.
        filtered.setFilter(new ComponentInfoFilter() {
            @Override
            public boolean isAccepted(ComponentInfo componentInfo) {
                return componentInfo.getName().startsWith("Apache Commons");
            }
        });
        assertEquals(LOGGING, filtered.getComponentInfo("Apache Commons Logging").toString());
        assertNull(filtered.getComponentInfo("log4j"));
    }

    @Test
    public void manifestRules() throws Exception {
        // With both pairs present, the Specification title and version are used, not the
        // Implementation ones.
        assertEquals("Spec 2.0 (both-1.jar)", DeploymentInfoServiceImpl.getComponentInfo(
                jarManifest("both-1.jar", "Implementation-Title: Impl", "Implementation-Version: 1.0",
                        "Specification-Title: Spec", "Specification-Version: 2.0")).toString());
        // The blank line ends the main section; the attributes after "Name:" belong to that entry,
        // so the title comes from the main section and the missing version is shown as "unknown".
        assertEquals("Early unknown (signed.jar)", DeploymentInfoServiceImpl.getComponentInfo(
                jarManifest("signed.jar", "Implementation-Title: Early", "", "Name: a/B.class",
                        "SHA1-Digest: xyz", "Specification-Title: Late", "Specification-Version: 3")).toString());
        // With no title, the name is the jar file name without ".jar".
        URL untitled = jarManifest("untitled-0.9.jar", "Implementation-Version: 0.9");
        assertEquals("untitled-0.9 0.9 (untitled-0.9.jar)", DeploymentInfoServiceImpl.getComponentInfo(untitled)
                .toString());

        // A manifest in a plain folder, not in a jar, and left empty.
        File classes = folder.newFolder("classes", "META-INF");
        File manifest = new File(classes, "MANIFEST.MF");
        new FileOutputStream(manifest).close();
        URL folderManifest = manifest.toURI().toURL();
        // A URL that is not inside a jar gives the name "unknown", and such a manifest yields no
        // entry.
        assertEquals("unknown", DeploymentInfoServiceImpl.extractLibraryName(folderManifest));
        assertNull(DeploymentInfoServiceImpl.getComponentInfo(folderManifest));
        // The null entry for the folder manifest is left out, and a null filter is accepted.
        Map<String, ComponentInfo> parsed = DeploymentInfoServiceImpl.parseManifests(
                Collections.enumeration(Arrays.asList(folderManifest, untitled)), null);
        assertEquals(Collections.singleton("untitled-0.9"), parsed.keySet());
    }

    @Test
    public void theJmxWrapperGivesTheTextOnTheMBeanServer() throws Exception {
        DeploymentInfoService service = new DeploymentInfoServiceImpl();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("test:type=DeploymentInfo");
        server.registerMBean(new JmxDeploymentInfoServiceImpl(service), name);
        try {
            // The attribute name "ComponentInfoAsText" must match the wrapper's getter for the
            // text.
            assertEquals(service.getComponentInfoAsText(), server.getAttribute(name, "ComponentInfoAsText"));
        } finally {
            // Unregistering in finally frees the name, so a later registration in the same JVM
            // does not clash.
            server.unregisterMBean(name);
        }
        try {
            // The cast picks the constructor that takes a service.
            new JmxDeploymentInfoServiceImpl((DeploymentInfoService) null);
            throw new AssertionError("a null service is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
