/*
 * Downloads one sticker pack's archive, unpacks it and registers it in a local content.json, while
 * driving a progress dialog and two status icons. doInBackground streams the archive from the
 * pack's stickers list URL into a .stickers folder under the app's external Downloads directory.
 * On success, onPostExecute starts the inner PackInstaller, which unzips into a folder named by
 * the pack identifier and appends an entry for the pack to the sticker_packs array of
 * .stickers/content.json. The installer is a non-static inner class that reads this task's pack,
 * icons and helper methods, so it can only be created from a downloader instance.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.model.StickerPack;
import app.sticker.ui.FolderStickersFragment;

import com.draridex.stickersforwhatsapp.Activity.Entry;
import com.draridex.stickersforwhatsapp.Classes.NetworkUtils;
import com.draridex.stickersforwhatsapp.R;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPackDownloader extends AsyncTask<String, Integer, String> {
    StickerPack stickerPack;
    int downloadCount = 0;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Held as a field so the finally block can close it on any exit.
     */
    OutputStream outputStream;
    ImageView downloadIcon;
    ImageView checkIcon;
    /**
     * Set in doInBackground and read by onPostExecute; it already ends with a separator.
     */
    String downloadPath;

    public StickerPackDownloader(Context context, StickerPack stickerPack, ImageView downloadIcon, ImageView checkIcon) {
        this.context = context;
        this.stickerPack = stickerPack;
        this.downloadIcon = downloadIcon;
        this.checkIcon = checkIcon;
    }

    /**
     * Parses the file with json-simple and returns it re-serialized as a string. Returns null if
     * the file is missing, unreadable or not valid JSON, so callers must check for null.
     */
    private String readJsonFile(File file) {
        String jsonString = null;
        try (FileReader fileReader = new FileReader(file)) {
            Object jsonObject = new JSONParser().parse(fileReader);
            jsonString = jsonObject.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException jsonException) {
            jsonException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Replaces the whole file content with the given text, creating the file first if it is
     * absent. An IOException is logged and rethrown, so the caller treats the write as failed.
     */
    private void writeFile(File file, String json) throws IOException {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fileWriter);
            bw.write(json);
            bw.close();
        } catch (IOException e) {
            System.out.println("Error: " + e);
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // With no network the task returns null at once, and onPostExecute takes the failure path
        // with the toast.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return null;
        }
        int count;
        InputStream input = null;
        try {
            // For identifier cats, the archive is written to .stickers/cats.zip and extracted into
            // .stickers/cats, both inside this folder.
            downloadPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + ".stickers" + File.separator;
            File directory = new File(downloadPath);
            // mkdir creates only this last folder level.
            if (!directory.exists()) {
                directory.mkdir();
            }

            String link = stickerPack.getStickersList();
            URL url = new URL(link);
            URLConnection connection = url.openConnection();
            connection.connect();

            int fileLength = connection.getContentLength();
            // Data is read through a new stream from url.openStream; only the length comes from
            // the connection opened above.
            input = new BufferedInputStream(url.openStream(), 8192);
            outputStream = new FileOutputStream(downloadPath + File.separator + stickerPack.getIdentifier() + ".zip");

            byte data[] = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                // Stopping here leaves a partial file. The end check then returns null, and
                // AsyncTask calls onCancelled instead of onPostExecute, so the UI reset is done by
                // the Cancel button handler.
                if (isCancelled()) {
                    break;
                }
                total += count;
                if (fileLength > 0) { // -1 when the server sends no length
                    // Example: 512 of 2048 bytes gives 512*100/2048 = 25. total is a long, so the
                    // product cannot overflow for large archives.
                    publishProgress((int) (total * 100 / fileLength));
                }
                outputStream.write(data, 0, count);
            }
            downloadCount++;
            outputStream.flush();
            outputStream.close();
            input.close();
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
            return null;
        } finally {
            // Closes the streams on the exception path; on success they were already closed above.
            try {
                if (input != null) input.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isCancelled()) {
            return null;
        }
        return "Done";
    }

    /**
     * Creates missing parent folders too, and does nothing if the path is already a directory.
     */
    public void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        System.out.println("><><  " + s);
        // s is non-null only when the copy finished without cancellation. progressDialog exists in
        // both branches because onPreExecute always runs before this.
        if (s != null) {
            checkIcon.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.GONE);
            progressDialog.dismiss();
            // These zip and extraction paths must match the ones used in doInBackground.
            new PackInstaller(downloadPath + File.separator + stickerPack.getIdentifier() + ".zip", downloadPath + stickerPack.getIdentifier(), context).execute();
        } else {
            progressDialog.dismiss();
            downloadIcon.setVisibility(View.VISIBLE);
            checkIcon.setVisibility(View.GONE);
            Toast.makeText(context, "Check internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // A ProgressDialog's maximum defaults to 100, which matches the published percentages.
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context, R.style.Dailog);
        progressDialog.setTitle("Downloading Stickers...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // Not cancelable, so only the Cancel button ends the download early.
        progressDialog.setCancelable(false);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) interrupts the worker thread, and the read loop also checks
                // isCancelled between chunks.
                cancel(true);
                downloadIcon.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Extracts every entry of zipFile under targetDirectory. Returns true only if all entries were
     * written. Any exception, including an entry that would land outside the folder, returns
     * false, possibly after some files were already written.
     */
    public boolean unzip(String zipFile, String targetDirectory) {
        ensureDirectory(targetDirectory);
        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(fis)) {
            BufferedInputStream bis = new BufferedInputStream(zis);
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            // Canonical paths resolve .. and links, so an entry like ../x compares as outside. The
            // trailing separator keeps a sibling such as /a/cats2 from matching the prefix
            // /a/cats/.
            String targetPath = new File(targetDirectory).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                if (!new File(targetDirectory, ze.getName()).getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("zip entry outside the pack folder: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    // Directory entries create their folder and any missing parents.
                    ensureDirectory(targetDirectory + "/" + ze.getName());
                } else {
                    // A file entry's parent folder exists only if the target itself or an earlier
                    // directory entry created it; otherwise this open throws and unzip returns
                    // false.
                    try (FileOutputStream fout = new FileOutputStream(targetDirectory + "/"
                            + ze.getName()); BufferedOutputStream bout = new BufferedOutputStream(fout)) {
                        // bis reads the current entry until ZipInputStream signals its end with
                        // -1.
                        while ((count = bis.read(buffer, 0, 1024)) >= 0) {
                            bout.write(buffer, 0, count);
                        }
                        bout.close();
                        zis.closeEntry();
                        fout.close();
                    }
                }
            }
            zis.close();
        } catch (Exception e) {
            System.out.println(e);
            return false;
        }
        return true;
    }

    /**
     * Runs the extraction off the UI thread, then updates content.json and the UI in
     * onPostExecute.
     */
    public class PackInstaller extends AsyncTask<Boolean, Boolean, Boolean> {

        String zipPath;
        String extractPath;
        Context context;
        ProgressDialog progressDialog;

        public PackInstaller(String zipPath, String extractPath, Context context) {
            this.zipPath = zipPath;
            this.extractPath = extractPath;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            // The boolean from unzip decides which branch onPostExecute takes.
            return unzip(zipPath, extractPath);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                File directory = new File(extractPath);
                File[] files = directory.listFiles();
                File contentFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + ".stickers" + File.separator + "content.json");
                // If content.json or the extracted folder is missing, the pack is not registered,
                // but the icons still switch to done.
                if (contentFile.exists() && directory.exists()) {
                    String jsonFile = readJsonFile(contentFile);
                    try {
                        // Append the extracted pack to the sticker_packs list in content.json
                        if (jsonFile == null) {
                            throw new IOException("cannot read " + contentFile);
                        }
                        JSONObject jsonObject = new JSONObject(jsonFile);
                        JSONArray jsonArray = jsonObject.getJSONArray("sticker_packs");
                        JSONObject packObject = new JSONObject();
                        packObject.put("identifier", stickerPack.getIdentifier());
                        packObject.put("name", stickerPack.getName());
                        packObject.put("publisher", stickerPack.getPublisher());
                        // The tray image is always icon.png in the extracted folder, whatever
                        // tray_image_file the catalogue gave.
                        packObject.put("tray_image_file", "icon.png");
                        packObject.put("publisher_email", "");
                        packObject.put("publisher_website", "");
                        packObject.put("privacy_policy_website", "");
                        packObject.put("license_agreement_website", "");
                        JSONArray stickerArray = new JSONArray();
                        ArrayList<String> stickerNames = new ArrayList<>();
                        // .png names are left out; every other name, including subfolders, becomes
                        // a sticker. Example: icon.png, 1.webp and 2.webp give the stickers 1.webp
                        // and 2.webp.
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].getName().endsWith(".png")) {
                                System.out.println("<><> yes" + i);
                            } else {
                                System.out.println("<><> no" + i);
                                stickerNames.add(files[i].getName());
                            }

                        }
                        for (int i = 0; i < stickerNames.size(); i++) {
                            JSONObject stickerObject = new JSONObject();
                            stickerObject.put("image_file", stickerNames.get(i));
                            stickerArray.put(stickerObject);
                        }
                        packObject.put("stickers", stickerArray);
                        jsonArray.put(packObject);
                        // Identifiers are not checked for duplicates, so installing the same pack
                        // twice adds two entries.
                        jsonObject.put("sticker_packs", jsonArray);
                        System.out.println("<>>>>>>>> " + jsonObject.toString());
                        writeFile(contentFile, jsonObject.toString());
                        // The archive is deleted only after content.json has been written.
                        File zipFile = new File(zipPath);
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                        // Both calls rely on the fragment and activity singletons already
                        // existing; the pager moves to page 1.
                        FolderStickersFragment.getInstance().refreshPacks();
                        Entry.getInstance().pager.setCurrentItem(1, true);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        // The call with false runs the failure branch (toast, icon reset,
                        // dismiss). The return then prevents the done icons and a second dismiss.
                        onPostExecute(false); // the pack is not registered: show it as a failed install
                        return;
                    }
                }
                checkIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
            } else {
                downloadIcon.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.GONE);
                Toast.makeText(context, "Something want wrong. try again later!!", Toast.LENGTH_SHORT).show();
            }
            // Dismisses this installer's own dialog, which is separate from the download dialog.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.Dailog);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
