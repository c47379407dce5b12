/*
 * Runs one HTTP request on a background thread and passes the response body, as one string, to the
 * listener set through setMyTaskCompleteListener. execute takes the method name (GET, POST, DELETE
 * or PATCH), a second item not read here, the path appended to VersionServer.apiUrl, the parameter
 * string, and optionally a user id and secret sent as headers. onPreExecute shows the progress
 * dialog, doInBackground builds the JSON body or query URL, sends the request and reads the reply,
 * and onPostExecute dismisses the dialog and hands over the result. hasConnection is a separate
 * static check callers can run before starting a task.
 */
package com.belberen.app.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belberen.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

//-----------------------------------------------------------------------------
// Class for request
//-----------------------------------------------------------------------------
public class reqC extends AsyncTask<String, Void, String> {

    // context
    Activity   activity;
    /**
     * Used to build the progress dialog and set by every constructor, while activity stays null
     * for the Context constructor.
     */
    Context    context;
    public     AsyncResponse delegate = null;
    /**
     * Null when built with UseDialog false, which onPreExecute and onPostExecute both check before
     * touching it.
     */
    public ProgressDialog dialog;

    // interface
    public interface OnTaskComplete{
        /**
         * Receives the joined response lines, or an empty string when the request failed before
         * any line was read.
         */
        void setMyTaskComplete(String result);
    }
    /**
     * Called in onPostExecute without a null check, so setMyTaskCompleteListener must run before
     * the task finishes.
     */
    private OnTaskComplete onTaskComplete;

    // constructor
    public reqC(Activity new_activity){
        this.activity = new_activity;
        this.context = new_activity;
        this.dialog = new ProgressDialog(this.context);
    }
    public reqC(Activity new_activity, boolean UseDialog){
        this.activity = new_activity;
        this.context = new_activity;
        if(UseDialog)
            this.dialog = new ProgressDialog(this.context);
    }
    public reqC(Context newContext){
        // activity stays null here, so onPreExecute never shows the dialog created below.
        this.context = newContext;
        this.dialog = new ProgressDialog(this.context);
    }

