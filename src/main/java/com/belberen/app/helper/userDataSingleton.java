/*
 * Holds one shared JSONObject of user data for the whole process, created eagerly at class load;
 * setUserData stores the given reference and getUserData returns it, or null until something has
 * been set.
 */
package com.belberen.app.helper;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
// Singleton for user data
//-----------------------------------------------------------------------------
public class userDataSingleton {
    private static userDataSingleton ourInstance = new userDataSingleton();

    JSONObject user_data;
    public static userDataSingleton getInstance() {
        return ourInstance;
    }

    private userDataSingleton() {
    }

    public void setUserData(JSONObject new_user_data){
        user_data = new_user_data;
    }

    public JSONObject getUserData(){
        return user_data;
    }
}
