/*
 * Turns running byte totals into a smoothed speed, then into a remaining-time estimate and a
 * two-line status text. Callers feed sample with running totals and a millisecond clock, and the
 * other methods read the shared speed field.
 */
package ru.telnoren.code116.launcher;

import java.util.Locale;

/**
 * Smoothed byte-rate and remaining-time estimator for one active transfer.
 *
 * <p>The meter keeps only the previous sample and one moving average.
 * Samples arriving less than 500 ms after the previous accepted one are ignored.</p>
 */
public final class TransferMeter {
    private double speed;
    private long previousBytes = -1;
    private long previousMs;

    public void sample(long bytes, long nowMs) {
        // A first sample, or a byte count that went backwards, restarts the meter with zero speed.
        if (previousBytes < 0 || bytes < previousBytes) {
            previousBytes = bytes;
            previousMs = nowMs;
            speed = 0;
            return;
        }

        long elapsed = nowMs - previousMs;
        if (elapsed < 500) return;

        double current = (bytes - previousBytes) * 1000.0 / elapsed;
        // Zero speed means no average yet, so the first rate is taken as is; an old 1000 B/s and a
        // new 2000 B/s give 1350.
        speed = speed == 0 ? current : speed * 0.65 + current * 0.35;
        previousBytes = bytes;
        previousMs = nowMs;
    }

    public double bytesPerSecond() {
        return speed;
    }

    public long remainingSeconds(long done, long total) {
        if (speed <= 0) return -1;
        // Bytes past the total clamp to zero seconds; the rest rounds up.
        return (long) Math.ceil(Math.max(0, total - done) / speed);
    }

    public String text(long done, long total) {
        String transferred = String.format(Locale.ROOT, "%.0f / %.0f МБ",
            done / 1_048_576.0, total / 1_048_576.0);
        if (done >= total) return transferred + " · проверка файла";
        if (speed <= 0) return transferred + " · рассчитываем скорость…";

        long seconds = remainingSeconds(done, total);
        String remaining;
        if (seconds < 60) remaining = "меньше минуты";
        else if (seconds < 3_600) remaining = "≈ " + ((seconds + 59) / 60) + " мин";
        else remaining = "≈ " + ((seconds + 3_599) / 3_600) + " ч";

        String speedText = speed < 1_048_576
            ? String.format(Locale.ROOT, "%.0f КБ/с", speed / 1_024)
            : String.format(Locale.ROOT, "%.1f МБ/с", speed / 1_048_576);
        return transferred + "\n" + speedText + " · осталось " + remaining;
    }
}
