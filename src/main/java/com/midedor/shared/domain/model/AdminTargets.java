/*
 * Holds two fixed user identifier string constants. The private constructor makes INSTANCE the
 * only object of this class.
 */
package com.midedor.shared.domain.model;

public final class AdminTargets {
    public static final String ADMIN_USER_ID = "a0000000-0000-0000-0000-000000000001";

    public static final String ANNA_USER_ID = "7ff4a0e6-4ac0-45f4-a4a1-c219bea7c5d2";

    public static final AdminTargets INSTANCE = new AdminTargets();

    private AdminTargets() {
    }
}
