/*
 * Serializable request carrying one acknowledged flag. The flag defaults to true both when the
 * presence mask lacks bit 0 and in the no-argument constructor. equals, hashCode and toString
 * depend only on that flag.
 */
package app.wire.dto;

import com.midedor.shared.wire.dto.AcknowledgeCredentialsRequest$Companion;

import kotlinx.serialization.Serializable;

@Serializable
public final class AcknowledgeCredentialsRequest {
    public static final AcknowledgeCredentialsRequest$Companion Companion = new AcknowledgeCredentialsRequest$Companion();
    public final boolean acknowledged;

    // When bit 0 of seenMask is unset, acknowledged takes its default of true.
    public AcknowledgeCredentialsRequest(int seenMask, boolean acknowledged) {
        if ((seenMask & 1) == 0) {
            this.acknowledged = true;
        } else {
            this.acknowledged = acknowledged;
        }
    }

    /**
     * Same default as the masked constructor when the field is absent.
     */
    public AcknowledgeCredentialsRequest() {
        this.acknowledged = true;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two requests are equal exactly when their flags match.
        return (obj instanceof AcknowledgeCredentialsRequest) && this.acknowledged == ((AcknowledgeCredentialsRequest) obj).acknowledged;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.acknowledged);
    }

    public final String toString() {
        return "AcknowledgeCredentialsRequest(acknowledged=" + this.acknowledged + ")";
    }
}
