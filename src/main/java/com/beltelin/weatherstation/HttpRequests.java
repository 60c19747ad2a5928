/*
 * Sends a form-encoded POST with four fields to a fixed API address on a background thread and
 * hands the response body to a callback on the main thread. execute must receive user_id, key,
 * name and data in that order; doInBackground passes them to postRequest, whose result, or null on
 * failure, reaches delegate.processFinish in onPostExecute.
 */
package com.beltelin.weatherstation;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;

public class HttpRequests extends AsyncTask<String,Void,String> {

    HttpURLConnection urlConn;
    /**
     * Callback that receives the response; onPostExecute calls it directly and catches only
     * JSONException, so it has to be set before execute.
     */
    public AsyncResponse delegate = null;

    public interface AsyncResponse {
        void processFinish(String output) throws JSONException;
    }

    public HttpRequests(AsyncResponse delegate){
        this.delegate=delegate;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            delegate.processFinish(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... postParams) {
        // Fewer than four parameters throw ArrayIndexOutOfBoundsException, and any beyond the
        // fourth are ignored.
        String response = postRequest(postParams[0],postParams[1],postParams[2],postParams[3]);
        return response;
    }

    public String postRequest(String user_id, String key, String name, String data) {
        try {
            URL url = new URL("https://weather-api.example/index/api/api_data.php");

            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(10000 /* milliseconds */);
            urlConn.setReadTimeout(10000 /* milliseconds */);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setAllowUserInteraction(false);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setDoOutput(true);

            DataOutputStream fout = new DataOutputStream(urlConn.getOutputStream());
            // Each value is URL-encoded as UTF-8 so characters such as & and = inside a value
            // cannot split the fields.
            fout.writeBytes("user_id="+formEncode(user_id)+"&key="+formEncode(key)+"&name="+formEncode(name)+"&data="+formEncode(data));
            fout.flush();
            fout.close();

            urlConn.connect();

            int responseCode = urlConn.getResponseCode();

            // Only a 200 response returns a body, with its lines joined without line breaks; other
            // codes and any IOException are logged and the method returns null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String returned_data = "";
                String s;
                while ((s = in.readLine()) != null) {
                    returned_data += s;
                }
                return returned_data;
            }
            else{
                Log.e("SERVICE_TASK","Error response code: " + urlConn.getResponseCode());
            }
        } catch (MalformedURLException e) {
            Log.e("SERVICE_TASK","URL error: " + e.getMessage());
        } catch (IOException e) {
            Log.e("SERVICE_TASK","Download failed : " + e.getMessage());
        }
        return null;
    }

    private static String formEncode(String value) throws IOException {
        // String.valueOf turns a null argument into the text null, so a missing field is sent as
        // those four letters rather than failing.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
