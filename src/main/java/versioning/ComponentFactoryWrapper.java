package versioning;

import android.content.Context;
import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import libraries.VersionProvider;

/**
 * ComponentFactory with two kinds: kind 0 builds a {@link LibraryVersion} from a version
 * provider, any other kind creates the wrapped component inside a trace section.
 */
public final class ComponentFactoryWrapper implements ComponentFactory {


    public final String name;
    /**
     * Kind 0 expects a VersionProvider and other kinds expect a Component. Any other type throws
     * ClassCastException in create.
     */
    public final Object source;
    public final int kind;


    /** Creates a factory of the given kind for the given name and source. */
    public ComponentFactoryWrapper(String name, int kind, Object source) {
        this.kind = kind;
        this.name = name;
        this.source = source;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        switch (kind) {
            case 0:
                // Context must be in the container. libraryVersionWithContext declares it as a
                // required dependency.
                Context context = componentContainer.get(Context.class);
                String version = ((VersionProvider)this.source).getVersion(context);
                return new LibraryVersion(this.name, version);
            default:
                String name = this.name;
                Component component = (Component) source;
                try {
                    Trace.beginSection(name);
                    return component.getFactory().create(componentContainer);
                } finally {
                    // The section is ended in finally, so it closes even when the wrapped factory
                    // throws.
                    Trace.endSection();
                }
        }
    }
}
