/*
 * Posts four form fields to one endpoint on a background thread and hands the response body to an
 * AsyncResponse callback. execute must be given user_id, key, name and data in that order;
 * doInBackground forwards them to postRequest, which encodes them, sends the POST and reads the
 * reply. That string, or null when the status is not 200 or an IOException is thrown, reaches the
 * delegate through onPostExecute on the main thread.
 */
package com.beltelin.weatherstation.sync;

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

//A class extending AsyncTask to post data to the server and hand the response to a callback

public class HttpRequests extends AsyncTask<String, Void, String> {

    /**
     * Must be set by the time onPostExecute runs, since processFinish is called on it directly.
     */
    public AsyncResponse delegate = null;//Call back interface

    // System property that points runs and tests at another server (e.g. 127.0.0.1); unset, the given address is used
    public static final String URL_PROPERTY = "weatherstation.api.url";

    HttpURLConnection urlConn;


    public HttpRequests(AsyncResponse delegate){
        this.delegate = delegate;
    }

    protected void onPreExecute(){


    }


    /**
     * A JSONException thrown by the callback is only printed, not passed on.
     */
    protected void onPostExecute(String result) {
        try {
            delegate.processFinish(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String...params) {

        // Needs at least four params; any beyond the fourth are ignored.
        return postRequest(params[0], params[1], params[2],params[3]);
    }

    public String postRequest(String user_id,String key,String name,String data) {

        BufferedReader reader = null;
        String result = null;

        try {

            URL url = new URL(System.getProperty(URL_PROPERTY, "http://api.example/index/api/api_data.php"));

            //Create a connection

            urlConn = (HttpURLConnection)url.openConnection();
            // Connect and read each time out after 10 000 ms, so a stalled server ends in the
            // IOException branch with a null result.
            urlConn.setConnectTimeout(1000 * 10);
            urlConn.setReadTimeout(1000 * 10);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setAllowUserInteraction(false);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setDoOutput(true);


            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());


            // URLEncoder output is ASCII, so writeBytes, which keeps only the low byte of each
            // char, loses nothing.
            wr.writeBytes("user_id="+encodeParam(user_id)+"&key="+encodeParam(key)+"&name="+encodeParam(name)+"&data="+encodeParam(data));

            wr.flush();
            wr.close();



            //Connect to our url

            urlConn.connect();

            //Read the response body only on HTTP OK

            if(urlConn.getResponseCode()==HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

                String inputLine = "";
                // Lines are joined with no separator, so a body of "a" and "b" on two lines
                // arrives as "ab".
                result = "";

                while ((inputLine = reader.readLine()) != null) {
                    result += inputLine;
                }

            }else
            {
                Log.e("SERVICE_TASK", "Error response code: " + urlConn.getResponseCode());
            }
        }  catch(MalformedURLException error) {

            //Handles an incorrectly entered URL

            Log.e("SERVICE_TASK","URL error: " + error.getMessage());

        } catch (IOException error) {

            //Handles input and output errors

            Log.e("SERVICE_TASK","Download failed : " + error.getMessage());
        }

        // null signals failure; an empty string means a 200 reply with an empty body.
        return result;
    }

    private static String encodeParam(String value) throws IOException {
        // String.valueOf turns a null argument into the text "null", so a missing field is sent as
        // that literal rather than left out.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

 public interface AsyncResponse {
        void processFinish(String output) throws JSONException;
    }
}
