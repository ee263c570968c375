/*
 * Keeps the VideoCap binary in the app's files directory in step with the packaged asset chosen by
 * getSdkVersion(true). The local copy is kept when its length and MD5 match the asset; otherwise
 * it is replaced by streaming the asset out in 1 KB chunks. The MD5 helpers return lowercase hex
 * strings, or null when hashing fails.
 */
package com.rd.sc.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtil {
    public static int updateVideoCap(Context context) throws IOException {
        int returnStatus = 0;
        File file = new File(context.getFilesDir().getAbsolutePath(), "VideoCap");
        // The asset name is "VideoCap" plus the mapped SDK, e.g. VideoCap21 on an SDK 22 device.
        InputStream stream = context.getAssets().open("VideoCap" + DeviceUtil.getSdkVersion(true));
        // The else pairs with the inner if, so a missing file goes straight to the copy with this
        // first stream and returns status 1.
        if (file.exists())
            if (file.length() == stream.available()
                    && FileUtil.fileMd5(file).equals(FileUtil.streamMd5(stream))) {
                Logger.debug("FileUtil", "screenCap file exists");
                stream.close();
                return returnStatus;
            } else {
                Logger.debug("FileUtil", "screenCap file will update");
                file.delete();// 校验不通过，更新本地文件
                stream.close();
                // streamMd5 reads the stream to its end, so a fresh stream is needed before
                // copying.
                stream = context.getAssets().open("VideoCap" + DeviceUtil.getSdkVersion(true));
            }

        try {
            returnStatus = 1;
            Logger.debug("FileUtil", "screenCap file updated");
            FileOutputStream outputStream = new FileOutputStream(file);
            byte buffer[] = new byte[1024];
            // read returns -1 at the end, which stops the loop; the method returns 1 after a copy
            // and 0 when the file was already current.
            for (int len = stream.read(buffer); len > 0; len = stream.read(buffer))
                outputStream.write(buffer, 0, len);
            outputStream.flush();
            stream.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return returnStatus;
    }

    public static String fileMd5(File file) throws FileNotFoundException {
        String value = null;
        FileInputStream inputStream = new FileInputStream(file);

        try {

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int numRead = 0;
            while ((numRead = inputStream.read(buffer)) != -1) {
                md5.update(buffer, 0, numRead);
            }
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a renders as
            // "a..." and may be shorter than 32 characters; both helpers use the same form, so
            // equal contents still compare equal.
            value = new BigInteger(1, md5.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
        }

        return value;
    }

    public static String streamMd5(InputStream inputStream) {
        String value = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int numRead = 0;
            while ((numRead = inputStream.read(buffer)) != -1) {
                md5.update(buffer, 0, numRead);
            }
            value = new BigInteger(1, md5.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }
}
