/*
 * Turns images and raw bytes into Base64 text, and turns Base64 text, with or without a data URI
 * prefix such as "data:image/png;base64,", back into bytes. All three methods are static and share
 * no state, and each uses the Android Base64 codec with its DEFAULT flags.
 */
package com.peldatra.vsapp.common;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTool {
    /**
     * Returns null when the bitmap is null or writing the PNG fails. PNG is lossless, so Android
     * ignores the quality value of 100.
     */
    public static String bitmapToBase64(Bitmap bitmap)
    {
        String result = null;
        ByteArrayOutputStream baos = null;
        try
        {
            if (bitmap != null)
            {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // full buffer. The second flush and close in the finally block are also harmless.
                baos.close();
                byte[] bitmapBtyes = baos.toByteArray();
                // DEFAULT flags wrap the output with line breaks every 76 characters, so the
                // result is multi-line for any image larger than a few dozen bytes.
                result = Base64.encodeToString(bitmapBtyes, Base64.DEFAULT);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (null != baos)
                {
                    baos.flush();
                    baos.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String ByteArrayToBase64(byte[] barray)
    {
        return Base64.encodeToString(barray, Base64.DEFAULT);
    }

    public static byte[] Base64ToByteArray(String content64)
    {
        // Decoding starts just after the ";base64," marker. For "data:image/png;base64,AAAA" the
        // offset is 14 + 8 = 22; without the marker it is 0. A null argument throws.
        int offset = content64.indexOf(";base64,") < 0 ? 0 : content64.indexOf(";base64,") + ";base64,".length();

        byte[] bytearray_base64 = content64.getBytes();

        // Base64 text and its prefix are ASCII, so each character is one byte, and the character
        // count after the offset equals the number of bytes to decode.
        return Base64.decode(bytearray_base64, offset, content64.length() - offset, Base64.DEFAULT);
    }

}
