/*
 * Record of a visitor, with an id, login, optional title and photo, and a timestamp. It converts
 * to and from both JSON and Parcel, and the JSON key "date" carries the timestamp.
 */
package com.galretec.dev.fmydroid.fml;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class FMLVisitor implements Parcelable {
    public long id;
    public String login;
    public String title;
    public String photo;
    public long timestamp;
    
    public FMLVisitor(){ }
    
    public FMLVisitor(Parcel source){
        id = source.readLong();
        login = source.readString();
        title = source.readString();
        photo = source.readString();
        timestamp = source.readLong();
    }

    /**
     * Any exception is swallowed, so fields read before the failure keep their values and the rest
     * stay at their defaults. For example, with no "login" key, id is set while login stays null
     * and timestamp stays 0.
     */
    public FMLVisitor(JSONObject jsonObject){
        try {
            id = jsonObject.getLong("id");
            login = jsonObject.getString("login");

            if(jsonObject.has("title")){
                title = jsonObject.getString("title");
            }

            if(jsonObject.has("photo")){
                photo = jsonObject.getString("photo");
            }

            // The timestamp is read from the "date" key, matching buildJson.
            timestamp = jsonObject.getLong("date");
        } catch (Exception e) { }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the same order that the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(login);
        dest.writeString(title);
        dest.writeString(photo);
        dest.writeLong(timestamp);
    }

    /**
     * An empty title or photo is left out, so after a JSON round trip it comes back as null
     * instead of "". Returns null if any put throws.
     */
    public JSONObject buildJson(){
        JSONObject result = null;

        try {
            result = new JSONObject();

            result.put("id", id);
            result.put("login", login);

            if(!TextUtils.isEmpty(title)){
                result.put("title", title);
            }

            if(!TextUtils.isEmpty(photo)){
                result.put("photo", photo);
            }

            result.put("date", timestamp);

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public static final Parcelable.Creator<FMLVisitor> CREATOR = new Parcelable.Creator<FMLVisitor>() {

        @Override
        public FMLVisitor createFromParcel(Parcel source) {
            return new FMLVisitor(source);
        }

        @Override
        public FMLVisitor[] newArray(int size) {
            return new FMLVisitor[size];
        }
    };
}
