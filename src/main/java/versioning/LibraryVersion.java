/*
 * Equality, hashing and printing all use both fields, so two instances with equal name and version
 * are interchangeable as set members.
 */
package versioning;

/**
 * Holds immutable information on a particular library: its name and version.
 */
public final class LibraryVersion {

    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        // Only version is checked for null; a null libraryName is stored, and equals and hashCode
        // then throw NullPointerException on this instance.
        if (version == null) {
            throw new NullPointerException("Null version");
        } else {
            this.version = version;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof LibraryVersion) {
            LibraryVersion other = (LibraryVersion) o;
            return this.libraryName.equals(other.libraryName) && this.version.equals(other.version);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The name hash is mixed with the odd constant 1000003 before the version hash is XORed
        // in, so swapping name and version usually gives a different result.
        return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
    }

    @Override
    public final String toString() {
        return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
    }
}
