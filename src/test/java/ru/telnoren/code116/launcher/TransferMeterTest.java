/*
 * Tests TransferMeter as a caller sees it: sample(bytes, milliseconds) feeds progress, and
 * bytesPerSecond, remainingSeconds and text read the estimate.
 */
package ru.telnoren.code116.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransferMeterTest {
    static final long MB = 1_048_576;

    @Test
    public void sampleSmoothsRateIgnoresEarlySamplesAndRestartsOnLowerCount() {
        final TransferMeter meter = new TransferMeter();
        meter.sample(0, 0);
        meter.sample(50, 400);
        meter.sample(100, 1000);
        // 100 bytes over 1000 ms gives 100, so the sample at 400 ms does not count.
        assertEquals(100, meter.bytesPerSecond(), 1e-9);
        meter.sample(300, 2000);
        // The next second brings 200 bytes a second; smoothing leaves 135, between the old and the
        // new rate.
        assertEquals(135, meter.bytesPerSecond(), 1e-9);
        meter.sample(10, 3000);
        // A count below the last one restarts the meter: there is no rate, and the time left is
        // -1.
        assertEquals(0, meter.bytesPerSecond(), 1e-9);
        assertEquals(-1, meter.remainingSeconds(10, 100));
    }

    @Test
    public void textShowsAmountSpeedAndTimeLeft() {
        final TransferMeter meter = new TransferMeter();
        assertEquals("0 / 10 МБ · рассчитываем скорость…", meter.text(0, 10 * MB));
        assertEquals("10 / 10 МБ · проверка файла", meter.text(10 * MB, 10 * MB));
        meter.sample(0, 0);
        meter.sample(MB, 1000);
        // 61 MB left at 1 MB/s is 61 seconds, shown as about 2 minutes.
        assertEquals("1 / 62 МБ\n1.0 МБ/с · осталось ≈ 2 мин", meter.text(MB, 62 * MB));
        assertEquals("1 / 2 МБ\n1.0 МБ/с · осталось меньше минуты", meter.text(MB, 2 * MB));
        assertEquals("1 / 3601 МБ\n1.0 МБ/с · осталось ≈ 2 ч", meter.text(MB, 3601 * MB + 1));
        final TransferMeter slow = new TransferMeter();
        slow.sample(0, 0);
        slow.sample(512 * 1024, 1000);
        assertEquals("1 / 2 МБ\n512 КБ/с · осталось меньше минуты", slow.text(MB, 2 * MB));
    }
}
