/*
 * Static file helpers for the app's internal storage. They check whether a file exists, find a
 * file's size either over HTTP or from the local disk, read a whole file into memory, and decode
 * downsampled bitmaps from the received or sent picture folders. They also build the paths of
 * fixed subfolders under the app's files directory, and write a voice file only when its resolved
 * path stays inside the received-speech folder.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.blankj.utilcode.util.FileUtils;

public class MediaFiles {
    public static boolean fileExists(final String path) {
        return FileUtils.isFileExists(FileUtils.getFileByPath(path));
    }

    /**
     * Strings shaped like URLs are queried over HTTP or HTTPS. Anything else, or a lookup that throws
     * IOException, falls back to the local file length. Returns -1 when neither gives a size.
     */
    public static int remoteFileLength(final String path) {
        // Matches a scheme made of letters, followed by "://" and then no whitespace.
        final boolean matches = path.matches("[a-zA-z]+://[^\\s]*");
        long length = -1L;
        lookup:
        {
            if (matches) {
                try {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(path).openConnection();
                    // Asking for an uncompressed body keeps Content-Length equal to the file's
                    // real byte count.
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                    httpURLConnection.connect();
                    // A response other than 200 leaves the result at -1, and getContentLength
                    // itself gives -1 when the header is missing.
                    if (httpURLConnection.getResponseCode() == 200) {
                        length = httpURLConnection.getContentLength();
                    }
                    httpURLConnection.disconnect();
                    // Any HTTP exchange that completes skips the local fallback, even one that was
                    // not 200. Only an IOException falls through to the local file check.
                    break lookup;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            final File file = FileUtils.getFileByPath(path);
            if (file != null && file.exists() && file.isFile()) {
                length = file.length();
            }
        }
        // A length above Integer.MAX_VALUE does not fit and wraps when cast to int.
        return (int) length;
    }

    /**
     * Returns the whole file contents, or null when the file is missing, cannot be opened, or
     * fails partway through reading.
     */
    public static byte[] readFileBytes(final String path) {
        final File file = FileUtils.getFileByPath(path);
        byte[] bytes = null;
        if (!com.blankj.utilcode.util.FileUtils.isFileExists(file)) {
            return bytes;
        }
        InputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 524288);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return bytes;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads in 512 KiB blocks, the same size as the stream's internal buffer, until read
            // returns -1.
            final byte[] block = new byte[524288];
            while (true) {
                final int read = bufferedInputStream.read(block, 0, 524288);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(block, 0, read);
            }
            bytes = byteArrayOutputStream.toByteArray();
            return bytes;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                bufferedInputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes a picture from the received-picture folder in two passes. The first pass has
     * inJustDecodeBounds set, so it returns no pixels and only fills outWidth and outHeight, which
     * then choose the sample size for the real decode.
     */
    public static Bitmap loadBitmap(final String name) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(getRecPicDir() + "/" + name, options);
            final float width = options.outWidth;
            final float height = options.outHeight;
            options.inJustDecodeBounds = false;
            // Example: a 1600x1200 image passes the 1000 test, so inSampleSize is 4 and it decodes
            // to about 400x300. Sides of 500 or less keep full size.
            if (width > 2000.0f || height > 2000.0f) {
                options.inSampleSize = 8;
            } else if (width > 1000.0f || height > 1000.0f) {
                options.inSampleSize = 4;
            } else if (width > 500.0f || height > 500.0f) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 1;
            }
            bitmap = BitmapFactory.decodeFile(getRecPicDir() + "/" + name, options);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Same two-pass downsampling as loadBitmap, reading from the sent-picture folder instead.
     */
    public static Bitmap loadSendBitmap(final String name) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(getSendPicDir() + "/" + name, options);
            final float width = options.outWidth;
            final float height = options.outHeight;
            options.inJustDecodeBounds = false;
            if (width > 2000.0f || height > 2000.0f) {
                options.inSampleSize = 8;
            } else if (width > 1000.0f || height > 1000.0f) {
                options.inSampleSize = 4;
            } else if (width > 500.0f || height > 500.0f) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 1;
            }
            bitmap = BitmapFactory.decodeFile(getSendPicDir() + "/" + name, options);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Base of all the folder paths below, taken from the app's internal files directory.
     */
    public static String getAppFilesDir() {
        return com.blankj.utilcode.util.Utils.getApp().getFilesDir().getPath();
    }

    /**
     * These methods only build path strings and do not create the folders.
     */
    public static String getRecordDir() {
        return getAppFilesDir() + '/' + "record";
    }

    public static String getRecFileDir() {
        return getAppFilesDir() + '/' + "recfile";
    }

    public static String getRecPicDir() {
        return getAppFilesDir() + '/' + "recpic";
    }

    public static String getRecSpeakDir() {
        return getAppFilesDir() + '/' + "recspeak";
    }

    public static String getSendFileDir() {
        return getAppFilesDir() + '/' + "sendfile";
    }

    public static String getSendPicDir() {
        return getAppFilesDir() + '/' + "sendpic";
    }

    public static String getSendSpeakDir() {
        return getAppFilesDir() + '/' + "sendspeak";
    }

    public static String getTmpDir() {
        return getAppFilesDir() + '/' + "tmp";
    }

    /**
     * Returns false for empty data. A null array throws a NullPointerException before any file
     * work.
     */
    public static boolean writeSpeakFile(final String name, final byte[] data) {
        if (data.length < 1) {
            return false;
        }
        final File file = new File(getRecSpeakDir() + "/" + name);
        try {
            final String baseDir = new File(getRecSpeakDir()).getCanonicalPath();
            // The canonical-path check rejects names that resolve outside recspeak, for example
            // "../x", which resolves to the parent folder, so nothing is written and false is
            // returned.
            if (!file.getCanonicalPath().startsWith(baseDir + File.separator)) {
                return false;
            }
            // Any existing file is overwritten, and the stream is closed even if the write fails.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(data);
                fileOutputStream.flush();
            }
            return true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
