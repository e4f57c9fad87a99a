// Stand-in for the host browser core's resources: PNG drawables read from the class path.
package com.tencent.tbs.common.resources;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tencent.tbsmtt.ContextHolder;

import java.io.IOException;
import java.io.InputStream;

public class TBSResources {
    public static Drawable getDrawable(String name) {
        try (InputStream in = TBSResources.class.getResourceAsStream("/" + name + ".png")) {
            if (in == null) {
                return null;
            }
            // Data that does not decode gives a BitmapDrawable around a null bitmap, because
            // decodeStream returns null then.
            return new BitmapDrawable(ContextHolder.getAppContext().getResources(), BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            return null;
        }
    }
}
