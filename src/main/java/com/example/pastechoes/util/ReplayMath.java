/*
 * Helpers for replaying a tracked run of position frames that ends at a death tick. The first
 * method counts how many trailing frames stay near the last one. The second stretches a frame list
 * to a fixed length by prepending cycled frames. The third maps a tick to an index in a scene laid
 * out with padding first and the kept frames last.
 */
package com.example.pastechoes.util;

import com.example.pastechoes.tracker.EchoTracker;

import java.util.ArrayList;
import java.util.List;

public final class ReplayMath {
    private ReplayMath() {}

    // Counts how many trailing frames stay within radiusBlocks of the last frame.
    public static int computeLocalWindowFrames3D(List<EchoTracker.PlayerEcho> frames, int radiusBlocks) {
        if (frames == null || frames.isEmpty()) {
            // Empty input yields 1, the same floor applied at the end.
            return 1;
        }

        EchoTracker.PlayerEcho anchor = frames.get(frames.size() - 1);
        double ax = anchor.x();
        double ay = anchor.y();
        double az = anchor.z();
        // The cast to double stops a large radius from overflowing int. Comparing squared
        // distances avoids a square root.
        double radiusSq = (double) radiusBlocks * radiusBlocks;
        int count = 0;

        for (int i = frames.size() - 1; i >= 0; i--) {
            EchoTracker.PlayerEcho frame = frames.get(i);
            double dx = frame.x() - ax;
            double dy = frame.y() - ay;
            double dz = frame.z() - az;
            if (dx * dx + dy * dy + dz * dz > radiusSq) {
                // Stopping at the first far frame keeps the count a contiguous tail.
                break;
            }
            count++;
        }

        return Math.max(1, count);
    }

    // Prepends looped frames so the result has targetFrames entries and the loop runs seamlessly into the original frames.
    public static List<EchoTracker.PlayerEcho> padFramesLooping(List<EchoTracker.PlayerEcho> frames, int targetFrames) {
        if (frames == null || frames.isEmpty()) {
            return List.of();
        }

        int target = Math.max(1, targetFrames);
        if (frames.size() >= target) {
            return List.copyOf(frames);
        }

        int pad = target - frames.size();
        // The last frame is left out of the loop, so the cycle steps from the second-to-last frame
        // back to the first.
        List<EchoTracker.PlayerEcho> loopSource = frames.size() > 1 ? frames.subList(0, frames.size() - 1) : frames;
        int loopLen = Math.max(1, loopSource.size());
        // For frames A,B,C with target 6: loopLen 2, pad 3, start 1, so the padding is B,A,B and
        // the result is B,A,B,A,B,C.
        int start = Math.floorMod(loopLen - (pad % loopLen), loopLen);

        List<EchoTracker.PlayerEcho> out = new ArrayList<>(target);
        for (int i = 0; i < pad; i++) {
            out.add(loopSource.get((start + i) % loopLen));
        }
        out.addAll(frames);
        return List.copyOf(out);
    }

    public static int mapTickToReplayFrameIndex(
        int tick,
        int deathTick,
        int localWindowFrames,
        int sceneFrames
    ) {
        if (sceneFrames <= 0) {
            return -1;
        }

        int safeLocalWindow = clamp(localWindowFrames, 1, sceneFrames);
        int padFrames = sceneFrames - safeLocalWindow;
        // For sceneFrames 10, window 4 and deathTick 100: padFrames 6 and earliestKeptTick 97, so
        // tick 97 maps to 6, tick 100 to 9 and tick 96 to -1.
        int earliestKeptTick = deathTick - safeLocalWindow + 1;

        if (tick < earliestKeptTick) {
            return -1;
        }
        if (tick > deathTick) {
            // Ticks after the death tick are pinned to the final frame.
            tick = deathTick;
        }

        int frameIndex = padFrames + (tick - earliestKeptTick);
        return clamp(frameIndex, 0, sceneFrames - 1);
    }

    private static int clamp(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }
}
