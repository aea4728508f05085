/*
 * Converts snapshot metadata to and from the SafeParcel format. writeMetadata writes six numbered
 * fields inside an object header, and createFromParcel reads them back by field id into a new
 * SnapshotMetadataEntity. The ids must match on both sides: 1 and 2 are the name and description,
 * 3 is the timestamp, and 4 to 6 are the cover, icon and hero Uris.
 */
package app.pelveren;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SnapshotMetadataCreator implements Parcelable.Creator {
    static void writeMetadata(final SnapshotMetadataEntity metadata, final Parcel parcel, final int flags) {
        // The header is opened before the fields and closed after them so that a reader can find
        // where this object ends. Because the last argument is false, null strings and Uris are
        // left out of the parcel.
        final int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, metadata.getUniqueName(), false);
        SafeParcelWriter.writeString(parcel, 2, metadata.getDescription(), false);
        SafeParcelWriter.writeLong(parcel, 3, metadata.getModifiedTimestamp());
        SafeParcelWriter.writeParcelable(parcel, 4, metadata.getCoverUri(), flags, false);
        SafeParcelWriter.writeParcelable(parcel, 5, metadata.getIconUri(), flags, false);
        SafeParcelWriter.writeParcelable(parcel, 6, metadata.getHeroUri(), flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new SnapshotMetadataEntity[size];
    }

    @Override
    public final Object createFromParcel(final Parcel parcel) {
        // Returns the end position of this object, so the loop below reads only this object's own
        // fields.
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field that is missing from the parcel keeps its default of null or 0.
        String uniqueName = null;
        String description = null;
        Uri uri = null;
        Uri uri2 = null;
        Uri uri3 = null;
        long timestamp = 0L;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            // Fields may arrive in any order, since each one is matched by its id.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: {
                    uniqueName = SafeParcelReader.createString(parcel, header);
                    continue;
                }
                case 2: {
                    description = SafeParcelReader.createString(parcel, header);
                    continue;
                }
                case 3: {
                    timestamp = SafeParcelReader.readLong(parcel, header);
                    continue;
                }
                case 4: {
                    uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                    continue;
                }
                case 5: {
                    uri2 = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                    continue;
                }
                case 6: {
                    uri3 = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                    continue;
                }
                default: {
                    // Unknown ids are skipped, so a parcel that carries extra fields still loads.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
            }
        }
        // Throws if reading stopped anywhere other than the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The argument order maps field 4 to cover, field 5 to icon and field 6 to hero, matching
        // the write side.
        return new SnapshotMetadataEntity(uniqueName, description, timestamp, uri, uri2, uri3);
    }
}
