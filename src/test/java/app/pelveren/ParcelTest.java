/*
 * Robolectric tests of Parcel round trips for ConsentSettings and the snapshot metadata classes.
 * They also check that the reader skips a field id it does not know. Last, they check that a row
 * reference over a DataHolder equals, hashes and parcels like the entity built from the same
 * values.
 */
package app.pelveren;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end and reading starts from the current position, so
        // it is reset to 0 first.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void consentSettingsReadBackEqual() {
        ConsentSettings settings = new ConsentSettings(true, false, true, false, false, true, false, true, true, false);
        // Passes only if ConsentSettings compares by value.
        assertEquals(settings, roundTrip(settings, ConsentSettings.CREATOR));
    }

    @Test
    public void consentSettingsSkipAFieldTheyDoNotKnow() {
        Parcel parcel = Parcel.obtain();
        // Writes a parcel by hand in the SafeParcelWriter layout; finishObjectHeader fills in the
        // object's length from start.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, true);
        SafeParcelWriter.writeString(parcel, 42, "from a newer writer", false);
        SafeParcelWriter.writeBoolean(parcel, 10, true);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        // Field 1 maps to the first argument and field 10 to the last. Field 42 is skipped, and
        // every unwritten field reads as false.
        assertEquals(new ConsentSettings(true, false, false, false, false, false, false, false, false, true), ConsentSettings.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void snapshotMetadataReadBackEqual() {
        // A null icon URI must survive the round trip.
        SnapshotMetadataEntity entity = new SnapshotMetadataEntity("Save_1", "Won", 1234L, Uri.parse("file:///c.png"), null, Uri.parse("file:///h.png"));
        assertEquals(entity, roundTrip(entity, SnapshotMetadataEntity.CREATOR));
    }

    @Test
    public void aRefReadsItsDataHolderRowAsTheEntityMadeFromIt() {
        SnapshotMetadataColumns columns = new SnapshotMetadataColumns();
        ContentValues row = new ContentValues();
        row.put(columns.uniqueNameColumn, "Autosave_1");
        row.put(columns.descriptionColumn, "Autosave_1\nMoves: 12");
        row.put(columns.timestampColumn, 99L);
        row.put(columns.coverUriColumn, "file:///cover.png");
        row.put(columns.iconUriColumn, "file:///icon.png");
        row.putNull(columns.heroUriColumn);
        // A one-row holder over the six column names; build(0) gives status code 0.
        DataHolder holder = DataHolder.builder(new String[] { columns.uniqueNameColumn, columns.descriptionColumn, columns.timestampColumn,
            columns.coverUriColumn, columns.iconUriColumn, columns.heroUriColumn }).withRow(row).build(0);
        SnapshotMetadataRef ref = new SnapshotMetadataRef(holder, 0, columns);
        SnapshotMetadataEntity entity = new SnapshotMetadataEntity("Autosave_1", "Autosave_1\nMoves: 12", 99L, Uri.parse("file:///cover.png"), Uri.parse("file:///icon.png"), null);
        // The ref compares equal to the entity, freezes to it and hashes alike. It also writes a
        // parcel that SnapshotMetadataEntity.CREATOR reads back as the same entity.
        assertEquals(entity, ref);
        assertEquals(entity, ref.freeze());
        assertEquals(entity.hashCode(), ref.hashCode());
        assertEquals(entity, roundTrip(ref, SnapshotMetadataEntity.CREATOR));
    }
}
