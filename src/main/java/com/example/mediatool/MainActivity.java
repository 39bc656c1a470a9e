/*
 * The app's start: one screen, built in code, with the inputs that the jobs read, one button a
 * job, a progress bar and a status line. A button reads the job's inputs, then opens the system
 * picker for its files (for 视频配音 the video, then the audio). The job runs on a worker thread;
 * its progress reaches the bar and the status line on the main thread, and the status line ends
 * with the written file or the error's message. Output goes to getExternalFilesDir(null).
 */
package com.example.mediatool;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fields from picked to pendingMultiple carry one job from its button click through each
 * picker's result. A click refills them, and onActivityResult reads them once the last picker
 * answers.
 */
public final class MainActivity extends Activity {
    /** Reads a job's inputs on the main thread, before the picker opens. */
    private interface Job {
        /**
         * Called on the click, before any picker opens. A NumberFormatException from integer or
         * decimal stops the job there, and its message goes to the status line.
         */
        Work inputs();
    }

    /** Runs on the worker thread with the picked files and returns what the status line shows. */
    private interface Work {
        /**
         * uris and names run in pick order, one name per URI. For 视频配音 the first is the video and
         * the second the audio, because pick asks for the mime entries in that order.
         */
        String run(List<Uri> uris, List<String> names, File outputDir) throws IOException;
    }

    /** Runs one job at a time, in the order they were started. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so the worker's results and progress reach
     * them through posts to this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Collects URIs across every picker step of one job. Each click clears it, and
     * onActivityResult copies it before handing it to the worker.
     */
    private final List<Uri> picked = new ArrayList<>();
    private LinearLayout screen;
    private EditText number, height, text, name;
    private CheckBox mirror, gray, crop, landscape, pageNumber, fileName;
    private RadioGroup paper;
    private ProgressBar bar;
    private TextView status;
    /**
     * Set on a click. It stays set after the job starts, so a picker result with no job in hand is
     * still run with the last job's inputs.
     */
    private Work pending;
    private String[] pendingMimes;
    private boolean pendingMultiple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        number = field("数值");
        height = field("高度");
        text = field("文字");
        name = field("名称");
        mirror = check("镜像");
        gray = check("黑白");
        crop = check("裁切");
        landscape = check("横向");
        pageNumber = check("页码");
        fileName = check("文件名");
        paper = new RadioGroup(this);
        paper.setOrientation(RadioGroup.HORIZONTAL);
        // The option order fixes the index that 照片转 PDF passes as paperSize: A4 is 0, A5 is 1 and
        // Letter is 2.
        for (String size : new String[]{"A4", "A5", "Letter"}) {
            RadioButton option = new RadioButton(this);
            option.setText(size);
            paper.addView(option);
        }
        ((RadioButton) paper.getChildAt(0)).setChecked(true);
        screen.addView(paper);

