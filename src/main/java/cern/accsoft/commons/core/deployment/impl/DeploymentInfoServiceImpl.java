/*
 * Collects a name and version for each manifest the class loader can see and keeps them in a map
 * keyed by name, ignoring case. The first call to either lookup method runs one scan under the
 * instance lock and caches the resulting unmodifiable map. A failed scan leaves the cache null, so
 * the next call scans again. Each manifest URL becomes a ComponentInfoImpl built from its title
 * and version headers, with the jar file name as a fallback when no title is present. The optional
 * filter decides which entries are kept and is read only when the scan runs, so setFilter must
 * come before the first lookup.
 */
package cern.accsoft.commons.core.deployment.impl;

import cern.accsoft.commons.core.deployment.ComponentInfo;
import cern.accsoft.commons.core.deployment.ComponentInfoFilter;
import cern.accsoft.commons.core.deployment.DeploymentInfoService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeploymentInfoServiceImpl implements DeploymentInfoService {

    /**
     * Resource path passed to getResources; it also forms the tail of JAR_SUFFIX.
     */
    private static final String MANIFEST_MF = "META-INF/MANIFEST.MF";
    /**
     * For "jar:file:/opt/lib/foo-1.0.jar!/META-INF/MANIFEST.MF", this prefix and JAR_SUFFIX are
     * cut away to leave the jar file name "foo-1.0.jar".
     */
    private static final String JAR_PREFIX = "jar:file:";
    private static final String JAR_SUFFIX = "!/" + MANIFEST_MF;
    private static final String JAR_EXTENTION = ".jar";

    /**
     * Header prefixes include the colon and one space, so a header matches only in exactly this
     * form, and its value is the rest of that single line.
     */
    private static final String SPECIFICATION_TITLE = "Specification-Title: ";
    private static final String IMPLEMENTATION_TITLE = "Implementation-Title: ";

    private static final String SPECIFICATION_VERSION = "Specification-Version: ";
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version: ";

    /**
     * Reading stops at the first line with this prefix, so only the lines before it are searched
     * for titles and versions.
     */
    private static final String DIGITAL_SIGNATURE_PREFIX = "SHA1-Digest: ";

    private static final Log LOG = LogFactory.getLog(DeploymentInfoServiceImpl.class);

    private static final String UNKNOWN = "unknown";

    /**
     * Shared empty result for the case where no scan has succeeded, so the map-returning getter
     * never yields null.
     */
    private static final Map<String, ComponentInfo> NO_INFO = Collections
            .unmodifiableMap(new HashMap<String, ComponentInfo>(0));

    /**
     * Null means no scan has run yet or the last one failed; once set, it is never replaced.
     */
    private Map<String, ComponentInfo> componentInfo = null;

    /**
     * Read only inside the scan; a null filter accepts every entry.
     */
    private ComponentInfoFilter filter = null;

    /**
     * Uses the same lock as the scan, so a filter set during a scan waits for it; after a
     * successful scan the cached map no longer changes.
     */
    public synchronized void setFilter(ComponentInfoFilter filter) {
        this.filter = filter;
    }

    @Override
    public Map<String, ComponentInfo> getComponentInfo() {
        this.initComponentInfoIfNecessary();
        // Null here means the scan threw, so callers get the shared empty map instead.
        return (this.componentInfo == null) ? NO_INFO : this.componentInfo;
    }

    @Override
    public ComponentInfo getComponentInfo(String componentName) {
        this.initComponentInfoIfNecessary();
        // The map's comparator ignores case, so "Foo" finds an entry stored as "foo"; returns null
        // when the name is absent or the scan failed.
        return (this.componentInfo == null) ? null : this.componentInfo.get(componentName);
    }

    @Override
    public String getComponentInfoAsText() {
        // Entries come in case-insensitive name order from the TreeMap; each line is the
        // ComponentInfo's toString, and an empty map gives an empty string.
        Map<String, ComponentInfo> ciMap = this.getComponentInfo();

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ComponentInfo> entry : ciMap.entrySet()) {
            sb.append(entry.getValue());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Synchronized so concurrent first callers trigger only one scan; later calls return at the
     * null check.
     */
    private synchronized void initComponentInfoIfNecessary() {
        if (this.componentInfo == null) {
            try {
                // this method is expected to return as many manifests as there are jars
                Enumeration<URL> manifests = DeploymentInfoServiceImpl.class.getClassLoader().getResources(
                        MANIFEST_MF);

                // The filter is captured at this moment and is not applied again afterwards.
                this.componentInfo = parseManifests(manifests, this.filter);
            } catch (IOException ioe) {
                // componentInfo stays null, so the getters return an empty map or null and the
                // next call retries the scan.
                LOG.error("Failed to obtain component versions", ioe);
            }
        }
    }

    /**
     * Static and independent of instance state: it works from any URL enumeration and filter it is
     * given.
     */
    static Map<String, ComponentInfo> parseManifests(Enumeration<URL> manifests, ComponentInfoFilter filter) {
        // Names that differ only in case share one key, and a later manifest replaces the earlier
        // value.
        Map<String, ComponentInfo> componentInfoMap = new TreeMap<String, ComponentInfo>(new IgnoreCaseComparator());
        while (manifests.hasMoreElements()) {
            // extract one manifest file
            final URL url = manifests.nextElement();

            // parse one manifest file
            ComponentInfo ci = DeploymentInfoServiceImpl.getComponentInfo(url);

            // A null info means the manifest had no title and no recognisable jar name.
            if (ci != null && (filter == null || filter.isAccepted(ci))) {
                componentInfoMap.put(ci.getName(), ci);
            }
        }

        // The caller receives a read-only view that the getters hand out directly.
        return Collections.unmodifiableMap(componentInfoMap);
    }

    /**
     * extracts version and library name from one manifest file
     *
     * @param manifestUrl the URL to the manifest.mf file inside the jar file
     * @return information
     */
    static ComponentInfo getComponentInfo(URL manifestUrl) {
        // Worked out from the URL before reading, so an unreadable manifest can still be named
        // after its jar.
        String libraryName = extractLibraryName(manifestUrl);
        String name = null;
        String version = null;

        // extract info from jar
        try (BufferedReader br = new BufferedReader(new InputStreamReader(manifestUrl.openStream()))) {
            String line;
            // The loop ends at end of stream or at the first digest line.
            while ((line = br.readLine()) != null && !line.startsWith(DIGITAL_SIGNATURE_PREFIX)) {
                // look for specification title
                if (line.startsWith(SPECIFICATION_TITLE)) {
                    // Specification-Title always wins. "Implementation-Title: a" followed by
                    // "Specification-Title: b" gives "b", and the reverse order also gives "b",
                    // because the implementation title is read only while no name is set.
                    name = line.substring(SPECIFICATION_TITLE.length());
                }

                if (name == null && line.startsWith(IMPLEMENTATION_TITLE)) {
                    name = line.substring(IMPLEMENTATION_TITLE.length());
                }

                // look for specification version
                if (line.startsWith(SPECIFICATION_VERSION)) {
                    // Versions follow the same precedence: Specification-Version overrides, and
                    // Implementation-Version fills in only when nothing has been found yet.
                    version = line.substring(SPECIFICATION_VERSION.length());
                }

                if (version == null && line.startsWith(IMPLEMENTATION_VERSION)) {
                    version = line.substring(IMPLEMENTATION_VERSION.length());
                }
            }
        } catch (IOException ioe) {
            // A version read before the failure is kept; only a missing one gets the failure text.
            if (version == null) {
                version = "Failed to extract information";
            }

            LOG.error("Failed to extract information from " + manifestUrl, ioe);
        }

        // Without a title header, the jar file name minus ".jar" becomes the component name.
        if (name == null) {
            // A manifest outside a jar, such as one in a classes directory, has no "!/" in its
            // URL, so extractLibraryName gives "unknown" and the entry is dropped.
            if (UNKNOWN.equals(libraryName)) {
                // don't add information if we didn't even find a proper library name
                return null;
            }
            name = extractComponentName(libraryName);
        }

        // make names and versions presentable, no extra spaces

        return new ComponentInfoImpl(name.trim(), (version == null) ? UNKNOWN : version.trim(), libraryName);
    }

    /**
     * Worked example: "jar:file:/opt/lib/foo-1.0.jar!/META-INF/MANIFEST.MF" loses its prefix. The
     * suffix index then points at "!", and the last "/" before it marks the start of
     * "foo-1.0.jar". Without a "/", lastIndexOf gives -1 and the name starts at index 0.
     */
    static String extractLibraryName(URL manifestUrl) {
        // parse library name
        String manifestUrlTxt = manifestUrl.toString();
        // starts with "jar:file:"
        if (manifestUrlTxt.startsWith(JAR_PREFIX)) {
            manifestUrlTxt = manifestUrlTxt.substring(JAR_PREFIX.length());
        }

        // manifest: ends with "/META-INF/MANIFEST.MF"
        int jarSuffixIndex = manifestUrlTxt.indexOf(JAR_SUFFIX);
        // URLs without the "!/META-INF/MANIFEST.MF" part are not jar entries and are reported as
        // "unknown".
        if (jarSuffixIndex == -1) {
            return UNKNOWN;
        }

        // jar: cut everything before the last "/"
        int jarNameIndex = manifestUrlTxt.lastIndexOf("/", jarSuffixIndex);

        return manifestUrlTxt.substring(jarNameIndex + 1, jarSuffixIndex);
    }

    /**
     * "foo-1.0.jar" becomes "foo-1.0"; the check is case-sensitive, so "FOO.JAR" is returned
     * unchanged.
     */
    static String extractComponentName(String libraryName) {
        // remove the extension from the library name (i.e. .jar)
        if (libraryName.endsWith(JAR_EXTENTION)) {
            return libraryName.substring(0, libraryName.length() - JAR_EXTENTION.length());
        }
        return libraryName;
    }

    /**
     * Serializable so that a TreeMap built with this comparator can itself be serialized.
     */
    private static class IgnoreCaseComparator implements Comparator<String>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
        }

    }
}
