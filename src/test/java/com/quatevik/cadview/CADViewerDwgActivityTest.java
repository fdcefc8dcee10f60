/*
 * Drives CADViewerDwgActivity end to end through its native engine calls. A drawing is written
 * from DXF, the viewer is started on the intent DwgViewer builds, and touches, clicks and dialog
 * answers are fed in, with the main looper idled after each. Results are read back from toasts,
 * dialogs, views, TeighaDWGJni queries and the saved file. At the initial fit 144 pixels read as
 * 100 drawing units, so zoom and orbit show up as changed readings of the same tap pair.
 */
package com.quatevik.cadview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.opendesign.android.TeighaDWGJni;
import com.quatevik.cadviewer.DwgViewer;
import com.quatevik.cadviewer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CADViewerDwgActivityTest {
    /** Layers 0 (on) and Walls (on); lines spanning 200 x 100 units; layouts Model and Layout1. */
    private static final String DXF = String.join("\n", "0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER",
            "0", "LAYER", "2", "0", "62", "7", "0", "LAYER", "2", "Walls", "62", "1", "0", "ENDTAB", "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES", "0", "LINE", "5", "2A", "8", "Walls", "10", "0", "20", "0", "11", "200", "21", "0",
            "0", "LINE", "5", "2B", "8", "Walls", "10", "200", "20", "0", "11", "200", "21", "100", "0", "ENDSEC",
            "0", "SECTION", "2", "OBJECTS", "0", "LAYOUT", "1", "Model", "0", "LAYOUT", "1", "Layout1", "0", "ENDSEC",
            "0", "EOF", "");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;
    private ActivityController<CADViewerDwgActivity> controller;
    private CADViewerDwgActivity viewer;

    private Intent startedIntent(String path) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        new DwgViewer().OpenDwgViewSafe(caller, path, "平面图");
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    /** Opens the drawing as a caller does and waits for the load. */
    private void open(int mode) throws Exception {
        // Save assertions later read the drawing back from this same path.
        file = folder.newFile("plan.dxf");
        Files.write(file.toPath(), DXF.getBytes(StandardCharsets.UTF_8));
        openPath(file.getPath(), mode);
    }

    private void openPath(String path, int mode) throws Exception {
        start(path, mode);
        waitForLoad();
    }

    private void start(String path, int mode) {
        // The mode extra is added to the caller's intent; 1 and 2 are the modes the mark and cloud
        // tests use.
        controller = Robolectric.buildActivity(CADViewerDwgActivity.class, startedIntent(path).putExtra("mode", mode)).setup();
        viewer = controller.get();
    }

    private void waitForLoad() throws Exception {
        // The first dialog shown is the wait dialog. The loop sleeps on the wall clock and idles
        // the main looper between checks, and gives up after 500 × 10 ms, about five seconds,
        // without failing.
        Dialog wait = ShadowDialog.getShownDialogs().get(0);
        for (int i = 0; i < 500 && wait.isShowing(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward, running tasks posted with delays of up to
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        viewer.findViewById(id).performClick();
        idle(0);
    }

    /** One touch event with a pointer at each x, y pair. */
    private void touch(int action, float... xy) {
        // Pointer ids follow the pair index, so the pair order must stay the same across the
        // events of one gesture.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Every pointer goes in one event; a pointer-down action must carry its pointer index
        // shifted by ACTION_POINTER_INDEX_SHIFT, as the gesture tests do.
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(50);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The extra 400 ms after the up keeps taps apart, whereas the closing double tap in the
        // area test is sent as bare touches without it.
        idle(400);
    }

    /** A double touch, then a drag of 120 pixels to the right. */
    private void doubleTouchAndDrag() throws InterruptedException {
        Thread.sleep(300); // the activity tells a double touch by the wall clock
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 220, 300);
        touch(MotionEvent.ACTION_UP, 220, 300);
    }

    /** Measures from (88, 200) to (232, 200), 144 pixels, with the length tool. */
    private String measure() {
        click(R.id.full_calLength);
        tap(88, 200);
        tap(232, 200);
        // The result is the latest toast, so a tap pair that shows no toast returns an older one.
        return ShadowToast.getTextOfLatestToast();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        // answer expects the dialog's view to be the EditText that the mark text is typed into.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void openDwgViewSafeStartsTheViewerForAResult() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        new DwgViewer().OpenDwgViewSafe(caller, "/sdcard/a.dxf", "图");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(CADViewerDwgActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        assertEquals("/sdcard/a.dxf", started.intent.getStringExtra("file"));
        assertEquals("图", started.intent.getStringExtra("name"));
    }

    @Test
    public void openingShowsTheTitleAndLayersAndClosesTheWaitDialog() throws Exception {
        // the drawing arrives through a pipe, so the load ends after the first layout
        File pipe = new File(folder.getRoot(), "late.dxf");
        // mkfifo must exist on the host running the test, and the write below blocks until the
        // pipe is opened for reading.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        start(pipe.getPath(), 0);
        Files.write(pipe.toPath(), DXF.getBytes(StandardCharsets.UTF_8));
        waitForLoad();
        assertEquals("平面图", ((TextView) viewer.findViewById(R.id.drawing_name)).getText().toString());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        // Two rows, one for each layer the DXF defines.
        assertEquals(2, ((ListView) viewer.findViewById(R.id.lvLayers)).getAdapter().getCount());
    }

    @Test
    public void anUnreadableFileShowsTheOpenErrorAndLeaves() throws Exception {
        File notDxf = folder.newFile("plan.dwg");
        // A few bytes the engine can't open, behind a .dwg extension.
        Files.write(notDxf.toPath(), new byte[] {'A', 'C', '1', '0', '1', '5', 0, 1, 2});
        openPath(notDxf.getPath(), 0);
        assertEquals(viewer.getString(R.string.mes_openerr), shadowOf(dialog()).getMessage().toString());
        // The neutral button is the one that closes the viewer.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void gesturesChangeWhatATapMeasures() throws Exception {
        open(0);
        assertEquals("两点之间的长度为：100.00", measure());
        // pinch the fingers from 100 to 200 pixels apart: twice as near
        touch(MotionEvent.ACTION_DOWN, 110, 300);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 300, 210, 300);
        touch(MotionEvent.ACTION_MOVE, 60, 300, 260, 300);
        touch(MotionEvent.ACTION_UP, 60, 300);
        // Fingers going from 100 to 200 px apart double the scale from 1.44 to 2.88 px per unit,
        // so 144 px now span 144 / 2.88 = 50 units.
        assertEquals("两点之间的长度为：50.00", measure());
        click(R.id.full_screenButton);
        click(R.id.mainRegenButton);
        // After the full-screen and regen buttons the reading is back to 100, the initial fit.
        assertEquals("两点之间的长度为：100.00", measure());
        // a double touch and a drag of 120 pixels turns the drawing 60 degrees about the vertical
        doubleTouchAndDrag();
        // Turning 60 degrees about the vertical shrinks horizontal lengths on screen by cos 60° =
        // 0.5, so 144 px read 200 units.
        assertEquals("两点之间的长度为：200.00", measure());
        // three fingers turn the view a quarter turn, so the same orbit foreshortens the upright axis
        click(R.id.full_screenButton);
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300, 150, 400);
        touch(MotionEvent.ACTION_MOVE, 150, 250, 150, 350, 150, 400);
        touch(MotionEvent.ACTION_UP, 150, 250);
        doubleTouchAndDrag();
        assertEquals("两点之间的长度为：100.00", measure());
    }

    @Test
    public void theLayersPanelTogglesALayer() throws Exception {
        open(0);
        View panel = viewer.findViewById(R.id.toolbar_layers);
        click(R.id.mainLayersButton);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView list = viewer.findViewById(R.id.lvLayers);
        View walls = list.getChildAt(1);
        assertTrue(walls.findViewById(R.id.layerState).isSelected());
        // Walls is item 1 and layer 0 is item 0; clicking Walls clears its state mark.
        list.performItemClick(walls, 1, 1);
        assertFalse(walls.findViewById(R.id.layerState).isSelected());
        // viewGetLayer yields one name#state per call and an empty string after the last, which
        // shows Walls is now off.
        assertEquals(Arrays.asList("0#1", "Walls#0", ""), Arrays.asList(TeighaDWGJni.viewGetLayer(), TeighaDWGJni.viewGetLayer(), TeighaDWGJni.viewGetLayer()));
        click(R.id.mainLayersButton);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aLayoutIsPickedFromTheDrawingsLayouts() throws Exception {
        open(0);
        click(R.id.mainLayoutButton);
        assertEquals(Arrays.asList("Model", "Layout1"), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(1);
        idle(0);
        // The layout index follows the list order, so item 1 picks Layout1.
        assertEquals(1, TeighaDWGJni.viewGetCurrLayout());
        assertFalse("the switch dialog closes", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRenderModeIsPickedFromTheViewModeItems() throws Exception {
        open(0);
        click(R.id.mainViewModeButton);
        assertEquals(Arrays.asList(viewer.getResources().getStringArray(R.array.viewmode_items)), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(2);
        // The render mode index equals the item picked.
        assertEquals(2, TeighaDWGJni.viewGetRenderMode());
    }

    @Test
    public void aTapWithNoToolTogglesFullScreen() throws Exception {
        open(0);
        click(R.id.mainLayersButton);
        // With no tool chosen, a tap hides the title, the toolbar and even the open layers panel;
        // a second tap shows the title again.
        tap(60, 300);
        assertEquals(View.GONE, viewer.findViewById(R.id.id_title).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.mainToolbarFrame).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.toolbar_layers).getVisibility());
        tap(60, 300);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.id_title).getVisibility());
    }

    @Test
    public void theAreaToolClosesItsPolygonOnADoubleTap() throws Exception {
        open(0);
        click(R.id.full_calArea);
        // The four corners make a 144 × 144 px square, which is 100 × 100 units at the initial
        // fit, so the area is 10000.
        tap(88, 100);
        tap(232, 100);
        tap(232, 244);
        // The last corner comes as a bare double touch, which closes the polygon and shows the
        // area.
        touch(MotionEvent.ACTION_DOWN, 88, 244);
        touch(MotionEvent.ACTION_UP, 88, 244);
        touch(MotionEvent.ACTION_DOWN, 88, 244);
        touch(MotionEvent.ACTION_UP, 88, 244);
        assertEquals("所选区域面积为：10000.00", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithAnUnsavedPenMarkAsksToSave() throws Exception {
        // Mode 1 allows marks; a pen stroke left unsaved makes back ask whether to save.
        open(1);
        click(R.id.markPenButton);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 120, 210);
        touch(MotionEvent.ACTION_UP, 140, 200);
        click(R.id.back_Button);
        assertEquals("文件已被修改，是否保存？", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(viewer.isFinishing());
        // Saving wrote the stroke into the file as a LINE entity with the next free handle, 2C.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("LINE\n5\n2C\n"));
    }

    @Test
    public void marksAreDeletedWhereTheyAreAfterAPanAndSaved() throws Exception {
        open(1);
        click(R.id.markTextButton);
        // Two taps and then the typed text make a text mark at x 100, between y 150 and 200.
        tap(100, 200);
        tap(100, 150);
        answer("门");
        // Dragging 50 px down pans the view, so that mark now lies between y 200 and 250.
        touch(MotionEvent.ACTION_DOWN, 20, 300);
        touch(MotionEvent.ACTION_MOVE, 20, 350);
        touch(MotionEvent.ACTION_UP, 20, 350);
        click(R.id.markDelButton);
        // Its old place, y 175, now hits nothing.
        tap(100, 175);
        assertEquals("没有选中标注实体！", ShadowToast.getTextOfLatestToast());
        click(R.id.markTextButton);
        tap(200, 200);
        tap(200, 150);
        answer("窗");
        int toasts = ShadowToast.shownToastCount();
        click(R.id.markDelButton);
        // y 225 is 175 plus the 50 px pan, so the moved mark is found and no new toast appears.
        tap(100, 225);
        assertEquals("the moved mark is hit", toasts, ShadowToast.shownToastCount());
        click(R.id.save_Button);
        assertEquals(viewer.getString(R.string.mes_saveok), shadowOf(dialog()).getMessage().toString());
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The saved file keeps the second mark and not the deleted first one.
        assertTrue(saved.contains("窗") && !saved.contains("门"));
    }

    @Test
    public void aCloudMarkTakesThreeTapsAndAText() throws Exception {
        // Mode 2 makes a text mark a cloud: three taps, then the text.
        open(2);
        click(R.id.markTextButton);
        tap(100, 100);
        tap(200, 150);
        tap(250, 200);
        answer("漏水");
        // The toast shows the new mark's handle, 2C, the first one free after the DXF's lines.
        assertEquals("2C", ShadowToast.getTextOfLatestToast());
        click(R.id.markDelButton);
        tap(150, 100);
        click(R.id.markDelButton);
        // The first delete removed the cloud, so a second one at the same place finds nothing.
        tap(150, 100);
        assertEquals("没有选中标注实体！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesAndTheEngineIsClosed() throws Exception {
        open(0);
        click(R.id.back_Button);
        assertTrue(viewer.isFinishing());
        controller.destroy();
        // After destroy the engine reports no layouts, so the drawing has been closed.
        assertEquals("", TeighaDWGJni.viewGetLayouts());
    }
}
