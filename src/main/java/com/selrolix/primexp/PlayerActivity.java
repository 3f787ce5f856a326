/*
 * Runs a full-screen player over a JSON payload passed in the intent: sources to play, optional
 * subtitles, a title, a resume point and an optional next path. onCreate builds a VideoView with
 * an inflated control bar and starts the chosen source. The buttons cycle sources and subtitles,
 * toggle playback or finish with the next path. Subtitles are fetched and parsed on a worker
 * thread and shown by updateProgress, which the tick runnable repeats every 500 ms while the
 * activity is resumed. Every exit except a bad payload goes through finishWithResult, which
 * reports position and duration in seconds.
 */
package com.selrolix.primexp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the payload that MainActivity sanitized, on the platform VideoView, and reports position and
 * duration back; the next watch path is returned on Next or at the end.
 */
public class PlayerActivity extends Activity {
    /**
     * A cue timing line: hh:mm:ss.mmm or mm:ss.mmm on each side, with '.' or ',' before the
     * milliseconds; WebVTT cue settings after it are ignored.
     */
    private static final Pattern CUE_TIMING = Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{2})[.,](\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[.,](\\d{3})");
    /**
     * Main-thread handler that drives tick; the tick is posted in onResume and removed in onPause.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView video;
    private TextView subtitleView, timeView;
    private Button playButton, qualityButton, subtitleButton;
    private SeekBar seekBar;
    private JSONArray sources, subtitles;
    /**
     * sourceIndex points into sources; subtitleIndex -1 means subtitles are off.
     */
    private int sourceIndex, subtitleIndex = -1;
    /**
     * Empty when there is no next item, which hides the Next button and makes completion close as
     * back does.
     */
    private String nextPath;
    /**
     * Replaced as a whole list on the UI thread and never edited in place.
     */
    private List<SubtitleCue> cues = Collections.emptyList();
    /** Bumped on every subtitle choice so a fetch that returns late is ignored. */
    private int subtitleGeneration;
    private boolean playWhenResumed;
    /**
     * Set in onPause together with playWhenResumed. It stays -1 until the first pause, so the
     * first onResume neither seeks nor starts playback.
     */
    private int pausedAtMs = -1;
    private final Runnable tick = new Runnable() {
        // Reposts itself every 500 ms until onPause removes it.
        @Override public void run() { updateProgress(); handler.postDelayed(this, 500); }
    };

    /**
     * One cue in milliseconds. The end is exclusive when shown, so a cue from 1000 to 4000 covers
     * 1000 but not 4000.
     */
    public static final class SubtitleCue {
        public final long startMs, endMs;
        public final String text;
        SubtitleCue(long startMs, long endMs, String text) { this.startMs = startMs; this.endMs = endMs; this.text = text; }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getJSONObject(0) is read only so that it throws when sources is empty or its first entry
        // is not an object. A missing extra also lands in the catch, as the test's empty intent
        // shows.
        JSONObject payload;
        // No payload, bad JSON or no source: nothing to play.
        try { payload = new JSONObject(getIntent().getStringExtra("primexp.player.payload")); sources = payload.getJSONArray("sources"); sources.getJSONObject(0); }
        catch (Exception error) { setResult(RESULT_CANCELED); finish(); return; }
        // An absent subtitles array becomes empty, so the length checks below need no null test.
        subtitles = payload.optJSONArray("subtitles"); if (subtitles == null) subtitles = new JSONArray();
        nextPath = payload.optString("nextPath", "");
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this); root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Inflated without attaching so it can be added below with bottom gravity, laid over the
        // video.
        View controls = getLayoutInflater().inflate(R.layout.exo_player_control_view, root, false);
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)); setContentView(root);
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        ((TextView) controls.findViewById(R.id.player_title)).setText(payload.optString("title"));
        subtitleView = controls.findViewById(R.id.player_subtitle); timeView = controls.findViewById(R.id.player_time);
        playButton = controls.findViewById(R.id.player_play); playButton.setOnClickListener(v -> setPlaying(!video.isPlaying()));
        qualityButton = controls.findViewById(R.id.player_quality);
        // Cycles through the sources and keeps the position. Example: at index 1 of two sources,
        // (1 + 1) % 2 plays index 0 from the current time.
        qualityButton.setOnClickListener(v -> playSource((sourceIndex + 1) % sources.length(), video.getCurrentPosition()));
        subtitleButton = controls.findViewById(R.id.player_subtitles);
        // Cycles 0, 1, … up to the last subtitle, then -1 for off, then back to 0. With no
        // subtitles every click stays at -1.
        subtitleButton.setOnClickListener(v -> selectSubtitle(subtitleIndex + 1 < subtitles.length() ? subtitleIndex + 1 : -1));
        Button next = controls.findViewById(R.id.player_next);
        next.setVisibility(nextPath.isEmpty() ? View.GONE : View.VISIBLE); next.setOnClickListener(v -> finishWithResult(true));
        seekBar = controls.findViewById(R.id.player_seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags seek. setProgress from updateProgress reports fromUser false, so it
            // does not loop back into seekTo.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (fromUser) { video.seekTo(progress); updateProgress(); } }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        // The end goes on to the next watch page when there is one; otherwise it closes as back does.
        video.setOnCompletionListener(player -> finishWithResult(!nextPath.isEmpty()));
        // Returning true marks the error handled, so VideoView shows no dialog of its own; the
        // caller still gets RESULT_OK with the figures.
        video.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, "Playback failed. Returning to PRIME XP.", Toast.LENGTH_LONG).show(); finishWithResult(false); return true;
        });
        // The selected source label wins; the first source is the fallback.
        int selected = 0; String label = payload.optString("selectedSource");
        // Example: selectedSource HD over [SD, HD] picks index 1; an unknown or missing label
        // keeps 0.
        for (int i = 0; i < sources.length(); i++) if (label.equals(sources.optJSONObject(i).optString("label"))) { selected = i; break; }
        // resumeSeconds becomes milliseconds, truncated: 2.5 gives 2500.
        playSource(selected, (int) (payload.optDouble("resumeSeconds", 0) * 1000));
        // The first subtitle is chosen by default when any exist.
        selectSubtitle(subtitles.length() > 0 ? 0 : -1);
    }

    private void playSource(int index, int positionMs) {
        sourceIndex = index; JSONObject source = sources.optJSONObject(index);
        qualityButton.setText(source.optString("label", "AUTO"));
        // The seek comes before start, so playback begins at positionMs; the new URI replaces the
        // old stream.
        video.setVideoURI(Uri.parse(source.optString("url"))); video.seekTo(positionMs); setPlaying(true);
    }

    /** The screen stays on only while the video plays. */
    private void setPlaying(boolean playing) {
        if (playing) { video.start(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        else { video.pause(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        // The label shows what the next click will do.
        playButton.setText(playing ? "Pause" : "Play");
    }

    /**
     * -1 turns subtitles off. Otherwise the file is fetched off the UI thread; a failed fetch leaves
     * no cues.
     */
    private void selectSubtitle(int index) {
        // Cues and text are cleared at once so the old track never shows while the new one loads.
        // The generation is taken before the thread starts, for the check when its result comes
        // back.
        subtitleIndex = index; int generation = ++subtitleGeneration; cues = Collections.emptyList(); subtitleView.setText("");
        // optJSONObject returns null for -1 as for any index out of range, which is how off is
        // reached.
        JSONObject subtitle = subtitles.optJSONObject(index);
        subtitleButton.setText(subtitle == null ? "Off" : subtitle.optString("name", "Subtitle"));
        if (subtitle == null) return;
        String url = subtitle.optString("url");
        new Thread(() -> {
            List<SubtitleCue> parsed = null;
            // Any failure, from the network to parsing, leaves parsed null. A readable file with
            // no cues gives an empty list and no toast.
            try { parsed = parseSubtitleCues(fetch(url)); } catch (Exception ignored) { }
            List<SubtitleCue> result = parsed;
            runOnUiThread(() -> {
                // A later choice has bumped subtitleGeneration, so this stale result is dropped,
                // toast included.
                if (generation != subtitleGeneration) return;
                if (result == null) { Toast.makeText(this, "Subtitles could not be loaded.", Toast.LENGTH_LONG).show(); return; }
                // updateProgress runs at once, so the cue shows without waiting for the next tick.
                cues = result; updateProgress();
            });
        }).start();
    }

    /**
     * Reads the whole body in 4096-byte chunks and decodes it as UTF-8.
     */
    private static String fetch(String url) throws IOException {
        try (InputStream input = new URL(url).openStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads WebVTT or SRT: each blank-line separated block with a timing line becomes a cue of the
     * lines after it, markup tags dropped; blocks without a readable timing or text are skipped.
     */
    static List<SubtitleCue> parseSubtitleCues(String text) {
        List<SubtitleCue> result = new ArrayList<>();
        // Drops the byte order mark and turns CRLF and lone CR into LF before splitting on blank
        // lines, which may hold spaces or tabs. The WEBVTT header and NOTE blocks have no timing
        // line and fall out.
        for (String block : text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n[ \t]*\n")) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                // find allows text around the timing, so identifier lines before it are passed
                // over and settings such as align:start after it are ignored.
                Matcher timing = CUE_TIMING.matcher(lines[i]); if (!timing.find()) continue;
                // Example: the lines "<b>Late</b> line" and "second" become "Late line" and
                // "second" joined by a newline; a block holding only <i></i> strips to nothing and
                // is skipped.
                String cue = String.join("\n", Arrays.copyOfRange(lines, i + 1, lines.length)).replaceAll("<[^>]*>", "").trim();
                if (!cue.isEmpty()) result.add(new SubtitleCue(millis(timing, 1), millis(timing, 5), cue));
                // Only the first timing line in a block counts; any later one is kept as cue text.
                break;
            }
        }
        // Blocks can arrive out of order: the SRT test feeds cue 2 before cue 1 and expects the
        // 1200 ms cue first after sorting.
        Collections.sort(result, new ParseSubtitleCuesComparator());
        return result;
    }

    private static long millis(Matcher timing, int group) {
        // group is 1 for the start or 5 for the end; the three groups after it are minutes,
        // seconds and milliseconds. Example: 01:00:02.500 gives ((1 × 60 + 0) × 60 + 2) × 1000 +
        // 500 = 3602500, and 00:01.000 has no hours and gives 1000.
        long hours = timing.group(group) == null ? 0 : Long.parseLong(timing.group(group));
        return ((hours * 60 + Long.parseLong(timing.group(group + 1))) * 60 + Long.parseLong(timing.group(group + 2))) * 1000 + Long.parseLong(timing.group(group + 3));
    }

    /**
     * Moves the seek bar and time text with playback and shows the cue that covers the position.
     */
    private void updateProgress() {
        // Before the video is prepared, VideoView reports a negative duration, so the bar's
        // maximum is clamped to 0.
        int position = video.getCurrentPosition(), duration = Math.max(0, video.getDuration());
        seekBar.setMax(duration); seekBar.setProgress(position);
        timeView.setText(DateUtils.formatElapsedTime(position / 1000) + " / " + DateUtils.formatElapsedTime(duration / 1000));
        String cueText = "";
        // A linear scan; when cues overlap, the first one covering the position wins.
        for (SubtitleCue cue : cues) if (cue.startMs <= position && position < cue.endMs) { cueText = cue.text; break; }
        subtitleView.setText(cueText);
    }

    /**
     * Always RESULT_OK with the figures in seconds, -1 when unknown; next adds the next watch path.
     */
    private void finishWithResult(boolean next) {
        // A negative duration means no known length, so both figures go back as -1. Otherwise, for
        // example, 2500 ms into a 90000 ms video reports 2.5 and 90.0.
        int duration = video.getDuration();
        Intent data = new Intent().putExtra("primexp.player.position_seconds", duration < 0 ? -1 : video.getCurrentPosition() / 1000d)
                .putExtra("primexp.player.duration_seconds", duration < 0 ? -1 : duration / 1000d);
        // The key is absent when next is false, and the caller reads that as a plain close.
        if (next) data.putExtra("primexp.player.next_path", nextPath);
        setResult(RESULT_OK, data); finish();
    }

    @Override public void onBackPressed() { finishWithResult(false); }

    @Override protected void onPause() {
        // setPlaying(false) also clears the keep-screen-on flag; the tick stops so nothing updates
        // while the activity is hidden.
        playWhenResumed = video.isPlaying(); pausedAtMs = video.getCurrentPosition(); setPlaying(false); handler.removeCallbacks(tick); super.onPause();
    }

    /**
     * Continues from where pause left it, playing again only if it played then.
     */
    @Override protected void onResume() {
        super.onResume();
        // Restores the spot and play state saved by onPause; the tick restarts in either case.
        if (pausedAtMs >= 0) { video.seekTo(pausedAtMs); if (playWhenResumed) setPlaying(true); }
        handler.post(tick);
    }
}
