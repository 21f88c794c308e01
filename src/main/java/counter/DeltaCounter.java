/*
 * Mutable int counter with value equality: equals and hashCode depend only on count, and toString
 * prints DeltaCounter(count=N). Because count is public and mutable, changing it while an instance
 * is a key in a hash collection changes that key's hash.
 */
package counter;

import activity.ToStringHelper;

public final class DeltaCounter {
    public int count;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeltaCounter)) {
            return false;
        }
        return this.count == ((DeltaCounter) obj).count;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.count);
    }

    @Override
    public final String toString() {
        return ToStringHelper.appendField(new StringBuilder("DeltaCounter(count="), this.count, ')');
    }
}
