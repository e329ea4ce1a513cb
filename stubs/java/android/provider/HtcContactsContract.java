/*
 * Stands in for the vendor's additions to Android's contacts contract: only
 * ThumbnailsSequence.loadThumbnail, which decodes the photo stored for a photo id, here the data15
 * bytes of that data row in the contacts stand-in (com.htc.stubs.ContactsProvider).
 */
package android.provider;

import android.app.ActivityThread;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;


public class HtcContactsContract {
    public static class ThumbnailsSequence {
        /**
         * The photo with this id, or null when there is none.
         */
        public static Bitmap loadThumbnail(long photoId, BitmapFactory.Options options) {
            byte[] bytes = null;
            Cursor c = ActivityThread.currentApplication().getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                    new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            if (c != null) {
                if (c.moveToFirst())
                    bytes = c.getBlob(0);
                c.close();
            }
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
    }
}
