package com.dorreto.ssl.client.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages per-action password attempt lockouts for private key operations.
 * Thread-safe and singleton-friendly for in-memory use.
 */
public final class PasswordLockoutManager {
    // Max attempts and lockout duration in seconds
    private static final int MAX_ATTEMPTS = 3;
    private static final int LOCK_SECONDS = 60;

    // Map of actionKey -> lockUntilTimestampMillis
    private static final Map<String, Long> LOCKOUT_UNTIL_MILLIS = new ConcurrentHashMap<>();
    // Map of actionKey -> wrong attempts count
    private static final Map<String, Integer> WRONG_ATTEMPTS = new ConcurrentHashMap<>();

    private PasswordLockoutManager() {}

    // Action key constants
    public static final String KEY_EXPORT_PRIVATE_KEY = "ExportPrivateKey";
    public static final String KEY_EXPORT_CERTIFICATE = "ExportCertificate";

    /**
     * Lock the specified actionKey for the given seconds, from now.
     */
    public static void setLockoutForSeconds(String actionKey, int seconds) {
        // The multiplication is done as long so that large second counts do not overflow int. Zero
        // or negative seconds leave the key unlocked.
        LOCKOUT_UNTIL_MILLIS.put(actionKey, System.currentTimeMillis() + seconds * 1000L);
    }

    /**
     * Returns true if the actionKey is currently locked out.
     */
    public static boolean isLocked(String actionKey) {
        long until = LOCKOUT_UNTIL_MILLIS.getOrDefault(actionKey, 0L);
        // Unknown keys default to 0, so they are never locked.
        return until > System.currentTimeMillis();
    }

    /**
     * Returns the remaining lockout seconds for the actionKey (0 if not locked).
     */
    public static int getRemainingSeconds(String actionKey) {
        long until = LOCKOUT_UNTIL_MILLIS.getOrDefault(actionKey, 0L);
        long now = System.currentTimeMillis();
        if (until <= now) return 0;
        // This truncates toward zero: 59,900 ms left reports 59, and the last partial second
        // reports 0 while isLocked is still true.
        return (int) ((until - now) / 1000L);
    }

    /**
     * Remove the lockout entry for the given actionKey if the lockout has expired.
     */
    public static void clearLockIfExpired(String actionKey) {
        if (!isLocked(actionKey)) {
            LOCKOUT_UNTIL_MILLIS.remove(actionKey);
        }
    }

    /**
     * Increment the failed password attempt count for this actionKey and check if lockout is needed.
     * Returns true if after increment, the user should be locked out (and resets).
     */
    public static boolean incrementAndCheck(String actionKey) {
        // The third failure (MAX_ATTEMPTS) starts a 60-second lock and resets the count to 0.
        // After the lock it again takes three failures to lock.
        int attempts = WRONG_ATTEMPTS.getOrDefault(actionKey, 0) + 1;
        if (attempts >= MAX_ATTEMPTS) {
            WRONG_ATTEMPTS.put(actionKey, 0);
            setLockoutForSeconds(actionKey, LOCK_SECONDS);
            return true;
        } else {
            WRONG_ATTEMPTS.put(actionKey, attempts);
            return false;
        }
    }

    /**
     * Returns the current wrong attempts count for this actionKey.
     */
    public static int getWrongAttempts(String actionKey) {
        return WRONG_ATTEMPTS.getOrDefault(actionKey, 0);
    }

    /**
     * Reset wrong attempts for an actionKey.
     */
    public static void resetWrongAttempts(String actionKey) {
        // This writes 0 rather than removing the entry. getOrDefault gives callers the same result
        // either way.
        WRONG_ATTEMPTS.put(actionKey, 0);
    }

    /**
     * Expose max attempts.
     */
    public static int getMaxAttempts() { return MAX_ATTEMPTS; }
}
