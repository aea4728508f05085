/*
 * Rebuilds ConsentSettings from a safe-parcel blob. It reads boolean fields by id until the
 * object's end offset, then passes them positionally to the constructor.
 */
package app.pelveren;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads what ConsentSettings.writeToParcel writes: field ids 1 to 10 in constructor order. Absent flags
 * stay false and unknown ids are skipped.
 */
public final class ConsentSettingsCreator implements Parcelable.Creator<ConsentSettings> {
    @Override
    public final ConsentSettings createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        // Eleven slots let field id n land in flags[n]; slot 0 is never set. For example, id 3
        // fills the third constructor argument, and a repeated id keeps its last value.
        final boolean[] flags = new boolean[11];
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            final int id = SafeParcelReader.getFieldId(header);
            if (id >= 1 && id <= 10) {
                flags[id] = SafeParcelReader.readBoolean(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConsentSettings(flags[1], flags[2], flags[3], flags[4], flags[5], flags[6], flags[7], flags[8], flags[9], flags[10]);
    }

    @Override
    public final ConsentSettings[] newArray(final int size) {
        return new ConsentSettings[size];
    }
}
