// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula:videocache 2.7.1): local HTTP proxy caching streams to files.
package com.danikula.videocache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP proxy, with one accept thread and one thread per client. Each request path
 * carries the URL-encoded origin address. A request is answered from the finished cache file when
 * there is one, or else fetched from the origin; a request starting at byte 0 also writes the
 * cache and notifies, on the main thread, the listeners registered for that URL. getProxyUrl gives
 * that proxy path, a file URI for a cached URL, or the plain URL when no socket is open.
 */
public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final Pattern RANGE = Pattern.compile("[Rr]ange:\\s*bytes=(\\d+)-");

    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final Set<String> downloading = ConcurrentHashMap.newKeySet();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServerSocket serverSocket;

    private HttpProxyCacheServer(File cacheRoot, FileNameGenerator fileNameGenerator) {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(this::acceptLoop, TAG);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Log.e(TAG, "proxy not started", e);
            serverSocket = null;
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        listeners.computeIfAbsent(url, u -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        if (allowCachedFileUri && isCached(url))
            return Uri.fromFile(cacheFile(url)).toString();
        if (serverSocket == null || serverSocket.isClosed())
            return url;
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    private File cacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url));
    }

    private void notifyListeners(File file, String url, int percents) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) return;
        mainHandler.post(() -> {
            for (CacheListener listener : list) listener.onCacheAvailable(file, url, percents);
        });
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), TAG + " client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                Log.e(TAG, "accept", e);
            }
        }
    }

    /** Answers one GET: from the complete cache file, or from the origin while caching a stream read from the start. */
    private void serve(Socket socket) {
        String url = null;
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            long offset = 0;
            for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
                Matcher m = RANGE.matcher(header);
                if (m.find()) offset = Long.parseLong(m.group(1));
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            File file = cacheFile(url);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    writeHeaders(out, offset, file.length(), null);
                    skip(in, offset);
                    copy(in, out);
                }
                notifyListeners(file, url, 100);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            try (InputStream in = connection.getInputStream()) {
                long length = connection.getContentLengthLong();
                long total = length;
                if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    total = length < 0 ? -1 : offset + length;
                } else {
                    skip(in, offset);
                }
                writeHeaders(out, offset, total, connection.getContentType());
                if (offset == 0 && downloading.add(file.getPath())) {
                    try {
                        cache(in, out, file, url, total);
                    } finally {
                        downloading.remove(file.getPath());
                    }
                } else {
                    copy(in, out);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "serving " + url, e);
        }
    }

    /** Streams to the client (as long as it listens) while writing name.download, renamed to name when complete. */
    private void cache(InputStream in, OutputStream client, File file, String url, long total) throws IOException {
        // Cached files here are never deleted, whatever their total size, unlike the library,
        // whose default limits the cache to 512 MB by evicting the least recently used files.
        File partial = new File(file.getPath() + ".download");
        cacheRoot.mkdirs();
        long written = 0;
        int percents = -1;
        byte[] buffer = new byte[8192];
        try (OutputStream fileOut = new FileOutputStream(partial)) {
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                fileOut.write(buffer, 0, n);
                written += n;
                if (client != null) {
                    try {
                        client.write(buffer, 0, n);
                    } catch (IOException e) {
                        client = null;
                    }
                }
                int now = total > 0 ? (int) (written * 100 / total) : 0;
                if (now != percents && now < 100) notifyListeners(partial, url, percents = now);
            }
        }
        if (client != null) client.flush();
        if ((total < 0 || written == total) && partial.renameTo(file))
            notifyListeners(file, url, 100);
    }

    private static void writeHeaders(OutputStream out, long offset, long total, String contentType) throws IOException {
        StringBuilder headers = new StringBuilder(offset > 0 ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Accept-Ranges: bytes\r\nConnection: close\r\n");
        if (contentType != null) headers.append("Content-Type: ").append(contentType).append("\r\n");
        if (total >= 0) {
            headers.append("Content-Length: ").append(total - offset).append("\r\n");
            if (offset > 0)
                headers.append("Content-Range: bytes ").append(offset).append('-').append(total - 1).append('/').append(total).append("\r\n");
        }
        out.write(headers.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void skip(InputStream in, long count) throws IOException {
        for (long left = count; left > 0; left--) {
            long skipped = in.skip(left);
            if (skipped > 0) left -= skipped - 1;
            else if (in.read() < 0) throw new IOException("stream shorter than " + count);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
        out.flush();
    }

    public static final class Builder {
        private File cacheRoot;
        /**
         * The generator stays null unless it is set, so cacheFile fails with a
         * NullPointerException, unlike the library's Builder, which defaults to an MD5-based name
         * generator.
         */
        private FileNameGenerator fileNameGenerator;

        public Builder(android.content.Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, fileNameGenerator);
        }
    }
}
