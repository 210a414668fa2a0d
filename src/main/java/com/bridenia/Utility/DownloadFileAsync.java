/*
 * Downloads a URL to a file on a background thread and can resume an interrupted download. Bytes
 * go into a sibling file ending in .download2, which is renamed to the target path when the
 * transfer finishes. An existing partial file is continued with an HTTP Range request. Progress
 * reaches the IDownloadProgress listener as a percentage, with -1 for cancellation and -2 for
 * failure; after a failure the listener is dropped, so no final 100 is sent.
 */
package com.bridenia.Utility;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileAsync extends AsyncTask<String, String, String> {
    public IDownloadProgress dlChanged;

    public DownloadFileAsync(IDownloadProgress dlChanged) {
        super();
        this.dlChanged = dlChanged;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dlChanged != null)
            dlChanged.onChanged(0);
    }

    @Override
    protected String doInBackground(String... aurl) {
        // aurl[0] is the source URL and aurl[1] is the final path; the work happens in a temporary
        // file beside it.
        File file = new File(aurl[1] + ".download2");
        FileOutputStream fos = null;
        try {
            File dir = new File(file.getParent());
            if (!dir.exists()) new File(file.getParent()).mkdir();
            long downloaded = 0;
            if (!file.exists()) {
                file.createNewFile();
            } else downloaded = file.length();

            URL url = new URL(aurl[0]);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("GET");
            // Resume from the bytes already downloaded
            connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            connection.connect();
            // A server that ignores the range sends the whole file from its first byte.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) downloaded = 0;
            // The total is the bytes already on disk plus what the server still has to send. For
            // example, 4000 bytes on disk and a content length of 6000 give 10000; after the next
            // 1024 bytes, progress is 5024*100/10000 = 50.
            long total = downloaded + connection.getContentLength();

            InputStream input = connection.getInputStream();
            // Append mode keeps the earlier partial bytes in front of the resumed data; a whole
            // file replaces them.
            fos = new FileOutputStream(file, downloaded > 0);
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) > 0) {
                // On cancel the loop stops and the partial file is kept, so a later run resumes
                // from its length.
                if (isCancelled())
                    break;

                downloaded += count;
                int progress = (int) ((downloaded * 100) / total);
                publishProgress("" + progress);
                fos.write(data, 0, count);
            }

            fos.flush();
            connection.disconnect();
            input.close();

            // A finished download is moved to the final name. If the rename fails, the stream is
            // closed and -2 is reported instead.
            if (isCancelled() || file.renameTo(new File(aurl[1]))) fos.close();
            else onFailed(fos, file);
            if(isCancelled())
                onProgressUpdate("-1");
        } catch (Exception ex) {
            Log.e("DownloadFileAsync", "" + ex.getMessage());
            onFailed(fos, file);
        }
        return null;
    }

    private void onFailed(FileOutputStream fos, File file) {
        if (fos != null)
            try {
                fos.close();
            } catch (IOException e2) {
                Log.e("DownloadFileAsync", "onFailed: " + e2.getMessage());
            }
        onProgressUpdate("-2");
        dlChanged = null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (dlChanged != null)
            dlChanged.onChanged(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String unused) {
        if (dlChanged != null)
            dlChanged.onChanged(100);
    }

    public interface IDownloadProgress {
        void onChanged(int progress);
    }
}
