/*
 * Serves as the hub screen of a gift-list app. On creation it fetches the signed-in user's profile
 * from the server, caches it, updates the shared user-data singleton and opens the gifts list.
 * Every other screen is started from here with startActivityForResult, and onActivityResult reads
 * the returned "res" (or "gifts") extra to choose the next screen or server call. Each server call
 * goes through reqC with a method, a URL built on VersionServer's base, a body, and the uid and
 * secret from the singleton; its callback treats the response code "G01" as success. On success
 * most changing calls reload the profile, which reopens the gifts list; on failure they toast the
 * server's "msg" and reopen a screen from the cached resProfile or friendProfile.
 */
package com.belberen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.adapter.AlphabetListFAdapter;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stays beneath every child screen and finishes in three cases: the back key, a sign-out from
 * settings, or an unknown gifts-list result. In each case it returns RESULT_OK to its own caller.
 */
public class appViewActivity extends MainActivity{
    /**
     * Holds the current user's JSON data. Its uid and secret authenticate every request here, and
     * it is replaced after a successful profile load when a locally stored record exists.
     */
    userDataSingleton userDataS;
    /**
     * Reads and writes the locally stored user record, which the profile load merges with server
     * fields.
     */
    userData user_data;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     * INTENT_FRIENDS_GIFTS is used by both the friend gift list and the friend gift description,
     * so their results share one branch.
     */
    final int INTENT_FRIENDS = 0;
    final int INTENT_GIFTS = 1;
    final int INTENT_ADD_CATEGORY = 2;
    final int INTENT_GIFT_DESC = 3;
    final int INTENT_PROFILE_UP = 4;
    final int INTENT_SETTINGS = 5;
    final int INTENT_FRIENDS_GIFTS = 6;
    final int INTENT_PRESENTS = 7;

    /**
     * JSON string handed to the gifts list as "gss" and replaced by whatever that screen returns.
     * It starts as "{}", the text of an empty JSONObject, and is reset to "{}" after a gift is
     * added.
     */
    String GSS = new JSONObject().toString();

    /**
     * Last successful friend-profile response. showFProfile reopens it after a reserve, an
     * unreserve, a closed gift or a failed friend-gift lookup.
     */
    String friendProfile;
    /**
     * Last successful own-profile response. It is static, so all instances of this activity share
     * it. It reopens the gifts list without a new request when a child closes or a call fails.
     */
    static String resProfile;

    /**
     * Set after the first profile load in onCreate and cleared on sign-out.
     */
    boolean started;

    //создаем интерфейс
    protected void customizeInterface() {
        setContentView(R.layout.app_view);
    }

    //определяем сущности
    protected void defineVariables() {
        //синглтон с данными
        userDataS = userDataSingleton.getInstance();
        user_data = new userData();
    }

