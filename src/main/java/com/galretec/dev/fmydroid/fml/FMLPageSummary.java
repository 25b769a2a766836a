/*
 * Parcelable pair of a page type and an optional subtype, read from and printed as a single
 * "type_subtype" string.
 */
package com.galretec.dev.fmydroid.fml;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FMLPageSummary implements Parcelable {
    public String type;
    public String subtype;

    public FMLPageSummary(){ }

    /**
     * Splits at the last underscore, so "top_day_week" gives the type "top_day" and the subtype
     * "week". A string with no underscore, or one like "_x", becomes the whole type. "abc_" gives
     * the type "abc" and an empty subtype. A null or empty input leaves both fields null.
     */
    public FMLPageSummary(String typeAndSubtype){

        if(!TextUtils.isEmpty(typeAndSubtype)){
            int index = typeAndSubtype.lastIndexOf("_");

            if(index > 0){
                type = typeAndSubtype.substring(0, index);
                subtype = typeAndSubtype.substring(index+1);
            }else{
                type = typeAndSubtype;
            }
        }
    }

    /**
     * Must read the fields in the same order that writeToParcel writes them.
     */
    public FMLPageSummary(Parcel source){
        type = source.readString();
        subtype = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(subtype);
    }

    @Override
    public String toString() {
        String result;

        // Reverses the string constructor, so "top_day_week" comes back unchanged. When there is
        // no type, it falls back to Object.toString.
        if(TextUtils.isEmpty(type)){
            result = super.toString();
        }else{
            StringBuffer buffer = new StringBuffer(type);

            if(!TextUtils.isEmpty(subtype)){
                buffer.append("_" + subtype);
            }

            result = buffer.toString();
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {

        if(o instanceof FMLPageSummary){
            FMLPageSummary pageSummary = (FMLPageSummary)o;

            // Null and empty subtypes count as equal. A summary with no type equals none.
            if(type != null && type.equals(pageSummary.type)){
                return !TextUtils.isEmpty(subtype) ? subtype.equals(pageSummary.subtype) : TextUtils.isEmpty(pageSummary.subtype);
            }
        }

        return false;
    }

    public static final Parcelable.Creator<FMLPageSummary> CREATOR = new Parcelable.Creator<FMLPageSummary>() {

        @Override
        public FMLPageSummary[] newArray(int size) {
            return new FMLPageSummary[size];
        }

        @Override
        public FMLPageSummary createFromParcel(Parcel source) {
            return new FMLPageSummary(source);
        }
    };
}
