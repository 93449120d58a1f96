/*
 * Holds a timestamped geographic point as latitude and longitude scaled by one million into ints,
 * with id and time coming from TimeData. Constructors and setters fill the two ints, and getters
 * scale them back to degrees. A point can be compared with another exactly or within a radius in
 * metres. getAddress runs a fresh Geocoder query on each call, and the feature-name and
 * address-string methods all build on it. Parcel support carries only the two coordinates,
 * longitude first.
 */
package net.jallanor.util.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationData extends TimeData implements Parcelable {
    public LocationData(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel source) {
            return new LocationData(source);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };

    /**
     * Degrees times 1E6, so one unit is a millionth of a degree.
     */
    private int mLongitude1E6;
    private int mLatitude1E6;

    public LocationData() {
        this(-1L, 0, 0);
    }

    public LocationData(long time, double latitude, double longitude) {
        super(time);
        // The cast truncates toward zero: 12.3456789 becomes 12345678.9 and is stored as 12345678.
        mLongitude1E6 = (int) (longitude * 1E6);
        mLatitude1E6 = (int) (latitude * 1E6);
    }

    public LocationData(long id, long time, double latitude, double longitude) {
        super(id, time);
        mLatitude1E6 = (int) (latitude * 1E6);
        mLongitude1E6 = (int) (longitude * 1E6);
    }

    public LocationData(long id, long time, int latitude1E6, int longitude1E6) {
        super(id, time);
        mLongitude1E6 = longitude1E6;
        mLatitude1E6 = latitude1E6;
    }

    /**
     * Copies the coordinates and time only; the id is whatever the no-argument TimeData
     * constructor gives.
     */
    public LocationData(LocationData location) {
        mLongitude1E6 = location.getLongitude1E6();
        mLatitude1E6 = location.getLatitude1E6();
        setTime(location.getTime());
    }

    /**
     * True only for text Integer.parseInt accepts; null, "12a" and "3000000000" (beyond int range)
     * all give false.
     */
    private boolean isNumber(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Asks the platform Geocoder, in the default locale, for at most one address at the stored
     * point. Returns null when nothing is found or the lookup throws IOException.
     */
    public Address getAddress(Context context) {
        Geocoder g = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = g.getFromLocation(mLatitude1E6 / 1E6, mLongitude1E6 / 1E6, 1);
            if (addresses != null && addresses.size() != 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            // no address available
        }
        return null;
    }

    public String getFeatureName(Context context) {
        Address address = getAddress(context);
        if (address != null) {
            String name = address.getFeatureName();
            // A feature name that parses as an integer gives null here, while getFullAddress
            // appends such a number instead.
            if (!isNumber(name)) {
                return name;
            }
        }
        return null;
    }

    public String getFullAddress(Context context) {
        // Parts run from admin area down to sub-thoroughfare with no separator, skipping nulls;
        // with no address the result is "" rather than null.
        StringBuilder sb = new StringBuilder();
        Address address = getAddress(context);
        if (address != null) {
            String addr = "";
            String str = address.getAdminArea();
            if (str != null) {
                addr += str;
            }
            str = address.getSubAdminArea();
            if (str != null) {
                addr += str;
            }
            str = address.getLocality();
            if (str != null) {
                addr += str;
            }
            str = address.getSubLocality();
            if (str != null) {
                addr += str;
            }
            str = address.getThoroughfare();
            if (str != null) {
                addr += str;
            }
            str = address.getSubThoroughfare();
            if (str != null) {
                addr += str;
            }
            str = address.getFeatureName();
            // Only a numeric feature name is appended, after a hyphen: parts "A" and "B" with
            // feature "12" give "AB-12".
            if (str != null && isNumber(str)) {
                addr = addr + "-" + str;
            }

            sb.append(addr);
        }
        return sb.toString();
    }

    public double getLatitude() {
        return mLatitude1E6 / 1E6;
    }

    public int getLatitude1E6() {
        return mLatitude1E6;
    }

    public double getLongitude() {
        return mLongitude1E6 / 1E6;
    }

    public int getLongitude1E6() {
        return mLongitude1E6;
    }

    /**
     * Admin area followed directly by locality; returns "" when there is no address or both parts
     * are null.
     */
    public String getSimpleAddress(Context context) {
        StringBuilder sb = new StringBuilder();
        Address address = getAddress(context);
        if (address != null) {
            if (address.getAdminArea() != null) {
                sb.append(address.getAdminArea());
            }
            if (address.getLocality() != null) {
                sb.append(address.getLocality());
            }
        }
        return sb.toString();
    }

    public boolean isSameLocation(LocationData lastLocation) {
        // Exact comparison of the scaled ints, so points one millionth of a degree apart count as
        // different.
        return mLongitude1E6 == lastLocation.mLongitude1E6 && mLatitude1E6 == lastLocation.mLatitude1E6;
    }

    /**
     * Uses only results[0], the distance in metres. The strict comparison means a distance exactly
     * equal to radius counts as a different location.
     */
    public boolean isSameLocation(LocationData lastLocation, float radius) {
        // With three slots distanceBetween also fills the initial and final bearings, which are
        // ignored here.
        float[] results = new float[3];
        Location.distanceBetween(getLatitude(), getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude(), results);
        return -radius < results[0] && results[0] < radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the order writeToParcel writes, longitude then latitude.
     */
    public void readFromParcel(Parcel source) {
        mLongitude1E6 = source.readInt();
        mLatitude1E6 = source.readInt();
    }

    public void setLatitude1E6(int mLatitude1E6) {
        this.mLatitude1E6 = mLatitude1E6;
    }

    public void setLongitude1E6(int mLongitude1E6) {
        this.mLongitude1E6 = mLongitude1E6;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mLongitude1E6);
        dest.writeInt(mLatitude1E6);
    }
}
