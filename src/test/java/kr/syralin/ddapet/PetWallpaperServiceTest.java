/*
 * Drives PetWallpaperService's PetEngine by hand against a 600 x 1000 bitmap and reads back pixels
 * to check each frame. A test sets the clock's hour by switching the default time zone, writes art
 * and state.json into files/wp, then calls show() so the engine loads them and draws. frames()
 * advances the wall clock and the main looper together so the 40 ms loop runs. The proxy holder
 * hands out a Canvas over the shared screen only for lockCanvas and returns null for everything
 * else. The art is solid colour so find() can locate the pet and bubble by exact pixel value.
 */
package kr.syralin.ddapet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetWallpaperServiceTest {
    /**
     * find() splits the screen at GROUND, so changing W or H means recomputing PS and GROUND as
     * well.
     */
    static final int W = 600, H = 1000, PS = 216, GROUND = 780; // petSize and groundY of W x H
    /**
     * FRONT and SIDE tell which art file is drawn; GREEN is the ground the tests expect when
     * state.json gives no usable ground colour.
     */
    static final int FRONT = Color.RED, SIDE = Color.BLUE, WHITE = Color.WHITE, GREEN = 0xFF86E052;

    /**
     * Saved so restoreZone can undo hour(), which changes the JVM-wide default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * setupService creates the service and runs its onCreate; the engine below is an inner class
     * and needs this instance.
     */
    private final PetWallpaperService service = Robolectric.setupService(PetWallpaperService.class);
    private final File wp = new File(service.getFilesDir(), "wp");
    private final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    /**
     * Lets a test make lockCanvas return null, as a surface that cannot be drawn on would.
     */
    private boolean noCanvas;
    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SurfaceHolder.class},
            (o, m, a) -> m.getName().equals("lockCanvas") && !noCanvas ? new Canvas(screen) : null);
    /**
     * Overriding getSurfaceHolder makes the engine draw into the proxy rather than a real surface.
     */
    private final PetWallpaperService.PetEngine engine = service.new PetEngine() {
        @Override public SurfaceHolder getSurfaceHolder() { return holder; }
    };

    @Before
    public void createEngine() {
        // Gives the engine its W x H size before any test makes it visible; no frame is queued
        // until show().
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
    }

    @After
    public void restoreZone() { TimeZone.setDefault(zone); }

    /** Picks a time zone in which the clock now reads the given hour. */
    private void hour(int local) {
        // Hours from UTC to the wanted hour, kept in 0..23: at 15:00 UTC, hour(2) gives (2 - 15 +
        // 24) % 24 = 11.
        int off = (local - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // Offsets over 12 become negative, so 11 stays GMT+11 while 20 becomes GMT-4.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", off > 12 ? off - 24 : off)));
    }

    /** Writes solid-colour art into the app's files/wp. */
    private void pack(int front, int side) throws Exception {
        wp.mkdirs();
        // One 64 x 64 bitmap is reused for both files and erased to each colour in turn.
        Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (String png : new String[] {"front.png", "side.png"}) {
            art.eraseColor(png.equals("front.png") ? front : side);
            // PNG is lossless, so the solid colour survives exactly, which find() needs because it
            // compares whole pixel values.
            try (FileOutputStream out = new FileOutputStream(new File(wp, png))) { art.compress(Bitmap.CompressFormat.PNG, 100, out); }
        }
    }

    private void state(String json) throws Exception {
        wp.mkdirs();
        // Overwrites state.json; the engine only picks up the change at the next show(), as the
        // first test checks.
        Files.write(new File(wp, "state.json").toPath(), json.getBytes("UTF-8"));
    }

    private void show() {
        engine.onVisibilityChanged(true);
        // idle() runs the tasks already due, so the first frame is on the screen before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next frames of the loop, 40 ms apart on the app's clock and the looper's. */
    private void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Sleeping moves the wall clock the pet's timing is read from, and idleFor moves the
            // looper clock that fires the next frame; both must advance for time to pass.
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    /** Bounds of the pixels of exactly this colour above (or below) the ground line, or null. */
    private Rect find(int colour, boolean belowGround) {
        int[] px = new int[W * H];
        screen.getPixels(px, 0, W, 0, 0, W, H);
        Rect r = null;
        // Pixels are indexed row by row, so with W = 600 the below-ground scan starts at 780 * 600
        // = 468000, the first pixel of row 780.
        for (int i = belowGround ? GROUND * W : 0; i < (belowGround ? H : GROUND) * W; i++) {
            if (px[i] != colour) continue;
            // The first match seeds a zero-size rect and union grows it, so right and bottom are
            // the last matching column and row and width() is one short.
            if (r == null) r = new Rect(i % W, i / W, i % W, i / W); else r.union(i % W, i / W);
        }
        return r;
    }

    private void tap(Rect pet) {
        // Only an ACTION_UP at the rect's centre is sent, with no ACTION_DOWN before it.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pet.centerX(), pet.centerY(), 0));
    }

    @Test
    public void showsThePackOpaqueAndReloadsItOnShow() throws Exception {
        hour(12);
        pack(FRONT, FRONT);
        state("{\"name\":\"Bori\",\"ground\":\"#123456\"}");
        show();
        // The bottom-right pixel lies under neither pet nor tag, so it shows the state's ground
        // colour at full alpha.
        assertEquals(0xFF123456, screen.getPixel(W - 1, H - 1));
        assertNotNull(find(FRONT, false));
        assertNotNull(find(WHITE, true)); // name tag

        // Hiding first makes the next show() load art and state afresh.
        engine.onVisibilityChanged(false);
        pack(Color.GREEN, Color.GREEN);
        state("{\"ground\":\"#654321\"}");
        show();
        assertEquals(0xFF654321, screen.getPixel(W - 1, H - 1));
        assertNotNull(find(Color.GREEN, false));
        // The newer state has no name, so no tag is drawn and the old name is not carried over.
        assertNull(find(WHITE, true));
    }

    @Test
    public void withoutAPackDrawsSkyGroundAndHint() {
        hour(12);
        // Without files/wp the engine still draws green ground, a blue sky at noon and white hint
        // text above the ground.
        show();
        assertEquals(GREEN, screen.getPixel(W - 1, H - 1));
        assertTrue(Color.blue(screen.getPixel(0, 0)) > 200);
        assertNotNull(find(WHITE, false));
    }

    @Test
    public void nightSleepsInPlaceWithStarsAndZs() throws Exception {
        hour(2);
        pack(FRONT, SIDE);
        show();
        Rect pet = find(FRONT, false);
        // At 02:00 the side art never shows.
        assertNull(find(SIDE, false));
        assertTrue(Color.red(screen.getPixel(977 % W, 613 % (int) (GROUND * 0.8f))) > 200); // star 1
        // White above the ground here is the z's, which must end above pet.top + 216 / 10 = 21 px.
        assertTrue(find(WHITE, false).bottom < pet.top + PS / 10);
        frames(10);
        // Ten frames later the pet's left edge is unchanged, so it has not walked.
        assertEquals(pet.left, find(FRONT, false).left);
    }

    @Test
    public void dayWalksBobbingWithTheSideArt() throws Exception {
        hour(12);
        pack(FRONT, SIDE);
        show();
        // Polls for up to 90 frames, 3.6 s, until the side art appears.
        for (int i = 0; i < 90 && find(SIDE, false) == null; i++) frames(1); // a hover lasts 3 s
        Rect first = find(SIDE, false);
        // While the pet walks, the front art is not drawn at all.
        assertNull(find(FRONT, false));
        boolean bobbed = false;
        for (int i = 0; i < 6; i++) {
            frames(1);
            // Over six frames the top must change at least once, and by the end the left edge must
            // have moved.
            bobbed |= find(SIDE, false).top != first.top;
        }
        assertTrue(bobbed);
        assertNotEquals(first.left, find(SIDE, false).left);
    }

    @Test
    public void bubbleSaysTapLineThenHungerThenMessageInItsSlot() throws Exception {
        hour(12);
        pack(FRONT, FRONT);
        state("{\"hunger\":20,\"msg\":\"hi\"}");
        show();
        // Width of the bubble before any tap, used as the baseline for the later checks.
        int hungry = find(WHITE, false).width();
        tap(find(FRONT, false));
        frames(1);
        // A tap swaps in a wider bubble.
        assertTrue(find(WHITE, false).width() > hungry);

        state("{\"hunger\":35,\"msg\":\"a message much longer than the hungry line\"}");
        show();
        frames(60); // the tap line lasts 2.2 s
        // The test expects the message only in every third 8 s window: at 24 s, 24000 / 8000 = 3
        // and 3 % 3 = 0, so the long message shows; at 32 s, 4 % 3 = 1 and no bubble may appear.
        boolean slot = System.currentTimeMillis() / 8000 % 3 == 0;
        Rect bubble = find(WHITE, false);
        if (slot) assertTrue(bubble.width() > hungry); else assertNull(bubble);
    }

    @Test
    public void tapOnThePetJumpsAndTapAwayChangesNothing() throws Exception {
        hour(2);
        pack(FRONT, FRONT);
        show();
        Rect pet = find(FRONT, false);
        // A tap at the top-right corner is far from the pet: five frames later the pet is within
        // 216 / 20 = 10 px of its place.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, W - 1, 1, 0));
        frames(5);
        assertTrue(Math.abs(find(FRONT, false).top - pet.top) < PS / 20);
        assertTrue(find(WHITE, false).left > pet.centerX()); // the z's alone

        tap(pet);
        frames(5);
        // A tap on the pet lifts it more than 216 / 5 = 43 px within five frames.
        assertTrue(find(FRONT, false).top < pet.top - PS / 5);
        assertTrue(find(WHITE, false).left < pet.left); // the tap line
    }

    @Test
    public void doubleTapOpensTheApp() throws Exception {
        hour(2);
        pack(FRONT, FRONT);
        show();
        Rect pet = find(FRONT, false);
        tap(pet);
        // A single tap starts nothing; the second tap on the pet starts MainActivity.
        assertNull(shadowOf(service).getNextStartedActivity());
        tap(pet);
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context rather
        // than an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void loopDrawsEvery40msWhileVisibleOnly() throws Exception {
        hour(12);
        show();
        // Right after show() the next frame is queued exactly 40 ms ahead on the looper's clock.
        assertEquals(SystemClock.uptimeMillis() + 40, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H / 2);
        frames(1);
        // One frame after the height is halved, the ground reaches the new bottom row, so the next
        // frame uses the new size.
        assertEquals(GREEN, screen.getPixel(W - 1, H / 2 - 1));
        noCanvas = true; // a frame without a canvas keeps the loop going
        frames(1);
        assertEquals(SystemClock.uptimeMillis() + 40, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        engine.onVisibilityChanged(false);
        // Duration.ZERO means nothing is queued, so hiding removes the pending frame.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        engine.onVisibilityChanged(true);
        // Destroying the surface while visible also drops the queued frame.
        engine.onSurfaceDestroyed(holder);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void badPackFilesKeepWhatWasThere() throws Exception {
        hour(2);
        pack(FRONT, SIDE);
        state("{\"ground\":\"#123456\"}");
        show();
        engine.onVisibilityChanged(false);
        // After a good load, a missing front.png and an empty state.json leave the earlier art and
        // ground in place.
        new File(wp, "front.png").delete();
        state("");
        show();
        assertNotNull(find(FRONT, false));
        hour(12);
        frames(1);
        // One noon frame shows the kept ground colour rather than the default.
        assertEquals(0xFF123456, screen.getPixel(W - 1, H - 1));

        state("{\"ground\":\"not a colour\"}");
        show();
        // An unparsable ground value falls back to the default green, whereas an unreadable file
        // keeps the old colour.
        assertEquals(GREEN, screen.getPixel(W - 1, H - 1));
    }
}
