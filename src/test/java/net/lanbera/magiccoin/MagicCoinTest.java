/*
 * Robolectric tests for the MagicCoin activity, which drive its MovingCoin view through a shadowed
 * SurfaceView whose holder hands out recording canvases. Each test builds the activity with
 * start(), sizes and creates the surface with create(), may feed sensor events through the shadow
 * SensorManager, then reads drawn coin positions from the holder's queue with frames(). Drawing
 * runs on another thread, kept in Holder.drawer, which end() stops through surfaceDestroyed and
 * joins after every test. Call start() before the other helpers, since it sets coin and holder.
 */
package net.lanbera.magiccoin;

import static org.junit.Assert.*;

import android.graphics.*;
import android.hardware.*;
import android.view.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MagicCoinTest.DeviceSurface.class)
public class MagicCoinTest {
    /** Test-only stand-in for the device's surface: its canvas records where the coin is drawn. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so getHolder always returns the same Holder, which start()
         * casts back.
         */
        final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Filled by the drawing thread and drained by the test thread; the blocking queue lets
         * frames() wait for each position.
         */
        final BlockingQueue<String> draws = new LinkedBlockingQueue<>();
        int background;
        /**
         * Number of upcoming lockCanvas calls that return null; it counts down on every call and
         * then goes negative.
         */
        int nulls;
        /**
         * The last thread that locked a canvas; it stays null if no frame was ever requested.
         */
        Thread drawer;

        @Override // synchronized so that a test can hold back the first frame
        public synchronized Canvas lockCanvas() {
            drawer = Thread.currentThread();
            return nulls-- > 0 ? null : new Canvas() {
                public void drawColor(int color) {
                    background = color;
                }

                public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    // Casting truncates each coordinate toward zero before it is recorded as
                    // "x,y".
                    draws.add((int) left + "," + (int) top);
                }
            };
        }
    }

    ShadowSensorManager sensors = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    MovingCoin coin;
    Holder holder;

    void start() {
        ViewGroup content = Robolectric.buildActivity(MagicCoin.class).setup().get().findViewById(android.R.id.content);
        coin = (MovingCoin) content.getChildAt(0);
        holder = (Holder) coin.getHolder();
    }

    void create(int width) {
        // Reports the width and a height of 1000 to the callbacks before surfaceCreated.
        holder.emitSurfaceChanged(0, width, 1000);
        coin.surfaceCreated(holder);
    }

    List<String> frames(int count) throws Exception {
        List<String> frames = new ArrayList<>();
        while (frames.size() < count) frames.add(holder.draws.poll(5, TimeUnit.SECONDS));
        return frames;
    }

    void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    @After
    public void end() throws Exception {
        if (holder.drawer == null) return;
        coin.surfaceDestroyed(holder);
        // The timeout keeps a drawing thread that never ends from blocking the run.
        holder.drawer.join(5000);
    }

    @Test
    public void launcherStartsMagicCoinShowingMovingCoin() {
        assertEquals(MagicCoin.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.lanbera.magiccoin").getComponent().getClassName());
        start();
        assertEquals(Set.of(coin), holder.getCallbacks());
    }

    @Test
    public void coinFallsDiagonallyOnWhiteWithoutAccelerometer() throws Exception {
        start();
        create(1000);
        // The gaps between positions grow by 4, 8 and 12 pixels per frame.
        assertEquals(List.of("10,10", "14,14", "22,22", "34,34"), frames(4));
        assertEquals(Color.WHITE, holder.background);
    }

    @Test
    public void coinBouncesOffEdgeWithDamping() throws Exception {
        start();
        create(48 + 34);
        assertEquals(List.of("10,10", "14,14", "22,22", "34,34", "50,50", "35,70", "24,94"), frames(7));
    }

    @Test
    public void accelerometerReadingBecomesAcceleration() throws Exception {
        sensors.addSensor(accelerometer);
        start();
        // Holding the holder's monitor blocks lockCanvas on the drawing thread, so both events
        // reach the listeners before any frame is drawn; the gyroscope event must not change the
        // path.
        synchronized (holder) {
            create(1000);
            send(accelerometer, 1, 2, 9);
            send(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), 5, 5, 5);
        }
        assertEquals(List.of("10,10", "9,12", "7,16", "4,22"), frames(4));
    }

    @Test
    public void surfaceDestroyedEndsLoopAndUnregisters() throws Exception {
        sensors.addSensor(accelerometer);
        start();
        holder.nulls = 1;
        create(1000);
        // The null canvas skips drawing the first frame, yet the first recorded position is the
        // second one of the plain falling sequence.
        assertEquals(List.of("14,14"), frames(1));
        end();
        assertFalse(holder.drawer.isAlive());
        assertEquals(List.of(), sensors.getListeners());
    }
}
