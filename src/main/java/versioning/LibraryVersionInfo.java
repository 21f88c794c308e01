/*
 * Builds a space-separated string of name/version pairs. One part is fixed at construction from
 * the given set; getVersionString appends whatever the shared registry set holds at the moment of
 * each call, reading that set only under its own lock.
 */
package versioning;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides version info for libraries as a string of name/version pairs.
 */
public final class LibraryVersionInfo implements VersionInfo {

    public final FileSource registry;

    public final String versions;

    public LibraryVersionInfo(Set<LibraryVersion> versions,
                              FileSource registry) {
        this.versions = formatVersions(versions);
        this.registry = registry;
    }

    /**
     * Pairs follow the set's iteration order with one space between them and none at the end; an
     * empty set gives an empty string, and names a and b at versions 1 and 2 give "a/1 b/2".
     */
    public static String formatVersions(Set<LibraryVersion> versions) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<LibraryVersion> it = versions.iterator(); it.hasNext(); ) {
            LibraryVersion libraryVersion = it.next();
            sb.append(libraryVersion.libraryName)
                    .append('/')
                    .append(libraryVersion.version);
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public final String getVersionString() {
        Set<LibraryVersion> loggedLibraries;
        synchronized ((HashSet) registry.libraryVersions) {
            loggedLibraries = Collections.unmodifiableSet((HashSet) registry.libraryVersions);
        }
        // With nothing registered, the string built at construction is returned without a trailing
        // space.
        if (loggedLibraries.isEmpty()) {
            return versions;
        }
        StringBuilder sb = new StringBuilder().append(versions).append(' ');
        Set<LibraryVersion> registeredLibraries;
        synchronized ((HashSet) registry.libraryVersions) {
            // The registry set is copied into a LinkedHashSet while its lock is held, so
            // formatting walks a snapshot rather than the live set.
            registeredLibraries = Collections.unmodifiableSet(
                    new LinkedHashSet<LibraryVersion>((HashSet) registry.libraryVersions));
        }
        return sb.append(formatVersions(registeredLibraries)).toString();
    }
}
