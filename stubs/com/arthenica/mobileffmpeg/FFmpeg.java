// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg: hands the arguments to the ffmpeg
// program found on the PATH (Debian's /usr/bin/ffmpeg), passes each line that it prints to the log
// callback set in Config, and reports its real return code to the ExecuteCallback on the main looper.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FFmpeg {
    private static final AtomicLong nextExecutionId = new AtomicLong(1);
    private static final Map<Long, Execution> executions = new ConcurrentHashMap<>();

    private FFmpeg() {
    }

    private static final class Execution {
        Process process;
        boolean cancelled;
    }

    // The command is split at spaces; text in single or double quotes stays one argument.
    public static long executeAsync(String command, ExecuteCallback executeCallback) {
        List<String> arguments = new ArrayList<>();
        StringBuilder argument = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0 && c != quote) {
                argument.append(c);
            } else if (quote != 0) {
                quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
                if (argument == null) argument = new StringBuilder();
            } else if (c != ' ') {
                if (argument == null) argument = new StringBuilder();
                argument.append(c);
            } else if (argument != null) {
                arguments.add(argument.toString());
                argument = null;
            }
        }
        if (argument != null) arguments.add(argument.toString());
        return executeAsync(arguments.toArray(new String[0]), executeCallback);
    }

    public static long executeAsync(String[] arguments, ExecuteCallback executeCallback) {
        final long executionId = nextExecutionId.getAndIncrement();
        final Execution execution = new Execution();
        executions.put(executionId, execution);
        new Thread(() -> {
            int returnCode = run(executionId, execution, arguments);
            executions.remove(executionId);
            new Handler(Looper.getMainLooper()).post(() -> executeCallback.apply(executionId, returnCode));
        }, "ffmpeg-" + executionId).start();
        return executionId;
    }

    private static int run(long executionId, Execution execution, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        Collections.addAll(command, arguments);
        Process process;
        try {
            synchronized (execution) {
                if (execution.cancelled) return Config.RETURN_CODE_CANCEL;
                process = execution.process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
        } catch (IOException e) {
            // If no ffmpeg is on the PATH, the exception text is logged and the run ends with 1.
            // The library itself needs no external program.
            log(e.toString());
            return 1;
        }
        // readLine also ends a line at the carriage return that ffmpeg puts after each progress line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            process.getOutputStream().close();
            String line;
            while ((line = reader.readLine()) != null) {
                log(line);
            }
        } catch (IOException ignored) {
            // cancel closes the output when it ends the process; the return code still follows
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        }
    }

    private static void log(String text) {
        LogCallback logCallback = Config.logCallback;
        if (logCallback != null) logCallback.apply(new LogMessage(text));
    }

    // Ends every running execution; ffmpeg stops on the signal, and a run not started yet does not start.
    public static void cancel() {
        for (Execution execution : executions.values()) {
            synchronized (execution) {
                execution.cancelled = true;
                if (execution.process != null) execution.process.destroy();
            }
        }
    }
}