    // about internet
    public static boolean hasConnection(Context context)
    {
        // True when the Wi-Fi, mobile or active network reports connected; any one of them is
        // enough.
        Boolean have_connect = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            have_connect = true;
        }
        NetworkInfo mobileNetwork = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            have_connect = true;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            have_connect = true;
        }
        // Shows a Toast, so call this from a thread with a Looper, such as the UI thread.
        if(!have_connect)
            Toast.makeText(context, context.getResources().getText(R.string.no_internet), Toast.LENGTH_LONG).show();
        return have_connect;
    }

    // interface listener
    public void setMyTaskCompleteListener(OnTaskComplete onTaskComplete)
    {
        this.onTaskComplete = onTaskComplete;
    }

    @Override
    protected void onPreExecute(){
        // The loading text comes from the activity's resources, so only tasks built with an
        // Activity show the dialog.
        if(activity!=null) {
            if(dialog!=null) {
                dialog.setMessage(activity.getResources().getText(R.string.loading));
                dialog.show();
            }
        }
    }

    @Override
    protected String doInBackground(String... args) {
        // Stays empty on failure, so the listener gets an empty string rather than null.
        String total = "";
        HttpClient client = null;
        try{
            String req_type = args[0];   // type :  GET, POST, DELETE, PATCH
            // Read when the task runs, so a change to VersionServer.apiUrl affects every task that
            // has not yet reached this line.
            String api_url = VersionServer.apiUrl;
            String api_url_add = args[2];
            String req_args = args[3];   // "key=value&key!arr=[...]" or "empty"

            HttpResponse response = null;

            client = new DefaultHttpClient();
            // Method names match case-sensitively; any other value leaves response null, and the
            // read below then throws into the catch.
            if(req_type.equals("POST"))
            {
                // request parameters
                JSONObject params = new JSONObject();
                if(!req_args.equals("empty")) {
                    // For example name=Ann&ids!arr=[1,2] splits into name=Ann, stored as the
                    // string Ann under name, and ids!arr=[1,2], whose key splits on ! into ids and
                    // arr, so [1,2] is parsed as a JSONArray, giving {"name":"Ann","ids":[1,2]};
                    // an & inside an array breaks this split.
                    String[] paramsStr = req_args.split("&");

                    for (int i = 0; i < paramsStr.length; i++) {
                        // Splitting on every = keeps only the text before a second = in a value,
                        // and a pair with nothing after = yields one part, so params_2[1] throws
                        // into the catch and nothing is sent.
                        String[] params_2 = paramsStr[i].split("=");
                        String[] KeyName = params_2[0].split("!");
                        // A key suffix other than arr drops that pair without any error.
                        if(KeyName.length>1) {
                            if(KeyName[1].equals("arr")) {
                                JSONArray arr = new JSONArray(params_2[1]);
                                params.put(KeyName[0], arr);
                            }
                        }else {
                            // Plain values are stored as JSON strings, even when they are digits.
                            params.put(params_2[0], params_2[1]);
                        }
                    }
                }

                // request url
                HttpPost   postReq = new HttpPost((api_url + api_url_add));

                // headers
                postReq.setHeader("Accept", "application/json");
                postReq.setHeader("Content-type", "application/json");
                // add Header for auth
                if(args.length > 4) {
                    // args[5] is read whenever args has more than four items, so an id without a
                    // secret throws and the request is never sent.
                    postReq.setHeader("X-Volo-User-Id", args[4]);
                    postReq.setHeader("X-Volo-User-Secret", args[5]);
                }
                Log.d("wini", api_url + api_url_add);
                Log.d("wini", params.toString());
                StringEntity se = new StringEntity(params.toString(), "UTF-8");
                postReq.setEntity(se);

                // sends the request
                response = client.execute(postReq);
            }else
            if(req_type.equals("DELETE")) {
                // request parameters
                JSONObject params = new JSONObject();
                // Builds the JSON body exactly as the POST branch does.
                if(!req_args.equals("empty")) {
                    String[] paramsStr = req_args.split("&");

                    for (int i = 0; i < paramsStr.length; i++) {
                        String[] params_2 = paramsStr[i].split("=");
                        String[] KeyName = params_2[0].split("!");
                        if (KeyName.length > 1) {
                            if (KeyName[1].equals("arr")) {
                                JSONArray arr = new JSONArray(params_2[1]);
                                params.put(KeyName[0], arr);
                            }
                        } else {
                            params.put(params_2[0], params_2[1]);
                        }
                    }
                }
                // request url
                HttpDeleteWithBody   delReq = new HttpDeleteWithBody((api_url + api_url_add));

                // headers
                delReq.setHeader("Accept", "application/json");
                delReq.setHeader("Content-type", "application/json");
                // add Header for auth
                if(args.length > 4) {
                    delReq.setHeader("X-Volo-User-Id", args[4]);
                    delReq.setHeader("X-Volo-User-Secret", args[5]);
                }
                Log.d("wini", params.toString());
                StringEntity se = new StringEntity(params.toString(), "UTF-8");
                delReq.setEntity(se);

                // sends the request
                response = client.execute(delReq);
            }else
            if(req_type.equals("PATCH")) {
                // request parameters
                JSONObject params = new JSONObject();
                if(!req_args.equals("empty")) {
                    String[] paramsStr = req_args.split("&");

                    for (int i = 0; i < paramsStr.length; i++) {
                        String[] params_2 = paramsStr[i].split("=");
                        String[] KeyName = params_2[0].split("!");
                        if(KeyName.length>1) {
                            if(KeyName[1].equals("arr")) {
                                JSONArray arr = new JSONArray(params_2[1]);
                                params.put(KeyName[0], arr);
                            }
                        }else {
                            params.put(params_2[0], params_2[1]);
                        }
                    }
                }

                // request url
                HttpPatch   patchReq = new HttpPatch((api_url + api_url_add));

                // headers
                patchReq.setHeader("Accept", "application/json");
                patchReq.setHeader("Content-type", "application/json");
                // addHeader appends this header, while the other headers use setHeader, which
                // replaces any earlier value.
                patchReq.addHeader("X-HTTP-Method-Override", "PATCH");
                if(args.length > 4) {
                    patchReq.setHeader("X-Volo-User-Id", args[4]);
                    patchReq.setHeader("X-Volo-User-Secret", args[5]);
                }
                StringEntity se = new StringEntity(params.toString(), "UTF-8");
                patchReq.setEntity(se);
                Log.d("wini", params.toString());
                // sends the request
                response = client.execute(patchReq);
            }else
            if(req_type.equals("GET")) {
                // request url with the query
                HttpGet   getReq = new HttpGet((api_url + api_url_add  + req_args));
                if(args.length > 4) {
                    getReq.setHeader("X-Volo-User-Id", args[4]);
                    getReq.setHeader("X-Volo-User-Secret", args[5]);
                }

                Log.d("wini", api_url + api_url_add  + req_args);
                response = client.execute(getReq);
            }
            // writes response to a string
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));
            String line = "";
            while ((line = rd.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body arrives joined into one line.
                total += line;
            }
        }catch(Exception e) {
            // Every failure, from parsing, headers, the network or reading, ends here; total keeps
            // whatever lines were read before it.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }finally {
            // Shutting the client down closes its connection and the response stream with it.
            if(client != null)
                client.getConnectionManager().shutdown();
        }
        return total;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread; the dialog is dismissed only if it exists and is showing.
        if(dialog!=null) {
            if(dialog.isShowing())
                dialog.dismiss();
        }
        // The listener is called even when the result is empty after a failure.
        onTaskComplete.setMyTaskComplete(result);
    }
}
