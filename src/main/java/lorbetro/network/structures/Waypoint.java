/*
 * Route point mapped by Gson, with an address id, coordinates, street and house, plus a local
 * isSelected flag. equals compares the address text, id and coordinates. toString gives a display
 * label, and toLogString gives a detail line.
 */
package lorbetro.network.structures;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

@SuppressWarnings("unused")
public class Waypoint implements Serializable {
    private static final long serialVersionUID = 1843943078283213106L;

    @SerializedName("AddressId")
    public long AddressId;

    @SerializedName("Latitude")
    public double Latitude;

    @SerializedName("Longitude")
    public double Longitude;

    @SerializedName("AddressStreet")
    public String AddressStreet;

    @SerializedName("AddressHome")
    public String AddressHome;

    /**
     * Has no SerializedName and is ignored by equals, so two points differing only in selection
     * compare equal.
     */
    public boolean isSelected = false;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // isAssignableFrom also accepts subclasses of Waypoint, so a subclass instance can compare
        // equal to a plain Waypoint.
        if (!Waypoint.class.isAssignableFrom(obj.getClass())) return false;

        final Waypoint wp = (Waypoint) obj;
        // Null-safe comparison: two null streets match, but a null on one side only fails.
        if (AddressStreet == null ? wp.AddressStreet != null : !AddressStreet.equals(wp.AddressStreet)) return false;
        if (AddressHome == null ? wp.AddressHome != null : !AddressHome.equals(wp.AddressHome)) return false;
        if (AddressId != wp.AddressId) return false;
        // Primitive double comparison treats 0.0 and -0.0 as equal, and NaN never equals itself.
        if (Latitude != wp.Latitude) return false;
        return Longitude == wp.Longitude;
    }

    @Override
    public String toString() {
        // Example: street "Main" with home "5" gives "Main 5"; an empty or null home gives the
        // street alone, which may itself be null.
        if (!TextUtils.isEmpty(AddressHome)) {
            return String.format("%s %s", AddressStreet, AddressHome);
        } else {
            return AddressStreet;
        }
    }

    public String toLogString() {
        return String.format(Locale.getDefault(),
                "%s %s, lat=%f, lon=%f, sel=%b",
                AddressStreet, AddressHome, Latitude, Longitude, isSelected);
    }
}
