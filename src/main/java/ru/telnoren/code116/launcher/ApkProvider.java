package ru.telnoren.code116.launcher;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Serves the verified update, files/game.apk, read-only to the package installer under this app's
 * ".apk" authority; only a URI handed on with a read grant can be opened.
 */
public final class ApkProvider extends FileProvider {
    static Uri uri(Context context) {
        return getUriForFile(context, context.getPackageName() + ".apk", new File(context.getFilesDir(), "game.apk"));
    }
}
