/*
 * Serializable response carrying one hasPendingPassword flag, which becomes false when bit 0 of
 * the presence mask is clear. equals, hashCode and toString depend only on that flag.
 */
package app.wire.dto;

import com.midedor.shared.wire.dto.PendingCredentialsDto$Companion;

import kotlinx.serialization.Serializable;

@Serializable
public final class PendingCredentialsDto {
    public static final PendingCredentialsDto$Companion Companion = new PendingCredentialsDto$Companion();
    public final boolean hasPendingPassword;

    // When bit 0 of seenMask is unset, hasPendingPassword takes its default of false.
    public PendingCredentialsDto(int seenMask, boolean hasPendingPassword) {
        if ((seenMask & 1) == 0) {
            this.hasPendingPassword = false;
        } else {
            this.hasPendingPassword = hasPendingPassword;
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two instances are equal exactly when their flags match.
        return (obj instanceof PendingCredentialsDto) && this.hasPendingPassword == ((PendingCredentialsDto) obj).hasPendingPassword;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.hasPendingPassword);
    }

    public final String toString() {
        return "PendingCredentialsDto(hasPendingPassword=" + this.hasPendingPassword + ")";
    }
}
