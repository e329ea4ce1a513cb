// Stand-in for the vendor framework's resource package (package id 0x02) under Robolectric: the code's
// literal framework ids resolve to the placeholders in stubs/res named fw_<8 hex digits of the id>.
package com.htc.htcmailwidgets.testsupport;

import android.content.res.AssetManager;
import android.util.TypedValue;
import com.htc.htcmailwidgets.R;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Maps literal ids of the vendor framework package (package id 0x02) onto stand-in resources
 * compiled into the app package from stubs/res, named fw_XXXXXXXX after the hex id.
 * No shadowPicker on purpose: a custom shadow without a picker overrides the built-in picker.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowVendorAssetManager extends ShadowArscAssetManager14 {
    private static Map<Integer, Integer> stubs;

    static synchronized int remap(int resId) {
        if ((resId >>> 24) != 0x02) return resId;
        if (stubs == null) {
            Map<Integer, Integer> m = new HashMap<>();
            for (Class<?> type : R.class.getDeclaredClasses()) {
                for (Field f : type.getFields()) {
                    if (f.getName().startsWith("fw_") && f.getType() == int.class) {
                        try {
                            m.put((int) Long.parseLong(f.getName().substring(3), 16), f.getInt(null));
                        } catch (ReflectiveOperationException | NumberFormatException ignored) { }
                    }
                }
            }
            stubs = m;
        }
        return stubs.getOrDefault(resId, resId);
    }

    @Implementation
    protected static int nativeGetResourceValue(
            long ptr, int resid, short density, TypedValue outValue, boolean resolveReferences) {
        return ShadowArscAssetManager10.nativeGetResourceValue(
                ptr, remap(resid), density, outValue, resolveReferences);
    }

    // loadDrawableForCookie() asks for the type name of the id, so the name lookups need the remap too
    @Implementation
    protected static String nativeGetResourceName(long ptr, int resid) {
        return ShadowArscAssetManager10.nativeGetResourceName(ptr, remap(resid));
    }

    @Implementation
    protected static String nativeGetResourcePackageName(long ptr, int resid) {
        return ShadowArscAssetManager10.nativeGetResourcePackageName(ptr, remap(resid));
    }

    @Implementation
    protected static String nativeGetResourceTypeName(long ptr, int resid) {
        return ShadowArscAssetManager10.nativeGetResourceTypeName(ptr, remap(resid));
    }

    @Implementation
    protected static String nativeGetResourceEntryName(long ptr, int resid) {
        return ShadowArscAssetManager10.nativeGetResourceEntryName(ptr, remap(resid));
    }
}
