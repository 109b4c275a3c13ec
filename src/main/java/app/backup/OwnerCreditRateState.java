/*
 * Immutable value holding the five rate-limit fields that verifyCode writes back to preferences:
 * the high-water wall-clock time, the wall-clock lock deadline, the boot time recorded with a
 * lock, the since-boot lock deadline and the failure count. equals compares every field, so two
 * states are equal only when all five match, and hashCode folds the same five fields in
 * declaration order with the multiplier 31.
 */
package app.backup;

public final class OwnerCreditRateState {
    public final long high;
    public final long locked;
    public final long boot;
    public final long elapsedLock;
    public final int failures;

    public OwnerCreditRateState(long high, long locked, long boot, long elapsedLock, int failures) {
        this.high = high;
        this.locked = locked;
        this.boot = boot;
        this.elapsedLock = elapsedLock;
        this.failures = failures;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OwnerCreditRateState)) {
            return false;
        }
        OwnerCreditRateState ownerCreditRateState = (OwnerCreditRateState) other;
        if (this.high != ownerCreditRateState.high) {
            return false;
        }
        if (this.locked != ownerCreditRateState.locked) {
            return false;
        }
        if (this.boot != ownerCreditRateState.boot) {
            return false;
        }
        return this.elapsedLock == ownerCreditRateState.elapsedLock && this.failures == ownerCreditRateState.failures;
    }

    @Override
    public final int hashCode() {
        return (((((((Long.hashCode(this.high) * 31) + Long.hashCode(this.locked)) * 31) + Long.hashCode(this.boot)) * 31) + Long.hashCode(this.elapsedLock)) * 31) + Integer.hashCode(this.failures);
    }

    @Override
    public final String toString() {
        return "OwnerCreditRateState(high=" + this.high + ", locked=" + this.locked + ", boot=" + this.boot + ", elapsedLock=" + this.elapsedLock + ", failures=" + this.failures + ')';
    }
}
