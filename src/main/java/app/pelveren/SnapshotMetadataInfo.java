/*
 * A read-only view of a snapshot's metadata: name, description, three image Uris and a
 * modification time, which can be frozen and parcelled.
 */
package app.pelveren;

import android.net.Uri;
import android.os.Parcelable;

import com.google.android.gms.common.data.Freezable;

public interface SnapshotMetadataInfo extends Freezable, Parcelable {
    String getDescription();

    String getUniqueName();

    Uri getCoverUri();

    Uri getHeroUri();

    Uri getIconUri();

    long getModifiedTimestamp();
}
