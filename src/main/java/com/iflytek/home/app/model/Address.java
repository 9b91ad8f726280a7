/*
 * A Parcelable address record with public, mutable fields. The parcel constructor reads fields in
 * the same order writeToParcel writes them: id, alias, lat, lng, addr, province, city, building. A
 * field that is added or moved must change in both places together.
 */
package com.iflytek.home.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved address: id is given by the cloud (null until saved), alias is the user's name for it.
 */
public class Address implements Parcelable {
    public String id;
    public String alias;
    public double lat;
    public double lng;
    public String addr;
    public String province;
    public String city;
    public String building;

    public Address(String id, String alias, double lat, double lng, String addr, String province, String city, String building) {
        this.id = id;
        this.alias = alias;
        this.lat = lat;
        this.lng = lng;
        this.addr = addr;
        this.province = province;
        this.city = city;
        this.building = building;
    }

    public Address(String alias, double lat, double lng, String addr, String province, String city, String building) {
        // Delegates so that all fields are assigned in one constructor.
        this(null, alias, lat, lng, addr, province, city, building);
    }

    protected Address(Parcel in) {
        id = in.readString();
        alias = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        addr = in.readString();
        province = in.readString();
        city = in.readString();
        building = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, so a null id or any other null string survives the
        // round trip as null.
        dest.writeString(id);
        dest.writeString(alias);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(addr);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(building);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * The framework finds this field by its name, CREATOR, when rebuilding an Address from a
     * parcel.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
