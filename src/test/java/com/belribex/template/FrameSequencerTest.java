/*
 * Drives FrameSequencer with a Recorder callback and checks the exact order of its callbacks. With
 * 0 as the second constructor argument, start runs frames inline and returns once the callback
 * stops it, so the first test reads the events right after start. With 1, start waits for
 * signalFrame before each frame, so the second test runs it on its own thread and steps it with
 * signals.
 */
package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FrameSequencerTest {

    /** Records the callbacks in order, as "fetch 0", "batch", "rendered 0", "finished". */
    private static class Recorder implements FrameSequencer.DecodeCallback {
        /**
         * The list is synchronized because in the second test the sequencer thread adds events
         * while the test thread reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        FrameSequencer sequencer;
        /**
         * The default means the recorder never stops the sequencer; once fetchFrameInfos sees this
         * index, it calls stop(false) from inside the callback.
         */
        int stopAfterFetch = Integer.MAX_VALUE;

        @Override
        public void onDecodeStart() {
            events.add("start");
        }

        @Override
        public void onDecodeError(MediaException e) {
            events.add("error");
        }

        @Override
        public Map<String, FrameSequencer.FrameInfo> fetchFrameInfos(float frameRate, int frameIndex) {
            events.add("fetch " + frameIndex);
            if (frameIndex >= stopAfterFetch) {
                sequencer.stop(false);
            }
            // An empty map gives the frame no layer infos, which is enough to drive the sequence.
            return new HashMap<>();
        }

        @Override
        public void onFrameRendered(float frameRate, int frameIndex) {
            events.add("rendered " + frameIndex + " at " + frameRate);
        }

        @Override
        public void onFrameFinished() {
            events.add("finished");
        }

        @Override
        public void onBatchComplete() {
            events.add("batch");
        }

        /**
         * Polls every 5 ms for at most 5 seconds and returns quietly on timeout, leaving the
         * following assertEquals to report any shortfall.
         */
        synchronized void awaitSize(int size) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (events.size() < size && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    @Test
    public void exportModeRunsFramesBackToBackUntilTheCallbackStopsIt() {
        Recorder recorder = new Recorder();
        // Stopping at fetch 3 means frames 0 to 2 are drawn: fetch 3 happens before frame 2
        // renders, and frame 3 never renders.
        recorder.stopAfterFetch = 3;
        FrameSequencer sequencer = new FrameSequencer(25f, 0, recorder);
        recorder.sequencer = sequencer;

        sequencer.start();

        // Each frame's times are fetched one step ahead of its drawing; the frame fetched when the
        // callback stops is not drawn.
        assertEquals(List.of("start", "fetch 0",
                "fetch 1", "batch", "rendered 0 at 25.0", "finished",
                "fetch 2", "batch", "rendered 1 at 25.0", "finished",
                "fetch 3", "batch", "rendered 2 at 25.0", "finished"), recorder.events);
    }

    @Test
    public void previewModeDrawsOneFramePerSignalAndStopReleasesTheWaitingLoop() throws Exception {
        Recorder recorder = new Recorder();
        FrameSequencer sequencer = new FrameSequencer(30f, 1, recorder);
        recorder.sequencer = sequencer;
        Thread loop = new Thread(sequencer::start);
        loop.start();

        recorder.awaitSize(1);
        // The pause checks that nothing beyond start happens without a signal.
        Thread.sleep(50);
        assertEquals(List.of("start"), recorder.events);

        sequencer.signalFrame();
        // Each signal adds four events (fetch, batch, rendered, finished), so the counts go 1, 5,
        // 9.
        recorder.awaitSize(5);
        sequencer.signalFrame();
        recorder.awaitSize(9);
        assertEquals(List.of("start",
                "fetch 0", "batch", "rendered 0 at 30.0", "finished",
                "fetch 1", "batch", "rendered 1 at 30.0", "finished"), recorder.events);

        // stop(true) must wake the loop that is waiting for the next signal; join waits up to 5
        // seconds, and the unchanged count shows no frame ran while stopping.
        sequencer.stop(true);
        loop.join(TimeUnit.SECONDS.toMillis(5));
        assertFalse(loop.isAlive());
        assertEquals(9, recorder.events.size());
    }
}
