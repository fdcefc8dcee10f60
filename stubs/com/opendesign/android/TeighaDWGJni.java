// Stand-in for the ODA Teigha engine (com.opendesign.android.TeighaDWGJni), a CAD engine and
// renderer that is not rebuilt here. It reads ASCII DXF only: anything else does not open. It keeps
// the drawing's layers and layouts, the render mode, a 2D view transform through which screen
// points become drawing points, picked points and marks, and writes the marks back into the DXF
// file as entities. What only draws does nothing.
package com.opendesign.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TeighaDWGJni {
    /** Render modes, in the order of the viewer's viewmode_items. */
    private static final int RENDER_MODE_COUNT = 3;
    /** How near, in screen pixels, a tap must come to a mark to pick it. */
    private static final double PICK_PIXELS = 12;

    private static String sFile, sText, sNewline;
    /** Offset in sText where new entities go: the ENDSEC of ENTITIES, or EOF when there is none. */
    private static int sInsertAt;
    private static boolean sHasEntities;
    private static final Map<String, Integer> sLayers = new LinkedHashMap<>();
    private static Iterator<Map.Entry<String, Integer>> sLayerCursor;
    private static final List<String> sLayouts = new ArrayList<>();
    private static int sLayout, sRenderMode, sNextHandle;
    private static double sMinX, sMinY, sMaxX, sMaxY;

    /** screen = M * (orbit(p - centre) + centre) + t, with M = {m00, m01, m10, m11}. */
    private static final double[] sM = {1, 0, 0, -1};
    private static double sTx, sTy, sYaw, sPitch;
    private static int sWidth = 1, sHeight = 1;

    private static final List<double[]> sPicks = new ArrayList<>();
    private static final List<Mark> sMarks = new ArrayList<>();
    private static List<double[]> sStroke;
    private static double[] sTextFirst;
    private static int sMarkColor;

    /** A mark: line segments {x1, y1, x2, y2} and an optional text, all in drawing units. */
    private static final class Mark {
        final List<double[]> segments = new ArrayList<>();
        String text;
        double[] textAt;
        double textHeight, textAngle;
        int color;
        int handle;
    }

    public static void init(String fontPath) {
    }

    public static void finit() {
        close();
    }

    public static void setTTFShowSHX(int show) {
    }

    public static boolean openSafe(String file) {
        return open(file);
    }

    public static synchronized boolean open(String file) {
        close();
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        String[] lines = text.split("\r?\n", -1);
        int[] offsets = new int[lines.length];
        for (int i = 1; i < lines.length; i++) {
            offsets[i] = offsets[i - 1] + lines[i - 1].length() + (text.startsWith("\r\n", offsets[i - 1] + lines[i - 1].length()) ? 2 : 1);
        }
        String section = "", type = "", layer = null;
        boolean sections = false, hasPoint = false;
        double x = 0;
        int maxHandle = 0, eof = text.length();
        try {
            for (int i = 0; i + 1 < lines.length; i += 2) {
                int code = Integer.parseInt(lines[i].trim());
                String value = lines[i + 1].trim();
                if (code == 0) {
                    if (value.equals("ENDSEC") && section.equals("ENTITIES")) {
                        sInsertAt = offsets[i];
                        sHasEntities = true;
                    } else if (value.equals("EOF")) {
                        eof = offsets[i];
                    }
                    sections |= value.equals("SECTION");
                    type = value;
                } else if (code == 2 && type.equals("SECTION")) {
                    section = value;
                } else if (code == 5 || code == 105) {
                    maxHandle = Math.max(maxHandle, Integer.parseInt(value, 16));
                } else if (section.equals("TABLES") && type.equals("LAYER") && code == 2) {
                    layer = value;
                    sLayers.put(layer, 1);
                } else if (section.equals("TABLES") && type.equals("LAYER") && code == 62 && layer != null) {
                    sLayers.put(layer, value.startsWith("-") ? 0 : 1);
                } else if (section.equals("OBJECTS") && type.equals("LAYOUT") && code == 1) {
                    sLayouts.add(value);
                } else if (section.equals("ENTITIES") && code >= 10 && code <= 28) {
                    double v = Double.parseDouble(value);
                    if (code < 20) {
                        x = v;
                    } else {
                        sMinX = hasPoint ? Math.min(sMinX, x) : x;
                        sMaxX = hasPoint ? Math.max(sMaxX, x) : x;
                        sMinY = hasPoint ? Math.min(sMinY, v) : v;
                        sMaxY = hasPoint ? Math.max(sMaxY, v) : v;
                        hasPoint = true;
                    }
                }
            }
        } catch (NumberFormatException e) {
            sections = false; // not an ASCII DXF
        }
        if (!sections) {
            close();
            return false;
        }
        if (!sHasEntities) {
            sInsertAt = eof;
        }
        if (sLayouts.isEmpty()) {
            sLayouts.add("Model");
        }
        sLayout = Math.max(0, sLayouts.indexOf("Model"));
        sFile = file;
        sText = text;
        sNewline = text.contains("\r\n") ? "\r\n" : "\n";
        sNextHandle = maxHandle + 1;
        viewExtent();
        return true;
    }

    public static synchronized void close() {
        sFile = null;
        sText = null;
        sHasEntities = false;
        sLayers.clear();
        sLayerCursor = null;
        sLayouts.clear();
        sLayout = 0;
        sRenderMode = 0;
        sMinX = sMinY = sMaxX = sMaxY = 0;
        sPicks.clear();
        sMarks.clear();
        sStroke = null;
        sTextFirst = null;
    }

    /** Writes the marks into the DXF file as LINE and TEXT entities. */
    public static boolean saveDwg() {
        if (sFile == null) {
            return false;
        }
        StringBuilder out = new StringBuilder();
        for (Mark mark : sMarks) {
            int handle = mark.handle;
            for (double[] s : mark.segments) {
                entity(out, "LINE", handle++, mark.color);
                pairs(out, 10, s[0], 20, s[1], 30, 0, 11, s[2], 21, s[3], 31, 0);
            }
            if (mark.text != null) {
                entity(out, "TEXT", handle, mark.color);
                pairs(out, 10, mark.textAt[0], 20, mark.textAt[1], 30, 0, 40, mark.textHeight, 50, mark.textAngle);
                out.append("1").append(sNewline).append(mark.text).append(sNewline);
            }
        }
        if (!sHasEntities) {
            out.insert(0, "0" + sNewline + "SECTION" + sNewline + "2" + sNewline + "ENTITIES" + sNewline);
            out.append("0").append(sNewline).append("ENDSEC").append(sNewline);
        }
        try {
            Files.write(Paths.get(sFile), (sText.substring(0, sInsertAt) + out + sText.substring(sInsertAt)).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void entity(StringBuilder out, String type, int handle, int color) {
        out.append("0").append(sNewline).append(type).append(sNewline)
                .append("5").append(sNewline).append(Integer.toHexString(handle).toUpperCase()).append(sNewline)
                .append("8").append(sNewline).append("0").append(sNewline);
        if (color > 0) {
            out.append("62").append(sNewline).append(color).append(sNewline);
        }
    }

    private static void pairs(StringBuilder out, Object... codesAndValues) {
        for (Object item : codesAndValues) {
            out.append(item).append(sNewline);
        }
    }

    // ---- layers, layouts and render modes ----

    /** The next layer as "name#state" (1 on, 0 off), then "" after the last one. */
    public static String viewGetLayer() {
        if (sLayerCursor == null) {
            sLayerCursor = sLayers.entrySet().iterator();
        }
        if (!sLayerCursor.hasNext()) {
            sLayerCursor = null;
            return "";
        }
        Map.Entry<String, Integer> layer = sLayerCursor.next();
        return layer.getKey() + "#" + layer.getValue();
    }

    public static void viewSetLayer(String name, int state) {
        if (sLayers.containsKey(name)) {
            sLayers.put(name, state);
        }
    }

    public static String viewGetLayouts() {
        return String.join("|", sLayouts);
    }

    public static int viewGetCurrLayout() {
        return sLayout;
    }

    public static void viewSetLayout(int index) {
        if (index >= 0 && index < sLayouts.size()) {
            sLayout = index;
        }
    }

    public static int viewGetRenderMode() {
        return sRenderMode;
    }

    public static void viewSetRenderMode(int mode) {
        if (mode >= 0 && mode < RENDER_MODE_COUNT) {
            sRenderMode = mode;
        }
    }

    // ---- the view ----

    /** The drawing surface has this size in pixels; a new renderer shows the whole drawing. */
    public static void createRenderer(int width, int height) {
        sWidth = Math.max(width, 1);
        sHeight = Math.max(height, 1);
        viewExtent();
    }

    public static void renderFrame() {
    }

    public static void viewRegen() {
    }

    /** Only model space is a 3D view that can be turned. */
    public static boolean viewCanRotate() {
        return sFile != null && "Model".equalsIgnoreCase(sLayouts.get(sLayout));
    }

    /** Plan view with the drawing's extents fitted into the screen. */
    public static void viewExtent() {
        double scale = 0.9 * Math.min(sWidth / Math.max(sMaxX - sMinX, 1e-9), sHeight / Math.max(sMaxY - sMinY, 1e-9));
        sM[0] = scale;
        sM[1] = sM[2] = 0;
        sM[3] = -scale;
        sYaw = sPitch = 0;
        sTx = sWidth / 2.0 - scale * (sMinX + sMaxX) / 2;
        sTy = sHeight / 2.0 + scale * (sMinY + sMaxY) / 2;
    }

    public static void viewTranslate(float dx, float dy) {
        sTx += dx;
        sTy += dy;
    }

    /** Zooms about the screen's centre. */
    public static void viewScale(float factor) {
        about(factor, 0, 0, factor);
    }

    /** Turns the view about the screen's centre. */
    public static void viewRotate(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        about(c, -s, s, c);
    }

    /** Turns the drawing about its centre: x about the screen's vertical, y about its horizontal. */
    public static void viewOrbit(float xRadians, float yRadians) {
        sYaw += xRadians;
        sPitch += yRadians;
    }

    /** Applies the screen matrix {a, b, c, d} about the screen's centre. */
    private static void about(double a, double b, double c, double d) {
        double m00 = a * sM[0] + b * sM[2], m01 = a * sM[1] + b * sM[3];
        double m10 = c * sM[0] + d * sM[2], m11 = c * sM[1] + d * sM[3];
        sM[0] = m00;
        sM[1] = m01;
        sM[2] = m10;
        sM[3] = m11;
        double cx = sWidth / 2.0, cy = sHeight / 2.0, tx = sTx - cx, ty = sTy - cy;
        sTx = cx + a * tx + b * ty;
        sTy = cy + c * tx + d * ty;
    }

    /** The orbit's projection of the drawing plane: {p00, p01, p10, p11}. */
    private static double[] orbit() {
        return new double[] {Math.cos(sYaw), 0, Math.sin(sYaw) * Math.sin(sPitch), Math.cos(sPitch)};
    }

    private static double[] toScreen(double x, double y) {
        double[] p = orbit();
        double cx = (sMinX + sMaxX) / 2, cy = (sMinY + sMaxY) / 2;
        double ox = p[0] * (x - cx) + p[1] * (y - cy) + cx, oy = p[2] * (x - cx) + p[3] * (y - cy) + cy;
        return new double[] {sM[0] * ox + sM[1] * oy + sTx, sM[2] * ox + sM[3] * oy + sTy};
    }

    private static double[] toDrawing(float sx, float sy) {
        double[] p = orbit();
        double dx = sx - sTx, dy = sy - sTy, det = sM[0] * sM[3] - sM[1] * sM[2];
        double ox = (sM[3] * dx - sM[1] * dy) / det, oy = (sM[0] * dy - sM[2] * dx) / det;
        double cx = (sMinX + sMaxX) / 2, cy = (sMinY + sMaxY) / 2, pdet = p[0] * p[3] - p[1] * p[2];
        ox -= cx;
        oy -= cy;
        return new double[] {(p[3] * ox - p[1] * oy) / pdet + cx, (p[0] * oy - p[2] * ox) / pdet + cy};
    }

    /** Drawing units per screen pixel, as the view is now. */
    private static double unitsPerPixel() {
        return 1 / Math.sqrt(Math.abs(sM[0] * sM[3] - sM[1] * sM[2]));
    }

    // ---- picking and measuring ----

    public static void crossFirst(float x, float y) {
        sPicks.clear();
        sPicks.add(toDrawing(x, y));
    }

    public static void crossNext(float x, float y) {
        sPicks.add(toDrawing(x, y));
    }

    public static void crossClosed(float x, float y) {
        sPicks.add(toDrawing(x, y));
    }

    public static void crossEnd() {
        sPicks.clear();
    }

    /** Distance from the first pick to the screen point, in drawing units. */
    public static double calcLength(float x, float y) {
        if (sPicks.isEmpty()) {
            return 0;
        }
        double[] a = sPicks.get(0), b = toDrawing(x, y);
        return Math.hypot(b[0] - a[0], b[1] - a[1]);
    }

    /** Area of the polygon of the picks, in square drawing units. */
    public static double calcArea(float x, float y) {
        double twice = 0;
        for (int i = 0; i < sPicks.size(); i++) {
            double[] a = sPicks.get(i), b = sPicks.get((i + 1) % sPicks.size());
            twice += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(twice) / 2;
    }

    // ---- marks ----

    /** The author is the engine's markup data, which this stand-in does not write; the colour is kept. */
    public static void markSetInfo(String user, int color) {
        sMarkColor = color;
    }

    public static void markCross(float x, float y) {
    }

    public static void markCrossClear() {
    }

    public static void penDown(float x, float y) {
        sStroke = new ArrayList<>();
        sStroke.add(toDrawing(x, y));
    }

    public static void penMove(float x, float y) {
        if (sStroke != null) {
            sStroke.add(toDrawing(x, y));
        }
    }

    public static void penUp(float x, float y) {
        if (sStroke == null) {
            return;
        }
        sStroke.add(toDrawing(x, y));
        Mark mark = new Mark();
        for (int i = 1; i < sStroke.size(); i++) {
            segment(mark, sStroke.get(i - 1), sStroke.get(i));
        }
        add(mark, sMarkColor);
        sStroke = null;
    }

    public static void markTextFirst(float x, float y) {
        sTextFirst = toDrawing(x, y);
    }

    /** A text at the point with a leader from markTextFirst's point, 1/40 of the screen high. */
    public static void markTextSecond(String text, float x, float y, int screenHeight) {
        Mark mark = new Mark();
        mark.textAt = toDrawing(x, y);
        if (sTextFirst != null) {
            segment(mark, sTextFirst, mark.textAt);
        }
        text(mark, text, screenHeight / 40.0, 0);
        add(mark, sMarkColor);
        sTextFirst = null;
    }

    /**
     * A cloud round the box (x1, y1)-(x2, y2), a leader from (x3, y3) to the text at (x4, y4), and
     * the text; color -1 takes markSetInfo's colour, textSize is in pixels of a screen 480 high.
     * Answers the new mark's handle.
     */
    public static String markCloudText(String text, float x1, float y1, float x2, float y2, float x3, float y3,
                                       float x4, float y4, float angle, int color, int textSize, float screenHeight) {
        Mark mark = new Mark();
        double[][] box = {toDrawing(x1, y1), toDrawing(x2, y1), toDrawing(x2, y2), toDrawing(x1, y2)};
        for (int i = 0; i < 4; i++) {
            segment(mark, box[i], box[(i + 1) % 4]);
        }
        mark.textAt = toDrawing(x4, y4);
        segment(mark, toDrawing(x3, y3), mark.textAt);
        text(mark, text, textSize * screenHeight / 480, angle);
        add(mark, color == -1 ? sMarkColor : color);
        return Integer.toHexString(mark.handle).toUpperCase();
    }

    /** Removes the mark at the screen point and answers its index, or -1 when none is there. */
    public static int markDel(float x, float y) {
        for (int i = sMarks.size() - 1; i >= 0; i--) {
            for (double[] s : sMarks.get(i).segments) {
                double[] a = toScreen(s[0], s[1]), b = toScreen(s[2], s[3]);
                double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
                double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len));
                if (Math.hypot(a[0] + t * dx - x, a[1] + t * dy - y) <= PICK_PIXELS) {
                    sMarks.remove(i);
                    return i;
                }
            }
        }
        return -1;
    }

    private static void segment(Mark mark, double[] a, double[] b) {
        mark.segments.add(new double[] {a[0], a[1], b[0], b[1]});
    }

    private static void text(Mark mark, String text, double pixels, float angle) {
        mark.text = text;
        mark.textHeight = pixels * unitsPerPixel();
        mark.textAngle = Math.toDegrees(angle);
    }

    private static void add(Mark mark, int color) {
        mark.color = color;
        mark.handle = sNextHandle;
        sNextHandle += mark.segments.size() + (mark.text != null ? 1 : 0);
        sMarks.add(mark);
    }
}
