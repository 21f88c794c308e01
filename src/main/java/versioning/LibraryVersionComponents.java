package versioning;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import libraries.VersionProvider;

/**
 * Components for library version discovery.
 */
public abstract class LibraryVersionComponents {

    /**
     * Creates a {@link Component} that registers the name and version of a library.
     */
    public static Component libraryVersion(String libraryName, String version) {
        // The version is fixed now. A null version throws NullPointerException from
        // LibraryVersion.
        return Component.intoSet(new LibraryVersion(libraryName, version), LibraryVersion.class);
    }

    /**
     * Creates a {@link Component} that registers the name and version of a library, based
     * on the version a context relative to the library provides.
     */
    public static Component libraryVersionWithContext(
            String libraryName, VersionProvider versionProvider) {
        // The version is looked up only when the component is created, using the container's
        // Context through a kind 0 wrapper.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(new ComponentFactoryWrapper(libraryName, 0, versionProvider))
                .build();
    }
}