    /**
     * Order matters here. defineVariables must run before getProfileForUser, because the request
     * reads uid and secret from userDataS.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this activity on the VersionServer singleton before the first request is built
        // from its versionServer base.
        VersionServer.getInstance().activity = this;
        //скрываем заголовок
        getActionBar().hide();
        //присваиваем сущности
        defineVariables();
        //создаем интерфейс
        customizeInterface();
        //если ещё не запущено, загружаем профиль
        if (!started){
            //получаем профиль и список подарков
            try {
                // Null selects the signed-in user, and the response callback opens the gifts list
                // once the profile arrives. Checked exceptions are only printed, and started
                // becomes true whatever the outcome.
                getProfileForUser(null);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //устанавливаем значение запущено
            started = true;
        }



    }



    /**
     * Only a null userId starts a request; any other value returns without effect. The request is
     * GET <base>user?lang=ru. The callback registered below caches the response, merges it into
     * the local user record and the singleton, and opens the gifts list.
     */
    public void getProfileForUser(final String userId) throws ExecutionException, InterruptedException {
        if (userId==null){

            reqC req = new reqC(this);
            final JSONObject obj = userDataS.getUserData();

            try {
                System.out.println("1 = " + VersionServer.getInstance().versionServer + "user" + "?lang=ru");
                System.out.println(obj.getString("uid"));
                // Arguments are the method, an empty second value, the URL, an empty body, then
                // uid and secret. A missing uid or secret makes getString throw before execute
                // runs; the exception is only printed and no request is sent.
                req.execute("GET", "",
                        VersionServer.getInstance().versionServer + "user" + "?lang=ru",
                        "", obj.getString("uid"),obj.getString("secret"));
                // Captured because inside the anonymous listener "this" is the listener, while
                // user_data needs the activity as its Context.
                final Context activity = this;
                req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                    @Override
                    public void setMyTaskComplete(String response) {
                        Log.i("MyApp", "!response! - "+response);
                        // A non-empty response is saved under "last_user_data" in the private
                        // "volo_pref" preferences, so a later empty response can fall back to it.
                        if (response.length() >0) {
                            SharedPreferences mSettings = getSharedPreferences(
                                    "volo_pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("last_user_data", response);
                            editor.apply();
                        }  else{
                            // An empty response reuses the last saved one. If nothing was ever
                            // saved, the default "" makes the JSONObject constructor below throw.
                            // That JSONException is only printed, so no screen opens.
                            SharedPreferences mSettings = getSharedPreferences(
                                    "volo_pref", Context.MODE_PRIVATE);
                           response = mSettings.getString("last_user_data","");
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            // "G01" is the success code checked in every callback of this
                            // activity. Any other code shows the server's "msg" as a long toast.
                            if((obj.getString("code")).equals("G01")){
                                final JSONObject saved_obj = user_data.readUserData(activity);
                                // The birthday defaults to a single space when the server omits
                                // "bd".
                                String bd = " ";
                                if(obj.getJSONObject("user").has("bd")){
                                    bd = obj.getJSONObject("user").getString("bd");
                                }

                                // With no locally stored record, nothing is written and the
                                // singleton keeps its old data. resProfile is still updated and
                                // the gifts list still opens.
                                if (saved_obj != null){
                                    // Rewrites the stored record as an ampersand-joined key=value
                                    // string. Name, surname and birthday come from the server.
                                    // Phone, uid, secret, ozon_email and ozon_pass are copied from
                                    // the previously stored record.
                                    user_data.writeUserData(activity, "user_name=" + obj.getJSONObject("user").getString("name") +
                                        "&user_second_name=" + obj.getJSONObject("user").getString("surname") +
                                        "&user_birthday=" + bd + "&user_phone=" + saved_obj.getString("user_phone") +
                                        "&uid=" + saved_obj.getString("uid") +
                                        "&secret=" + saved_obj.getString("secret") +
                                        "&ozon_email=" + saved_obj.getString("ozon_email") +
                                        "&ozon_pass=" + saved_obj.getString("ozon_pass"));

                                    // Re-read so the singleton gets the freshly written fields
                                    // plus city, dress, shoes and status; a missing one of these
                                    // four is taken as empty.
                                    JSONObject new_obj = user_data.readUserData(activity);
                                    new_obj.put("city", obj.getJSONObject("user").optString("city"));
                                    new_obj.put("dress", obj.getJSONObject("user").optString("dress"));
                                    new_obj.put("shoes", obj.getJSONObject("user").optString("shoes"));
                                    new_obj.put("status", obj.getJSONObject("user").optString("status"));
                                    // "sex" is set to "1" when the server omits it.
                                    if(obj.getJSONObject("user").has("sex")){
                                        new_obj.put("sex", obj.getJSONObject("user").getString("sex"));
                                    }else{
                                        new_obj.put("sex", "1");
                                    }
                                    // From here on, requests read uid and secret from this merged
                                    // object.
                                    userDataS.setUserData(new_obj);
                                }
                                // Cached so later screens can reopen the gifts list without
                                // another request.
                                resProfile = response;
                                showGiftsList(response);
                            }else{
                                Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches first on which child returned (requestCode), then on that child's result string.
     * Only RESULT_OK is handled; any other result code leaves this screen showing with nothing
     * reopened. Most branches start another child for result, so control keeps cycling through
     * this method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String result;

            switch(requestCode){
                case INTENT_PRESENTS:
                    // From the presents screen, "show_profile" and any unknown result both reopen
                    // the cached gifts list.
                    String result_presents = data.getStringExtra("res");
                    if (result_presents.equals("show_profile")) {
                        showGiftsList(resProfile);
                    }else if(result_presents.equals("show_settings")){
                        showSettings();
                    }else if(result_presents.equals("show_friends")){
                        showFriends();
                    }
                    else {
                        showGiftsList(resProfile);
                    }
                    break;
                case INTENT_SETTINGS:
                    String result_settings = data.getStringExtra("res");
                    if (result_settings.equals("show_profile")) {
                        showGiftsList(resProfile);
                    }else if(result_settings.equals("show_presents")){
                        showPresents();
                    } else if(result_settings.equals("signout")){
                        //разлогиниваемся и возвращаемся на предыдущий экран
                        started = false;
                        friendsActivity.clearFriends(this);
                        // The result Intent carries no "res" extra, unlike the back-key and
                        // unknown-gifts paths, which send "cancel".
                        Intent data1 = new Intent();
                        setResult(RESULT_OK, data1);
                        finish();
                    }

                    else {
                        // Any other settings result opens the friends list.
                        showFriends();
                    }
                    break;
                case INTENT_FRIENDS:
                    String result_friends = data.getStringExtra("res");
                    if (result_friends.equals("show_profile")){
                        showGiftsList(resProfile);
                    }else if(result_friends.equals("show_friend_profile")){
                        // item is the tapped entry from the friends list, and "data" is the friend
                        // id inserted into the friend/<id> URL.
                        final AlphabetListFAdapter.Item item = (AlphabetListFAdapter.Item)data.getSerializableExtra("item");
                        showFriendProfile(data.getStringExtra("data"), item);
                    }else if(result_friends.equals("show_presents")){
                        // The presents screen receives the friend item only when the friends list
                        // sent one.
                        if (data.getSerializableExtra("item")!=null) {
                            final AlphabetListFAdapter.Item item = (AlphabetListFAdapter.Item) data.getSerializableExtra("item");
                            showPresents(item);
                        }else{
                            showPresents();
                        }
                    }
                else{
                        showSettings();
                    }
                    break;
                case INTENT_FRIENDS_GIFTS:
                    result = data.getStringExtra("res");
                    if(result.equals("show_profile")){
                        showGiftsList(resProfile);
                    }else if(result.equals("show_friends")){
                        showFriends();
                    }else if(result.equals("show_settings")){
                        showSettings();
                    }else if(result.equals("show_presents")){
                        if (data.getSerializableExtra("item")!=null) {
                            final AlphabetListFAdapter.Item item = (AlphabetListFAdapter.Item) data.getSerializableExtra("item");
                            showPresents(item);
                        }else{
                            showPresents();
                        }
                    }else if(result.equals("gift_desc")){
                        // is_users is a string compared with "false" downstream, and fid
                        // identifies the friend whose category holds the gift.
                        getFriendGiftDesc(data.getStringExtra("gift_id"), data.getStringExtra("c_id"), true, data.getStringExtra("is_users"), data.getStringExtra("fid"));
                    }else if(result.equals("reserve")){
                        // "params" is the gift path inserted into friend/<params>/reserv.
                        reserveGift(data.getStringExtra("params"));
                    }else if(result.equals("unreserve")){
                        unreserveGift(data.getStringExtra("params"));
                    }else if(result.equals("close_gift")){
                        // Reopens the cached friendProfile without a list item.
                        showFProfile(friendProfile);
                    }else if(result.equals("close_f_profile")){
                        showFriends();
                    }
                else {
                        // Any unrecognised result from the friend screens reloads the user's own
                        // profile from the server.
                        try {
                            getProfileForUser(null);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case INTENT_GIFTS:
                    // Gifts-list results use the "gifts" key rather than "res".
                    String result_gift = data.getStringExtra("gifts");
                    // GSS is read before branching, so every gifts-list result updates it, even
                    // the one that then finishes this activity.
                    GSS = data.getStringExtra("gss");
                    if(result_gift.equals("create_category")){
                        showAddCategory();
                    }else if(result_gift.equals("gift_desc")){
                        // A catalog gift: is_added false and is_users "false" send the request to
                        // gift/<gid>/description.
                        getGiftDesc(data.getStringExtra("gift_id"), data.getStringExtra("c_id"), false, "false");
                    }else if(result_gift.equals("dell_category")){
                        dellCategory(data.getStringExtra("params"));
                    }else if(result_gift.equals("gift_added_desc")){
                        // A gift already in the user's list; the is_users extra selects the URL.
                        getGiftDesc(data.getStringExtra("gift_id"), data.getStringExtra("c_id"), true, data.getStringExtra("is_users"));
                    }else if(result_gift.equals("gift_create")){
                        createGiftShow(data.getStringExtra("c_data"), data.getStringExtra("p_data"), data.getStringExtra("level"));
                    }else if (result_gift.equals("show_profile")){
                        // Opens the profile editor with the values the gifts list passed back.
                        updateProfile(data.getStringExtra("name"), data.getStringExtra("birth"), data.getStringExtra("sname"), data.getStringExtra("img_path"));
                    }else if(result_gift.equals("show_settings")){
                        showSettings();
                    }else if(result_gift.equals("show_presents")){
                        showPresents();
                    } else if(result_gift.equals("show_friends")){
                        showFriends();
                    }

                    else{
                        // An unknown gifts-list result finishes this hub and reports "cancel" to
                        // its caller.
                        Intent data1 = new Intent();
                        data1.putExtra("res", "cancel");
                        setResult(RESULT_OK, data1);
                        finish();
                    }
                    break;
                case INTENT_PROFILE_UP:
                    String result_profile = data.getStringExtra("res");
                    // "up" means the profile changed, so it is reloaded from the server; anything
                    // else shows the cached copy.
                    if(result_profile.equals("up")){
                        try {
                            getProfileForUser(null);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        showGiftsList(resProfile);
                    }
                    break;
                case INTENT_ADD_CATEGORY:
                    String result_category = data.getStringExtra("res");
                    // "create" sends the category form to the server; anything else returns to the
                    // cached gifts list.
                    if(result_category.equals("create")){
                        addCategory(data.getStringExtra("params"));
                    }else{
                        showGiftsList(resProfile);
                    }
                    break;
                case INTENT_GIFT_DESC:
                    String result_gift_desc = data.getStringExtra("res");
                    // Results from both the gift description and the create-gift screens land
                    // here, because both start with INTENT_GIFT_DESC. "params" is the request body
                    // for the chosen call.
                    if(result_gift_desc.equals("add")){
                        addGift(data.getStringExtra("params"));
                    }else if(result_gift_desc.equals("del")){
                        dellGift(data.getStringExtra("params"), false, "");
                    }else if(result_gift_desc.equals("del_users_gift")){
                        // A gift the user made is deleted by its own id, ugid, through a different
                        // URL.
                        dellGift(data.getStringExtra("params"), true, data.getStringExtra("ugid"));
                    }else if(result_gift_desc.equals("create")){
                        createGift(data.getStringExtra("params"));
                    }else if(result_gift_desc.equals("show_presents")){
                       showPresents();
                    }
                    else{
                        showGiftsList(resProfile);
                    }
                    break;

            }

        }
    }

    //--------------------------------работа с друзьями----------------------------------------------------
    //открываем активити друзей
    public void showFriends(){
        Intent intent = new Intent(this, friendsActivity.class);
        startActivityForResult(intent, INTENT_FRIENDS);
    }


    /**
     * Fetches a friend's profile with GET <base>friend/<data>?lang=ru. On success it caches the
     * response in friendProfile and opens the friend gift list with the tapped item. On failure
     * only a toast is shown and no screen is reopened.
     */
    public void showFriendProfile(String data, final AlphabetListFAdapter.Item item){
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();


        try {
            req.execute( "GET", "",
                    VersionServer.getInstance().versionServer+ "friend/"+data+"?lang=ru",
                    "", obj.getString("uid"),obj.getString("secret"));

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 2", response);
                    try {
                        final JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            friendProfile = response;
                            showFProfile(response, item);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //открываем список подарков друга
    public void showFProfile(String data, AlphabetListFAdapter.Item item){
        // Both overloads start the same friend gift screen with the same request code; this one
        // also passes the list item.
        Intent intent = new Intent(this, friend_giftsActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("item", item);
        startActivityForResult(intent, INTENT_FRIENDS_GIFTS);
    }

    //открываем список подарков друга
    public void showFProfile(String data){
        // Used after gift actions, when only the cached profile string is at hand.
        Intent intent = new Intent(this, friend_giftsActivity.class);
        intent.putExtra("data", data);
        startActivityForResult(intent, INTENT_FRIENDS_GIFTS);
    }

    //получаем описание подарка друга
    public void getFriendGiftDesc(String gid, String cid, final Boolean is_added, final String is_users, final String fid){
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {
            if (is_users.equals("false")){
                req.execute("GET", "",
                        VersionServer.getInstance().versionServer + "user/" + fid + "/" + cid + "/gift/" + gid + "/description?lang=ru",
                        "", obj.getString("uid"),obj.getString("secret"));
            }else {
                req.execute("GET", "",
                        VersionServer.getInstance().versionServer + "user/gift/" + gid + "/description?lang=ru",
                        "", obj.getString("uid"), obj.getString("secret"));
            }
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 3", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            if (is_users.equals("false")) {
                                // For category gifts the nested "gift" object is sent with fid,
                                // gid, is_added, cid and is_users added. JSONObject.put returns
                                // the same object, which lets the calls chain.
                                showFriendGiftsDesc(obj.getJSONObject("gift").put("fid", fid).put("gid", gid).put("is_added", is_added).put("cid", cid).put("is_users", is_users).toString());
                            }else{
                                // Otherwise the whole response object carries the added keys.
                                showFriendGiftsDesc(obj.put("gid", gid).put("fid", fid).put("is_added", is_added).put("cid", cid).put("is_users", is_users).toString());
                            }
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                            // On failure the friend gift list is reopened from the cached
                            // friendProfile.
                            showFProfile(friendProfile);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shares INTENT_FRIENDS_GIFTS with the friend gift list, so its results pass through the same
     * branch of onActivityResult.
     */
    public void showFriendGiftsDesc(String data){
        Intent intent = new Intent(this, friend_giftDesc.class);
        intent.putExtra("data", data);
        startActivityForResult(intent, INTENT_FRIENDS_GIFTS);
    }

    //резервируем подарок по его id
    public void reserveGift(final String giftPath){
        // Reserves a friend's gift with POST <base>friend/<giftPath>/reserv?lang=ru and the
        // literal body "empty". Success shows txtReserved and failure shows the server message.
        // Both outcomes reopen the friend gift list from friendProfile.
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {
            req.execute("POST", "",
                    VersionServer.getInstance().versionServer + "friend/"+ giftPath +"/reserv?lang=ru", "empty", obj.getString("uid"),obj.getString("secret"));

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 4", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            Toast.makeText(getApplicationContext(), R.string.txtReserved,  Toast.LENGTH_LONG).show();
                            showFProfile(friendProfile);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                            showFProfile(friendProfile);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Удаляем резерв подарка
    public void unreserveGift(String giftPath){
        // Uses the same path as reserveGift but with DELETE. The outcome handling mirrors it, with
        // txtUnReserved on success.
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {
            req.execute("DELETE", "",
                    VersionServer.getInstance().versionServer + "friend/"+ giftPath +"/reserv?lang=ru", "empty", obj.getString("uid"),obj.getString("secret"));

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 5", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            Toast.makeText(getApplicationContext(), R.string.txtUnReserved,    Toast.LENGTH_LONG).show();
                            showFProfile(friendProfile);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"),  Toast.LENGTH_LONG).show();
                            showFProfile(friendProfile);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //------------------------------конец работы с друзьями-------------------------------------------------

    //------------------------------работа с подарками--------------------------------------------------
    //показываем активити добавления нового подарка
    public void createGiftShow(String c_data, String p_data, String level){

        // c_data, p_data and level pass through unchanged from the gifts list. The result comes
        // back under INTENT_GIFT_DESC, where "create" sends the form to createGift.
        Intent intent = new Intent(this, createGiftActivity.class);
        intent.putExtra("c_data", c_data);
        intent.putExtra("p_data", p_data);
        intent.putExtra("level", level);
        startActivityForResult(intent, INTENT_GIFT_DESC);

    }
    //создаем новый подарок
    public void createGift(final String paramsBody){
        // POSTs paramsBody to user/gift/new. Success reloads the profile, which reopens the gifts
        // list; failure shows the message and reopens the cached list.
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();

        try {
            req.execute("POST", "",
                    VersionServer.getInstance().versionServer + "user/gift/new?lang=ru",
                    paramsBody, obj.getString("uid"),obj.getString("secret"));

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.i("wini response 6", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            getProfileForUser(null);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                            showGiftsList(resProfile);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //удаляем подарок
    public void dellGift(String paramsBody, Boolean is_users, String ugid){
        // When is_users is false it sends DELETE to user/gift with paramsBody; when true, DELETE
        // to user/gift/new/<ugid>, under the same prefix createGift posts to. Here is_users is a
        // Boolean, unlike the string flag in the description methods.
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {
            if (!is_users) {
                req.execute("DELETE", "",
                        VersionServer.getInstance().versionServer + "user/gift?lang=ru",
                        paramsBody, obj.getString("uid"), obj.getString("secret"));
            }else{
                req.execute("DELETE", "",
                        VersionServer.getInstance().versionServer + "user/gift/new/"+ugid+"?lang=ru",
                        paramsBody, obj.getString("uid"),obj.getString("secret"));
            }
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 7", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            getProfileForUser(null);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"),  Toast.LENGTH_LONG).show();
                            showGiftsList(resProfile);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //добавляем подарок в списке
    public void addGift(String paramsBody){
        // POSTs paramsBody to user/gift and, like the other changing calls, reloads on success or
        // reopens the cached list on failure.
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {
            req.execute("POST", "",
                    VersionServer.getInstance().versionServer + "user/gift?lang=ru",
                    paramsBody, obj.getString("uid"),obj.getString("secret"));

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 8", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            // Clears the carried gifts-list state back to "{}" before the reload
                            // opens a fresh list.
                            GSS = (new JSONObject()).toString();
                            getProfileForUser(null);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                            showGiftsList(resProfile);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //-------------работа с подарками---------------------------------


    //открываем список подарков
    public void showGiftsList(String data){
        Intent intent = new Intent(this, giftsActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("gss", GSS);
        startActivityForResult(intent, INTENT_GIFTS);
    }
    //показываем активити добавления категории
    public void showAddCategory(){
        Intent intent = new Intent(this, addCategoryActivity.class);
        startActivityForResult(intent, INTENT_ADD_CATEGORY);
    }
    //добавляем категорию
    public void addCategory(String paramsBody){
        // POSTs the category form to user/category. dellCategory sends DELETE to the same URL, so
        // only the method and body tell them apart. Either outcome reopens the gifts list, by
        // reload or from resProfile.
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {

            req.execute("POST", "",
                    VersionServer.getInstance().versionServer + "user/category?lang=ru",
                    paramsBody, obj.getString("uid"),obj.getString("secret"));

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 9", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            getProfileForUser(null);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"),   Toast.LENGTH_LONG).show();
                            showGiftsList(resProfile);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //удаляем категорию
    public void dellCategory(String paramsBody){
        // Mirrors addCategory, with DELETE and the body the gifts list returned under "params".
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {
            req.execute("DELETE", "",
                    VersionServer.getInstance().versionServer + "user/category?lang=ru",
                    paramsBody, obj.getString("uid"),obj.getString("secret"));

            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 10", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if((obj.getString("code")).equals("G01")){
                            getProfileForUser(null);
                        }else{
                            Toast.makeText(getApplicationContext(), obj.getString("msg"),  Toast.LENGTH_LONG).show();
                            showGiftsList(resProfile);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //получаем описание подарка
    public void getGiftDesc(String gid, String cid, final Boolean is_added, final String is_users){
        // Follows the pattern of getFriendGiftDesc without a friend. is_users "false" fetches the
        // catalog description at gift/<gid>/description; anything else fetches
        // user/gift/<gid>/description. Example: gid "5" and is_users "true" give
        // <base>user/gift/5/description?lang=ru.
        reqC req = new reqC(this);
        final JSONObject obj = userDataS.getUserData();
        try {
            if (is_users.equals("false")) {
                req.execute("GET", "",
                        VersionServer.getInstance().versionServer + "gift/" + gid + "/description?lang=ru",
                        "", obj.getString("uid"), obj.getString("secret"));

            }else{
                 req.execute("GET", "",
                        VersionServer.getInstance().versionServer + "user/gift/" + gid + "/description?lang=ru",
                        "", obj.getString("uid"),obj.getString("secret"));
            }
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 11", response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        String code = obj.getString("code");
                        Log.d("wini", obj.toString());
                        if(code.equals("G01")){
                            if (is_users.equals("false")) {
                                // The description screen gets one JSON string: the nested gift
                                // object or the whole response, with gid, is_added, cid and
                                // is_users added.
                                showGiftsDesc(obj.getJSONObject("gift").put("gid", gid).put("is_added", is_added).put("cid", cid).put("is_users", is_users).toString());
                            }else{
                                showGiftsDesc(obj.put("gid", gid).put("is_added", is_added).put("cid", cid).put("is_users", is_users).toString());
                            }
                        }else{
                            // On failure the cached gifts list is reopened.
                            Toast.makeText(getApplicationContext(), obj.getString("msg"),  Toast.LENGTH_LONG).show();
                            showGiftsList(resProfile);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //открываем полное описание подарка
    public void showGiftsDesc(String data){
        Intent intent = new Intent(this, giftDesc.class);
        intent.putExtra("data", data);
        startActivityForResult(intent, INTENT_GIFT_DESC);
    }

    //----------------------Другое------------------------------------

    //обновляем профиль
    public void updateProfile(String name, String birth, String sname, String img_path){
        // Its "up" result triggers a profile reload; any other result shows the cached list.
        Intent intent = new Intent(this, profileActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("sname", sname);
        intent.putExtra("birth", birth);
        intent.putExtra("img_path", img_path);
        startActivityForResult(intent, INTENT_PROFILE_UP);
    }

    //показываем активити настроек
    public void showSettings(){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, INTENT_SETTINGS);
    }

    //показываем активити списков подарков
    public void showPresents(){
        Intent intent = new Intent(this, Presents.class);
        startActivityForResult(intent, INTENT_PRESENTS);
    }
    /**
     * Forwards a friend item from the friends screens; both overloads report back under
     * INTENT_PRESENTS.
     */
    public void showPresents(AlphabetListFAdapter.Item item){
        Intent intent = new Intent(this, Presents.class);
        intent.putExtra("item", item);
        startActivityForResult(intent, INTENT_PRESENTS);
    }

    //----------------------конец работы с подарками-----------------------------------


    //----------------------работа с навигацией----------------------------------------------
    //обработчик клика на кнопку назад
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back is handled; auto-repeats from a held key fall through. It
        // sends "cancel" with RESULT_OK, the same result an unknown gifts-list answer produces.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            Intent data = new Intent();
            data.putExtra("res", "cancel");
            setResult(RESULT_OK, data);
            finish();
            return true;
        }

        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
    //-----------------------конец работы с навигацией-------------------------------------------
}
