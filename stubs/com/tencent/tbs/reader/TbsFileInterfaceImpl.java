// Stand-in for Tencent's TBS file reader SDK (licensed, not served). Its licence server can't be
// had, so the licence check always refuses: the engine is never loaded and no document is shown.
package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TbsFileInterfaceImpl {
    /** No licence key was set. */
    private static final int NO_LICENSE_KEY = 102;
    /** The licence server did not accept the key. */
    private static final int LICENSE_REFUSED = 4001;
    /** openFileReader found no loaded engine to show the document with. */
    private static final int ENGINE_NOT_LOADED = -5;
    /** Action that reports the result of initEngineAsync. */
    private static final int ACTION_INIT_RESULT = 7002;

    private static final Set<String> DOCUMENT_TYPES = new HashSet<>(Arrays.asList(
            "doc", "docx", "dot", "dotx", "wps", "rtf", "xls", "xlsx", "xlt", "xltx", "et", "csv",
            "ppt", "pptx", "pot", "potx", "pps", "ppsx", "dps", "pdf", "txt", "epub"));

    private static final TbsFileInterfaceImpl INSTANCE = new TbsFileInterfaceImpl();
    private static String sLicenseKey;

    public static void setLicenseKey(String licenseKey) {
        sLicenseKey = licenseKey;
    }

    /** Checks the licence; the check never passes, so the engine stays unloaded. */
    public static int initEngine(Context context) {
        return TextUtils.isEmpty(sLicenseKey) ? NO_LICENSE_KEY : LICENSE_REFUSED;
    }

    /** Returns at once and reports initEngine's code later, on the main looper. */
    public static void initEngineAsync(Context context, ITbsReaderCallback callback) {
        int code = initEngine(context);
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onCallBackAction(ACTION_INIT_RESULT, Integer.valueOf(code), null));
    }

    public static boolean isEngineLoaded() {
        return false;
    }

    public static boolean canOpenFileExt(String fileExt) {
        return fileExt != null && DOCUMENT_TYPES.contains(fileExt);
    }

    public static TbsFileInterfaceImpl getInstance() {
        return INSTANCE;
    }

    public int openFileReader(Context context, Bundle params, ITbsReaderCallback callback, FrameLayout container) {
        String filePath = params.getString("filePath");
        String fileExt = params.getString("fileExt");
        if (TextUtils.isEmpty(filePath)) {
            return -3;
        }
        if (TextUtils.isEmpty(fileExt)) {
            return -4;
        }
        if (!new File(filePath).isFile()) {
            return -6;
        }
        if (!canOpenFileExt(fileExt)) {
            return -7;
        }
        return ENGINE_NOT_LOADED;
    }

    /** No reader is ever open, since the engine never loads, so there is nothing to close. */
    public void closeFileReader() {
    }

    /** No reader is ever open, since the engine never loads, so there is no page to go to. */
    public void gotoPosition(Bundle params) {
    }
}
