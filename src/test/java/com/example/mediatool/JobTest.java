/*
 * Base class for tests that use MainActivity as a user would, under Robolectric. Before each test
 * it registers the Picked provider for AUTHORITY and launches the activity, so content URIs built
 * by uri() reach temporary files through the app's own resolver. Subclasses type into fields by
 * hint, click a button through run, which answers each picker with given URIs and waits on the
 * single worker thread, then read the status line or the file it names. Output lands in the
 * activity's external files directory, separate from the temporary inputs, so tests can count what
 * a job wrote.
 */
package com.example.mediatool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs MainActivity as a user does: inputs, a button, the picker's answer, the finished job. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * The authority that launch registers and that uri() puts into every URI, so the activity's
     * queries and opens go to Picked.
     */
    static final String AUTHORITY = "com.example.mediatool.test";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MainActivity activity;
    File outputDir;

    /** The picker's provider: serves a file by its path, with its name as DISPLAY_NAME. */
    public static final class Picked extends ContentProvider {
        /** Which file each descriptor it opened reads, for the media retriever's registrations. */
        static final Map<FileDescriptor, String> opened =
                Collections.synchronizedMap(new IdentityHashMap<>());

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row only: the file's last path element, so names() in the activity sees e.g.
            // "a.jpg" for a photo made by photo().
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{new File(uri.getPath()).getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the URI's path read-only; a missing file throws
            // FileNotFoundException to the caller.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            // Records the exact descriptor object handed out, so MediaJobsTest can map it back to
            // a path for the retriever shadow.
            opened.put(descriptor.getFileDescriptor(), uri.getPath());
            return descriptor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void launch() {
        // Registered before the activity starts, for every test, since onActivityResult and
        // names() resolve URIs through it.
        Robolectric.setupContentProvider(Picked.class, AUTHORITY);
        // setup() runs the lifecycle through resume, so onCreate has built the screen before any
        // view is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        outputDir = activity.getExternalFilesDir(null);
    }

    static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getPath()).build();
    }

    /** A JPEG whose left half is left and right half is right. */
    File photo(String name, int width, int height, int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        // The right colour starts at width / 2; for width 300 it covers x from 150 to 300.
        canvas.drawRect(width / 2f, 0, width, height, paint);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps colours close but not exact, which is why near allows a tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static Bitmap read(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) throw new AssertionError("not an image: " + file);
        return bitmap;
    }

    /** True when the pixel is within 40 of color on each channel (JPEG blurs edges a little). */
    static boolean near(Bitmap bitmap, int x, int y, int color) {
        int pixel = bitmap.getPixel(x, y);
        // Each channel must differ by less than 40: a stored red of 230 against 255 passes, 210
        // fails.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40
                && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    /**
     * Depth-first, parent before children, so the list follows the order in which onCreate added
     * the views.
     */
    private void all(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private List<View> views() {
        List<View> views = new ArrayList<>();
        // Starts from the content root, which holds the ScrollView and, inside it, the screen.
        all(activity.findViewById(android.R.id.content), views);
        return views;
    }

    /** The view whose text or hint is label. */
    <T extends View> T view(String label) {
        for (View view : views()) {
            // Exact equality, so "文字" finds the field by its hint and not the "文字水印" button; the
            // first match in screen order wins.
            if (view instanceof TextView && (label.equals(String.valueOf(((TextView) view).getText()))
                    || label.equals(String.valueOf(((TextView) view).getHint())))) {
                @SuppressWarnings("unchecked") T found = (T) view;
                return found;
            }
        }
        throw new AssertionError("no view " + label);
    }

    void type(String hint, String value) {
        this.<TextView>view(hint).setText(value);
    }

    /** The status line, the screen's last view. */
    String status() {
        // status is the last view onCreate adds, so it ends the depth-first list.
        List<View> views = views();
        return String.valueOf(((TextView) views.get(views.size() - 1)).getText());
    }

    /**
     * Clicks the button, answers each picker it opens (all the files at once where it allows
     * several, else one file a picker), waits for the job and returns the status line.
     */
    String run(String button, Uri... uris) throws Exception {
        view(button).performClick();
        int next = 0;
        ShadowActivity.IntentForResult asked;
        // Each receiveResult can start the next picker; the loop goes on until none is waiting,
        // e.g. twice for 视频配音.
        while ((asked = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent answer = new Intent();
            if (asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                // With no URIs the answer is an empty Intent, so the activity runs the job with an
                // empty list.
                if (uris.length > 0) {
                    ClipData clip = ClipData.newRawUri(null, uris[0]);
                    for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
                    answer.setClipData(clip);
                }
            } else {
                // Single-file pickers take the URIs in order, one each.
                answer.setData(uris[next++]);
            }
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        }
        // The worker runs one task at a time in order, so this empty task finishes only after the
        // job queued before it; 60 seconds bounds a hung job.
        activity.worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // Runs the handler posts from progress and the final status, which sit on the main looper
        // until idled.
        shadowOf(Looper.getMainLooper()).idle();
        return status();
    }

    /** The written file that the status line names. */
    File written(String status) {
        if (!status.startsWith("完成：")) throw new AssertionError(status);
        // The rest of the status line after "完成：" is the output path.
        return new File(status.substring("完成：".length()));
    }
}