        // Each job reads its inputs into locals on the click, and the Work lambda captures those
        // values. Editing a field while the picker is open therefore doesn't change the job that
        // runs.
        button("编辑照片", false, () -> {
            int degrees = integer(number);
            boolean mirrored = mirror.isChecked(), grayscale = gray.isChecked();
            return (uris, names, dir) -> ImageTransformProcessor.transform(this, uris.get(0), dir,
                    names.get(0), degrees, mirrored, grayscale, this::progress).getPath();
        }, "image/*");
        button("照片圆角", false, () -> {
            float ratio = decimal(number);
            return (uris, names, dir) -> ImageTransformProcessor.addRoundedCorners(this, uris.get(0),
                    dir, names.get(0), ratio, this::progress).getPath();
        }, "image/*");
        button("圆形头像", false, () -> (uris, names, dir) -> ImageTransformProcessor.makeCircleAvatar(
                this, uris.get(0), dir, names.get(0), this::progress).getPath(), "image/*");
        button("比例裁剪", false, () -> {
            float ratio = decimal(number);
            return (uris, names, dir) -> ImageTransformProcessor.cropRatio(this, uris.get(0), dir,
                    names.get(0), ratio, this::progress).getPath();
        }, "image/*");
        button("调整尺寸", false, () -> {
            int width = integer(number), tall = integer(height);
            boolean cropped = crop.isChecked();
            return (uris, names, dir) -> ImageTransformProcessor.resize(this, uris.get(0), dir,
                    names.get(0), width, tall, cropped, this::progress).getPath();
        }, "image/*");
        button("照片白边", false, () -> {
            float ratio = decimal(number);
            return (uris, names, dir) -> ImageTransformProcessor.addBorder(this, uris.get(0), dir,
                    names.get(0), ratio, this::progress).getPath();
        }, "image/*");
        button("文字水印", false, () -> {
            String watermark = text.getText().toString();
            return (uris, names, dir) -> WatermarkProcessor.addText(this, uris.get(0), dir,
                    names.get(0), watermark, this::progress).getPath();
        }, "image/*");
        button("日期水印", false, () -> (uris, names, dir) -> WatermarkProcessor.addCaptureDate(
                this, uris.get(0), dir, names.get(0), this::progress).getPath(), "image/*");
        button("照片转 PDF", true, () -> {
            boolean wide = landscape.isChecked(), numbered = pageNumber.isChecked();
            boolean named = fileName.isChecked(), grayscale = gray.isChecked();
            // Turns the checked button's id into its position in the group; with A5 checked this
            // gives 1.
            int paperSize = paper.indexOfChild(paper.findViewById(paper.getCheckedRadioButtonId()));
            // The margin comes from the 数值 field, so an empty or non-numeric entry stops this job
            // before the picker opens.
            float margin = decimal(number);
            String base = name.getText().toString(), watermark = text.getText().toString();
            return (uris, names, dir) -> PdfProcessor.createPdf(this, uris, dir, wide, paperSize,
                    margin, numbered, named, base, watermark, grayscale, this::progress).getPath();
        }, "image/*");
        button("合并视频", true, () -> (uris, names, dir) -> MediaJoiner.joinVideos(
                this, uris, dir, this::progress).getPath(), "video/*");
        button("合并音频", true, () -> (uris, names, dir) -> MediaJoiner.joinAudios(
                this, uris, dir, this::progress).getPath(), "audio/*");
        // Two mime entries make two pickers in turn, so the video is picked first and the audio
        // second.
        button("视频配音", false, () -> (uris, names, dir) -> MediaComposer.replaceAudio(this,
                uris.get(0), uris.get(1), dir, names.get(0), this::progress).getPath(),
                "video/*", "audio/*");
        button("视频抽帧", false, () -> {
            // An int read from the field and widened to long; 0 and negative values get through
            // here, and the processor has to refuse them.
            long interval = integer(number);
            // Unlike the other jobs, this returns the frame count and the output directory rather
            // than one file path, e.g. "4 张 · /…/files".
            return (uris, names, dir) -> VideoFrameExtractor.extract(this, uris.get(0), dir,
                    names.get(0), interval, this::progress).size() + " 张 · " + dir.getPath();
        }, "video/*");
        // A single entry holding a comma opens one picker that accepts either type, rather than
        // two pickers.
        button("媒体信息", true, () -> (uris, names, dir) -> MediaInfo.batchReport(
                this, uris, names, dir, this::progress).getPath(), "video/*,audio/*");

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // With max 100 the percent from progress maps straight onto the bar.
        bar.setMax(100);
        screen.addView(bar);
        status = new TextView(this);
        screen.addView(status);
        // The screen holds more controls than fit on a phone, so it is wrapped in a ScrollView.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        // Shutdown stops new jobs from being accepted; a job already running or queued still goes
        // on.
        worker.shutdown();
        super.onDestroy();
    }

    private EditText field(String label) {
        EditText field = new EditText(this);
        field.setHint(label);
        screen.addView(field);
        return field;
    }

    private CheckBox check(String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        screen.addView(box);
        return box;
    }

    /** One picker per mime entry, in turn; an entry like "video/*,audio/*" allows either. */
    private void button(String label, boolean multiple, Job job, String... mimes) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> {
            try {
                // Inputs are read before any other pending state changes, so a bad number leaves
                // the previous job's pending state untouched.
                pending = job.inputs();
            } catch (NumberFormatException exception) {
                status.setText(exception.getMessage());
                return;
            }
            pendingMimes = mimes;
            pendingMultiple = multiple;
            picked.clear();
            // Starts with the first mime entry; onActivityResult chains the next ones.
            pick(0);
        });
        screen.addView(button);
    }

    private static int integer(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException exception) {
            // The message names the field by its hint, e.g. "数值 需要填写整数"; the original parse
            // message is dropped.
            throw new NumberFormatException(field.getHint() + " 需要填写整数");
        }
    }

    private static float decimal(EditText field) {
        try {
            return Float.parseFloat(field.getText().toString().trim());
        } catch (NumberFormatException exception) {
            throw new NumberFormatException(field.getHint() + " 需要填写数字");
        }
    }

    /**
     * step is the index into pendingMimes and is sent as the request code, so onActivityResult
     * knows which entry came back.
     */
    private void pick(int step) {
        String mime = pendingMimes[step];
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime.contains(",") ? "*/*" : mime)
                .putExtra(Intent.EXTRA_MIME_TYPES, mime.split(","))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pendingMultiple);
        startActivityForResult(intent, step);
    }

    @Override
    protected void onActivityResult(int step, int resultCode, Intent data) {
        // A cancelled picker returns here without running anything; picked keeps what it had until
        // the next click clears it.
        if (resultCode != RESULT_OK || data == null || pending == null) return;
        ClipData clip = data.getClipData();
        // With several files selected they come as ClipData; a single file may come only as
        // getData, so both are checked.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        // More mime entries remain, so the next picker opens and this result's URIs stay in
        // picked.
        if (step + 1 < pendingMimes.length) {
            pick(step + 1);
            return;
        }
        // Work and the URI list are copied into locals, so a new click, which clears picked and
        // replaces pending, can't change a job already queued.
        Work work = pending;
        List<Uri> uris = new ArrayList<>(picked);
        File outputDir = getExternalFilesDir(null);
        bar.setProgress(0);
        status.setText("正在处理…");
        worker.execute(() -> {
            String result;
            try {
                // names() queries the resolver on the worker thread. A success is shown with the
                // "完成：" prefix, which tests strip to find the file.
                result = "完成：" + work.run(uris, names(uris), outputDir);
            } catch (IOException exception) {
                // An IOException's message is shown alone, without the prefix.
                result = exception.getMessage();
            }
            // result is assigned in two branches, so it isn't effectively final; this copy lets
            // the posted lambda capture it.
            String shown = result;
            handler.post(() -> status.setText(shown));
        });
    }

    /** Each file's DISPLAY_NAME, or the URI's last path segment where the resolver gives none. */
    private List<String> names(List<Uri> uris) {
        List<String> names = new ArrayList<>();
        for (Uri uri : uris) {
            String shown = null;
            // try-with-resources closes the cursor and also accepts a null one from the resolver.
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) shown = cursor.getString(0);
            }
            // One name per URI, in the same order, even when the query has no row.
            names.add(shown != null ? shown : uri.getLastPathSegment());
        }
        return names;
    }

    /**
     * Matches the (percent, message) progress callback the processors take and may be called from
     * the worker thread; each call is posted so bar and status change on the main thread in call
     * order.
     */
    private void progress(int percent, String message) {
        handler.post(() -> {
            bar.setProgress(percent);
            status.setText(message);
        });
    }
}
