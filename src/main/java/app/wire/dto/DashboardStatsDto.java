/*
 * Serializable set of six dashboard counters. The masked constructor reads bit values 1, 2, 4, 8,
 * 16 and 32 for totalUsers, activeUsers, pendingUsers, messagesToday, messagesThisWeek and
 * postsCount in turn, and a counter whose bit is clear becomes 0. For example, seenMask 5 keeps
 * only totalUsers and pendingUsers. equals, hashCode and toString all take the counters in that
 * same order.
 */
package app.wire.dto;

import com.midedor.shared.wire.dto.DashboardStatsDto$Companion;

import kotlinx.serialization.Serializable;

import text.IntFieldAppender;

import hashing.HashCodes;

@Serializable
public final class DashboardStatsDto {
    public static final DashboardStatsDto$Companion Companion = new DashboardStatsDto$Companion();
    public final int activeUsers;
    public final int messagesThisWeek;
    public final int messagesToday;
    public final int pendingUsers;
    public final int postsCount;
    public final int totalUsers;

    // Fields whose bit is not set in seenMask take their default value.
    public DashboardStatsDto(int seenMask, int totalUsers, int activeUsers, int pendingUsers, int messagesToday, int messagesThisWeek, int postsCount) {
        // Bit value 1 guards totalUsers; the bits that follow double for each later parameter.
        if ((seenMask & 1) == 0) {
            this.totalUsers = 0;
        } else {
            this.totalUsers = totalUsers;
        }
        if ((seenMask & 2) == 0) {
            this.activeUsers = 0;
        } else {
            this.activeUsers = activeUsers;
        }
        if ((seenMask & 4) == 0) {
            this.pendingUsers = 0;
        } else {
            this.pendingUsers = pendingUsers;
        }
        if ((seenMask & 8) == 0) {
            this.messagesToday = 0;
        } else {
            this.messagesToday = messagesToday;
        }
        if ((seenMask & 16) == 0) {
            this.messagesThisWeek = 0;
        } else {
            this.messagesThisWeek = messagesThisWeek;
        }
        // Bit value 32, the highest one read, guards postsCount; higher bits in seenMask are
        // ignored.
        if ((seenMask & 32) == 0) {
            this.postsCount = 0;
        } else {
            this.postsCount = postsCount;
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DashboardStatsDto)) {
            return false;
        }
        DashboardStatsDto dashboardStatsDto = (DashboardStatsDto) obj;
        // Compares every counter, so two instances built from different masks are equal if the
        // resulting values match.
        if (this.totalUsers != dashboardStatsDto.totalUsers) {
            return false;
        }
        if (this.activeUsers != dashboardStatsDto.activeUsers) {
            return false;
        }
        if (this.pendingUsers != dashboardStatsDto.pendingUsers) {
            return false;
        }
        if (this.messagesToday != dashboardStatsDto.messagesToday) {
            return false;
        }
        // The last two checks are folded together: messagesThisWeek must match and the result is
        // whether postsCount matches.
        if (this.messagesThisWeek == dashboardStatsDto.messagesThisWeek) {
            return this.postsCount == dashboardStatsDto.postsCount;
        }
        return false;
    }

    public final int hashCode() {
        // Starts from totalUsers times 31 and folds in activeUsers, pendingUsers, messagesToday
        // and messagesThisWeek in order through HashCodes.accumulate with 31. It then adds
        // postsCount's hash, so it covers the same fields equals compares.
        return Integer.hashCode(this.postsCount) + HashCodes.accumulate(this.messagesThisWeek, HashCodes.accumulate(this.messagesToday, HashCodes.accumulate(this.pendingUsers, HashCodes.accumulate(this.activeUsers, Integer.hashCode(this.totalUsers) * 31, 31), 31), 31), 31);
    }

    public final String toString() {
        // Appends each counter name and value in constructor order, handing postsCount and the
        // closing text to IntFieldAppender.appendIntAndClose.
        return IntFieldAppender.appendIntAndClose(new StringBuilder("DashboardStatsDto(totalUsers=").append(this.totalUsers).append(", activeUsers=").append(this.activeUsers)
                .append(", pendingUsers=").append(this.pendingUsers).append(", messagesToday=").append(this.messagesToday).append(", messagesThisWeek=")
                .append(this.messagesThisWeek).append(", postsCount="), this.postsCount, ")");
    }
}
