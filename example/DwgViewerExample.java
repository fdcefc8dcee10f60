/*
 * Opens a drawing the way a DwgViewer caller would, then runs CADViewerDwgActivity on the intent
 * that call started. The file path and title come from -Dfile and -Dtitle, and -Dmode is copied
 * onto the intent as the "mode" extra. Once the first shown dialog closes or the wait runs out, it
 * prints the title, each layer, any alert dialog still up, and whether the viewer is finishing.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatevik.cadview.CADViewerDwgActivity;
import com.quatevik.cadviewer.DwgViewer;
import com.quatevik.cadviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A caller opens -Dfile with the title -Dtitle (and -Dmode 1 for marks, 2 for clouds); this waits
 * for the load and prints what the viewer shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DwgViewerExample {
    @Test
    public void open() throws Exception {
        Activity caller = Robolectric.setupActivity(Activity.class);
        new DwgViewer().OpenDwgViewSafe(caller, System.getProperty("file"), System.getProperty("title"));
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Integer.getInteger gives 0 when -Dmode is absent or not a number, so a plain open gets
        // mode 0.
        intent.putExtra("mode", Integer.getInteger("mode", 0));
        CADViewerDwgActivity viewer = Robolectric.buildActivity(CADViewerDwgActivity.class, intent).setup().get();
        Dialog wait = ShadowDialog.getShownDialogs().get(0);
        // Waits at most 1000 × 10 ms, about ten seconds, sleeping on the wall clock and then
        // idling the main looper so work posted by the load gets to run.
        for (int i = 0; i < 1000 && wait.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("title: " + ((TextView) viewer.findViewById(R.id.drawing_name)).getText());
        Adapter layers = ((ListView) viewer.findViewById(R.id.lvLayers)).getAdapter();
        for (int i = 0; layers != null && i < layers.getCount(); i++) {
            System.out.println("layer: " + layers.getItem(i));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        System.out.println("wait dialog showing: " + wait.isShowing() + ", viewer finishing: " + viewer.isFinishing());
    }
}
