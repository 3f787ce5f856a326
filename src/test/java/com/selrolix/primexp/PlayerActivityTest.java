/*
 * Tests PlayerActivity under Robolectric: launching without a payload, choosing the source and
 * resume point, switching quality, loading and failing subtitles, pausing, and parsing WebVTT and
 * SRT text. Subtitle fetches run on a real worker thread against an https handler installed for
 * the whole JVM, and idleUntil polls the main looper until their results are posted.
 */
package com.selrolix.primexp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static {
        // The site's subtitle proxy, for https fetches in this JVM; other paths are not found.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            // A URL stream handler factory can be set only once per JVM, and the static block runs
            // once for this class; returning null for other protocols keeps their default
            // handlers. Only /api/subtitle-proxy answers, whatever the query, with one WebVTT cue
            // from 1000 to 4000 ms wrapped in italic tags; other paths throw
            // FileNotFoundException, so the player's fetch fails.
            @Override protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                    @Override public InputStream getInputStream() throws IOException {
                        if (!url.getPath().equals("/api/subtitle-proxy")) throw new FileNotFoundException(url.toString());
                        return new ByteArrayInputStream("WEBVTT\n\n00:01.000 --> 00:04.000\n<i>Hello</i>\n".getBytes());
                    }
                };
            }
        });
    }

    /**
     * Waits up to 100 rounds of 20 ms, idling the main looper each time so posted runOnUiThread
     * work runs. On a timeout it simply returns, and the next assertion fails.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    }

    @Test public void playsTheChosenSourceFromTheResumePointWithQualitySwitchAndSubtitles() throws Exception {
        // An intent without a payload finishes at once with RESULT_CANCELED.
        Activity empty = Robolectric.buildActivity(PlayerActivity.class, new Intent()).create().get();
        assertTrue(empty.isFinishing()); assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        // Written as single-quoted JSON, which org.json accepts.
        String payload = "{'selectedSource':'HD','resumeSeconds':2.5,'nextPath':'','sources':[{'label':'SD','url':'https://primexp.example/api/hls-proxy?u=sd'},"
                + "{'label':'HD','url':'https://primexp.example/api/hls-proxy?u=hd'}],'subtitles':[{'url':'https://primexp.example/api/subtitle-proxy?s=1',"
                + "'name':'English'},{'url':'https://primexp.example/api/subtitle-inline/gone','name':'Gone'}]}";
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("primexp.player.payload", payload)).setup().get();
        VideoView video = (VideoView) MainActivityTest.firstView(player);
        TextView quality = player.findViewById(R.id.player_quality), subtitle = player.findViewById(R.id.player_subtitle), subtitles = player.findViewById(R.id.player_subtitles);
        // HD is chosen by label over the first source and starts at 2.5 s.
        assertEquals("https://primexp.example/api/hls-proxy?u=hd", shadowOf(video).getVideoURIString());
        assertEquals(2500, video.getCurrentPosition()); assertTrue(video.isPlaying());
        // From HD at index 1, the quality button wraps to SD and keeps 3000 ms.
        video.seekTo(3000); quality.performClick();
        assertEquals("SD https://primexp.example/api/hls-proxy?u=sd 3000", quality.getText() + " " + shadowOf(video).getVideoURIString() + " " + video.getCurrentPosition());
        // The first subtitle loads on its own, and Hello comes back with its tags stripped, since
        // 3000 ms lies inside the 1000 to 4000 cue.
        idleUntil(() -> subtitle.length() > 0);
        assertEquals("English Hello", subtitles.getText() + " " + subtitle.getText());
        // The second subtitle's path is not found, so it fails with a toast and shows no text.
        subtitles.performClick(); idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Subtitles could not be loaded.", ShadowToast.getTextOfLatestToast()); assertEquals(0, subtitle.length());
        // From the last subtitle, the next click turns subtitles off.
        subtitles.performClick(); assertEquals("Off", subtitles.getText().toString());
        player.findViewById(R.id.player_play).performClick();
        assertEquals("Play", ((TextView) player.findViewById(R.id.player_play)).getText().toString()); assertFalse(video.isPlaying());
    }

    @Test public void parseSubtitleCuesReadsVttAndSrtAndSkipsWhatItCannotRead() {
        // The input mixes CRLF, a byte order mark, a NOTE block, an identifier line, cue settings,
        // a bad timing and a cue of tags only; only Early and Late survive, in start order.
        List<PlayerActivity.SubtitleCue> cues = PlayerActivity.parseSubtitleCues("\uFEFFWEBVTT\r\n\r\nNOTE by hand\r\n\r\nb\r\n01:00:02.500 --> 01:00:03.000 align:start\r\n"
                + "<b>Late</b> line\r\nsecond\r\n\r\n00:01.000 --> 00:02.000\n<c.yellow>Early</c>\n\n00:0x.000 --> 00:02.000\nBroken\n\n00:05.000 --> 00:06.000\n<i></i>\n");
        assertEquals(2, cues.size());
        assertEquals("1000-2000 Early", cues.get(0).startMs + "-" + cues.get(0).endMs + " " + cues.get(0).text);
        assertEquals("3602500-3603000 Late line\nsecond", cues.get(1).startMs + "-" + cues.get(1).endMs + " " + cues.get(1).text);
        // SRT with commas and numbered cues given out of order; sorting puts cue 1 first.
        cues = PlayerActivity.parseSubtitleCues("2\n00:00:03,000 --> 00:00:04,000\nTwo\n\n1\n00:00:01,200 --> 00:00:02,300\nOne\n");
        assertEquals("1200-2300 One", cues.get(0).startMs + "-" + cues.get(0).endMs + " " + cues.get(0).text);
        assertEquals(2, cues.size());
    }
}
