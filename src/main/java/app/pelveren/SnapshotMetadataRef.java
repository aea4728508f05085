/*
 * Reads snapshot metadata directly from one row of a DataHolder, using the column names held in a
 * SnapshotMetadataColumns. equals, hashCode and toString delegate to static helpers on
 * SnapshotMetadataEntity. freeze and writeToParcel first copy the row into a
 * SnapshotMetadataEntity, so the result carries values rather than a buffer position.
 */
package app.pelveren;

import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.data.DataBufferRef;
import com.google.android.gms.common.data.DataHolder;

public final class SnapshotMetadataRef extends DataBufferRef implements SnapshotMetadataInfo {
    private final SnapshotMetadataColumns columns;

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * dataRow selects the row, and every getter below reads from that row of dataHolder.
     */
    public SnapshotMetadataRef(final DataHolder dataHolder, final int dataRow, final SnapshotMetadataColumns columns) {
        super(dataHolder, dataRow);
        this.columns = columns;
    }

    @Override
    public final boolean equals(final Object o) {
        return SnapshotMetadataEntity.areEqual(this, o);
    }

    @Override
    public final SnapshotMetadataInfo freeze() {
        return new SnapshotMetadataEntity(this);
    }

    @Override
    public final String getDescription() {
        return this.getString(this.columns.descriptionColumn);
    }

    @Override
    public final Uri getHeroUri() {
        // parseUri gives null when the column holds no value.
        return this.parseUri(this.columns.heroUriColumn);
    }

    @Override
    public final Uri getIconUri() {
        return this.parseUri(this.columns.iconUriColumn);
    }

    @Override
    public final long getModifiedTimestamp() {
        return this.getLong(this.columns.timestampColumn);
    }

    @Override
    public final Uri getCoverUri() {
        return this.parseUri(this.columns.coverUriColumn);
    }

    @Override
    public final String getUniqueName() {
        return this.getString(this.columns.uniqueNameColumn);
    }

    @Override
    public final int hashCode() {
        return SnapshotMetadataEntity.hashCodeOf(this);
    }

    @Override
    public final String toString() {
        return SnapshotMetadataEntity.toStringOf(this);
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // The row is copied into an entity first because the creator writes entity values, not
        // buffer rows.
        SnapshotMetadataCreator.writeMetadata(new SnapshotMetadataEntity(this), parcel, flags);
    }
}
