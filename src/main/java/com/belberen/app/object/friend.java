package com.belberen.app.object;

import android.graphics.Bitmap;

import java.io.Serializable;

public class friend implements Serializable{
    /**
     * The strings default to empty, so FriendComparator does not meet a null name unless one is
     * assigned.
     */
    public String name = "";     // name
    public String img_path = ""; // path image
    public String uid = "";      // uid
    public String email = "";    // email
    public transient Bitmap img_bmp = null;// bitmap image, not serialized
    public int type = 0;         // type
    public String db = "";
    public String status = "";   // status
    public String phones = "";   // phones
}
