/*
 * A value form of SnapshotMetadataInfo whose six final fields are set once, either from values or
 * by copying another info's getters. The static helpers compare, hash and print through the
 * interface getters only, so an entity equals any other SnapshotMetadataInfo with the same six
 * values and hashes alike. Parceling is delegated to SnapshotMetadataCreator, which also serves as
 * CREATOR.
 */
package app.pelveren;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Snapshot metadata held as plain values, parceled by SnapshotMetadataCreator. The static helpers hold
 * the one rule for equality, hash and text that entities and refs share.
 */
public final class SnapshotMetadataEntity extends AbstractSafeParcelable implements SnapshotMetadataInfo {
    public static final Parcelable.Creator<SnapshotMetadataEntity> CREATOR = new SnapshotMetadataCreator();
    private final String uniqueName;
    private final String description;
    private final long modifiedTimestamp;
    private final Uri coverUri;
    private final Uri iconUri;
    private final Uri heroUri;

    public SnapshotMetadataEntity(final String uniqueName, final String description, final long modifiedTimestamp, final Uri coverUri, final Uri iconUri, final Uri heroUri) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.modifiedTimestamp = modifiedTimestamp;
        this.coverUri = coverUri;
        this.iconUri = iconUri;
        this.heroUri = heroUri;
    }

    /**
     * Copies the six getter values at call time, so later changes behind info do not show in this
     * entity.
     */
    public SnapshotMetadataEntity(final SnapshotMetadataInfo info) {
        this(info.getUniqueName(), info.getDescription(), info.getModifiedTimestamp(), info.getCoverUri(), info.getIconUri(), info.getHeroUri());
    }

    /**
     * Equal only to another SnapshotMetadataInfo; null or any other type gives false. Strings and
     * Uris are compared with null-safe equality, so two null descriptions match, while the
     * timestamp must match exactly.
     */
    static boolean areEqual(final SnapshotMetadataInfo info, final Object o) {
        if (!(o instanceof SnapshotMetadataInfo)) {
            return false;
        }
        final SnapshotMetadataInfo other = (SnapshotMetadataInfo) o;
        return Objects.equal(info.getUniqueName(), other.getUniqueName()) && Objects.equal(info.getDescription(), other.getDescription()) && info.getModifiedTimestamp() == other.getModifiedTimestamp() && Objects.equal(info.getCoverUri(), other.getCoverUri()) && Objects.equal(info.getIconUri(), other.getIconUri()) && Objects.equal(info.getHeroUri(), other.getHeroUri());
    }

    /**
     * Hashes the same six values that areEqual compares, in the same order, so equal infos always
     * hash alike.
     */
    static int hashCodeOf(final SnapshotMetadataInfo info) {
        return Objects.hashCode(info.getUniqueName(), info.getDescription(), info.getModifiedTimestamp(), info.getCoverUri(), info.getIconUri(), info.getHeroUri());
    }

    /**
     * Labels each value by name for debugging, in constructor order.
     */
    static String toStringOf(final SnapshotMetadataInfo info) {
        return Objects.toStringHelper(info).add("UniqueName", info.getUniqueName()).add("Description", info.getDescription()).add("ModifiedTimestamp", info.getModifiedTimestamp()).add("CoverUri", info.getCoverUri()).add("IconUri", info.getIconUri()).add("HeroUri", info.getHeroUri()).toString();
    }

    @Override
    public final boolean equals(final Object o) {
        return areEqual(this, o);
    }

    @Override
    public final int hashCode() {
        return hashCodeOf(this);
    }

    @Override
    public final String toString() {
        return toStringOf(this);
    }

    @Override
    public final SnapshotMetadataEntity freeze() {
        return this;
    }

    @Override
    public final boolean isDataValid() {
        return true;
    }

    @Override
    public final String getUniqueName() {
        return this.uniqueName;
    }

    @Override
    public final String getDescription() {
        return this.description;
    }

    @Override
    public final long getModifiedTimestamp() {
        return this.modifiedTimestamp;
    }

    @Override
    public final Uri getCoverUri() {
        return this.coverUri;
    }

    @Override
    public final Uri getIconUri() {
        return this.iconUri;
    }

    @Override
    public final Uri getHeroUri() {
        return this.heroUri;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        SnapshotMetadataCreator.writeMetadata(this, parcel, flags);
    }
}
