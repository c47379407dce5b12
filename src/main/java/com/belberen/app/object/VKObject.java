package com.belberen.app.object;

/**
 * Plain field holder where the strings start null and id starts at 0.
 */
public class VKObject {
    public String name;         // name
    public String surname;      // surname
    public String smallImgPath; // path image small
    public String imgPath;      // path image big
    public String date;         // date
    public int id;              // ID
}
