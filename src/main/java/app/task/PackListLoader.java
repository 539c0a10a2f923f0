/*
 * Fetches the sticker pack catalogue on a background thread and turns it into StickerPack objects
 * added to a list. doInBackground posts to the address in the packs.server system property, or a
 * built-in default, and returns the raw response text or null. onPostExecute then runs on the UI
 * thread, hides the progress bar and parses the text into packs.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import app.sticker.core.adapter.StickerPackList;
import app.model.StickerPack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackListLoader extends AsyncTask<String, Void, String> {
    StickerPackList packList;
    ProgressBar progressBar;

    public PackListLoader(Context context, StickerPackList packList, ProgressBar progressBar) {
        this.packList = packList;
        this.progressBar = progressBar;
    }

    @Override
    protected String doInBackground(String... strings) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        String response = "";
        try {

            URL url = new URL(System.getProperty("packs.server", "https://www.packs.example/apps/stickersforwhatsapp/stickers/index.php"));
            httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);

            // getResponseCode sends the request, which has no body, and blocks until the status
            // arrives.
            int statusCode = httpURLConnection.getResponseCode();

            // Only 200 and 401 give a stream to read; for 401 the error body is read, so its text
            // reaches onPostExecute. Any other status leaves inputStream null, and the method
            // returns null.
            if (statusCode == 200) {
                inputStream = httpURLConnection.getInputStream();
            } else if (statusCode == 401) {
                inputStream = httpURLConnection.getErrorStream();
            }
            if (inputStream == null) {
                httpURLConnection.disconnect();
                return null;
            }
            // Bytes are decoded as ISO-8859-1, one char per byte. readLine drops line breaks, so
            // the response is the lines joined with no separators.
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
            String line;
            while ((line = br.readLine()) != null) {
                response += line;
            }
            br.close();
            inputStream.close();
            httpURLConnection.disconnect();
            return response;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // A refused connection returns this marker text instead of null. The text is not JSON,
            // so the parse in onPostExecute throws and no packs are added. Other IOExceptions fall
            // through to return null.
            if ("Connection refused".equals(e.getMessage())) {
                return "Connection refused";
            } else {
                e.printStackTrace();
            }
        } finally {
            // Runs after the early returns as well, so the connection is released on every path.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect(); // also closes the response stream
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Hidden before parsing, so it disappears even when the response is null or malformed.
        progressBar.setVisibility(View.GONE);
        if (s != null) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // The value is discarded, but getString throws if version_code is missing, so such
                // a response adds no packs.
                jsonObject.getString("version_code");
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                // Each element must carry every key read below. A missing key throws
                // JSONException, which ends the loop: packs already added stay, and later ones are
                // skipped.
                for (int i = 0; i < jsonArray.length(); i++) {
                    StickerPack stickerPack = new StickerPack();
                    JSONObject stickerData = jsonArray.getJSONObject(i);
                    stickerPack.setIdentifier(stickerData.getString("identifier"));
                    stickerPack.setName(stickerData.getString("name"));
                    stickerPack.setPublisher(stickerData.getString("publisher"));
                    stickerPack.setSize(stickerData.getString("size"));
                    stickerPack.setTrayImageFile(stickerData.getString("tray_image_file"));
                    JSONArray thumbnailArray = stickerData.getJSONArray("stickers_thumbnail_list");
                    ArrayList<String> thumbnails = new ArrayList<>();
                    // Only the url field of each thumbnail object is kept, in listing order; an
                    // empty array gives an empty list.
                    for (int j = 0; j < thumbnailArray.length(); j++) {
                        JSONObject thumbnail = thumbnailArray.getJSONObject(j);
                        String url = thumbnail.getString("url");
                        thumbnails.add(url);
                    }
                    stickerPack.setThumbnails(thumbnails);
                    stickerPack.setStickersList(stickerData.getString("stickers_list"));
                    packList.addPack(stickerPack);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
