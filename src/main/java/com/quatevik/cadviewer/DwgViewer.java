/*
 * Launches the CAD viewer activity for a DWG or DXF file, passing the file path, toolbar title and
 * fixed mode flags as intent extras.
 */
package com.quatevik.cadviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.quatevik.cadview.CADViewerDwgActivity;

public class DwgViewer {
    /**
     * Computed once, when the class loads, from the external storage root.
     */
    public final static String FONT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CADViewer/Fonts/";

    /**
     * 打开 DWG/DXF 文件
     *
     * @param currentActivity
     * @param file
     * @param toolbarTitle
     */
    public void OpenDwgViewSafe(Activity currentActivity, String file, String toolbarTitle) {

        Intent intent = new Intent(currentActivity.getApplication(), CADViewerDwgActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("name", toolbarTitle);
        intent.putExtra("mode", 0);
        intent.putExtra("ttfToShx", 0);
        // Request code 0, so any result comes back to currentActivity's onActivityResult with that
        // code.
        currentActivity.startActivityForResult(intent, 0);


    }



}
