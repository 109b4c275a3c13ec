/*
 * Holds a review's id, device, purpose, deadline as a long, and the Flutter MethodChannel.Result
 * used to answer it. Equality compares all five fields: id through Intrinsics.areEqual, deadline
 * by value, and the rest with equals called on this record's fields. hashCode folds id, device,
 * purpose, deadline and result in that order with multiplier 31, and toString prints the fields
 * under the label Review.
 */
package app.backup;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

public final class ReviewRecord {
    public final String device;

    public final String id;

    public final String purpose;

    public final long deadline;

    public final MethodChannel.Result result;

    public ReviewRecord(String id, String device, String purpose, long deadline, MethodChannel.Result result) {
        this.id = id;
        this.device = device;
        this.purpose = purpose;
        this.deadline = deadline;
        this.result = result;
    }

    @Override
    public boolean equals(Object that) {
        if (this != that) {
            return (that instanceof ReviewRecord o) && Intrinsics.areEqual(this.id, o.id) && this.device.equals(o.device) && this.purpose.equals(o.purpose) && this.deadline == o.deadline && this.result.equals(o.result);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return ((Long.hashCode(this.deadline) + ((this.purpose.hashCode() + ((this.device.hashCode() + (this.id.hashCode() * 31)) * 31)) * 31)) * 31) + this.result.hashCode();
    }

    @Override
    public String toString() {
        return "Review(id=" + this.id + ", device=" + this.device + ", purpose=" + this.purpose + ", deadline=" + this.deadline + ", result=" + this.result + ")";

    }
}
