/*
 * Checks ReplayMath's three helpers on small hand-built frame lists. They count the trailing
 * frames within a 3D radius of the last frame, pad a list to a target length by looping its
 * frames, and map a world tick to an index in a replay of a given number of frames. Frames come
 * from TestWorld.frame with x, y and z.
 */
package com.example.pastechoes.util;

import static com.example.pastechoes.TestWorld.frame;
import static com.example.pastechoes.util.ReplayMath.computeLocalWindowFrames3D;
import static com.example.pastechoes.util.ReplayMath.mapTickToReplayFrameIndex;
import static com.example.pastechoes.util.ReplayMath.padFramesLooping;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.pastechoes.tracker.EchoTracker.PlayerEcho;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReplayMathTest {
    @Test
    void localWindowCountsTrailingFramesUntilFirstOneOutside() {
        assertEquals(1, computeLocalWindowFrames3D(null, 4));
        assertEquals(1, computeLocalWindowFrames3D(List.of(), 4));
        // From the end: 3 blocks up (inside, the edge counts), then 5 blocks away (stop); the first frame is back inside.
        List<PlayerEcho> frames = List.of(frame(0, 0, 0), frame(0, 0, 5), frame(0, 3, 0), frame(0, 1, 0), frame(0, 0, 0));
        assertEquals(3, computeLocalWindowFrames3D(frames, 3));
        // With radius 5 the frame at (0,0,5) is on the edge and the first frame at the origin is
        // inside too, so all five count.
        assertEquals(5, computeLocalWindowFrames3D(frames, 5));
        // Nothing within radius 0 but the last frame itself.
        assertEquals(1, computeLocalWindowFrames3D(List.of(frame(1, 0, 0), frame(0, 0, 0)), 0));
    }

    @Test
    void paddingLoopsWithoutTheLastFrameAndRunsIntoTheFirst() {
        assertEquals(List.of(), padFramesLooping(null, 6));
        // Two pads are needed to reach 6. They loop over 1, 2, 3, every frame but the last, and
        // end on 3 so the run flows into the original 1, 2, 3, 4.
        assertEquals(List.of(2.0, 3.0, 1.0, 2.0, 3.0, 4.0), xs(padFramesLooping(frames(1, 2, 3, 4), 6)));
        // Six pads loop over 1 and 2 and end on 2 before the three original frames.
        assertEquals(List.of(1.0, 2.0, 1.0, 2.0, 1.0, 2.0, 1.0, 2.0, 3.0), xs(padFramesLooping(frames(1, 2, 3), 9)));
        // A single frame has nothing to loop but itself.
        assertEquals(List.of(7.0, 7.0, 7.0), xs(padFramesLooping(frames(7), 3)));
        // A target below the list size returns the frames unchanged.
        assertEquals(List.of(1.0, 2.0), xs(padFramesLooping(frames(1, 2), 0)));
    }

    @Test
    void ticksMapIntoTheTailAfterThePadding() {
        // A tick maps to sceneFrames - 1 - (100 - tick): 97 gives 9 - 3 = 6 and the newest tick,
        // 100, gives 9. Tick 96 lies outside the 4-tick window 97..100.
        assertEquals(6, mapTickToReplayFrameIndex(97, 100, 4, 10));
        assertEquals(9, mapTickToReplayFrameIndex(100, 100, 4, 10));
        assertEquals(-1, mapTickToReplayFrameIndex(96, 100, 4, 10));
        // A tick past the current one clamps to the last index, and with zero scene frames tick
        // 100 gives -1.
        assertEquals(9, mapTickToReplayFrameIndex(105, 100, 4, 10));
        assertEquals(-1, mapTickToReplayFrameIndex(100, 100, 4, 0));
        // The window is clamped to 1..sceneFrames.
        assertEquals(9, mapTickToReplayFrameIndex(100, 100, 0, 10));
        assertEquals(-1, mapTickToReplayFrameIndex(99, 100, 0, 10));
        assertEquals(0, mapTickToReplayFrameIndex(91, 100, 50, 10));
        assertEquals(-1, mapTickToReplayFrameIndex(90, 100, 50, 10));
    }

    /**
     * Builds frames on the x axis only, so xs can read their x values back.
     */
    private static List<PlayerEcho> frames(double... xs) {
        return Arrays.stream(xs).mapToObj(x -> frame(x, 0, 0)).toList();
    }

    private static List<Double> xs(List<PlayerEcho> frames) {
        return frames.stream().map(PlayerEcho::x).toList();
    }
}
