package com.example.pastechoes.debug;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Central toggles for temporary debugging.
 */
public final class PastEchoesDebug {
    private PastEchoesDebug() {}

    /** Compile-time switch. */
    @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
    public static final boolean COMPILED_IN = true;

    /** Runtime toggles. */
    public static boolean LOGS = true;
    public static boolean CHAT = false;
    public static boolean VERBOSE = false;

    /**
     * Every runtime toggle is gated by COMPILED_IN, so setting it false silences all debug output
     * whatever LOGS, CHAT or VERBOSE hold.
     */
    public static boolean onLogs() { return COMPILED_IN && LOGS; }
    public static boolean onChat() { return COMPILED_IN && CHAT; }
    public static boolean onVerbose() { return COMPILED_IN && VERBOSE; }

    /** Small helpers to keep logging consistent. */
    public static void dbgLog(Logger log, String fmt, Object... args) {
        // The prefix is concatenated into the format string, so placeholders in fmt still bind to
        // args in order.
        if (!onLogs()) return;
        log.info("[PE-DBG] " + fmt, args);
    }

    /** Sends a debug message to every operator (permission level 2) in the level. */
    public static void dbgChatOps(ServerLevel level, Component msg) {
        if (!onChat()) return;
        // Only players in this one level are reached; operators in other dimensions get nothing.
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_20310_(2)) continue;
            p.m_213846_(Component.m_237113_("[PE-DBG] ").m_7220_(msg));
        }
    }
}
