/*
 * Runs a live wallpaper engine that repeatedly redraws a pet over a clock-driven sky and ground,
 * using images and a small JSON state read from the app's files directory. Becoming visible calls
 * load() and starts frame(), which reposts itself every 40 ms on the main looper until the engine
 * is hidden or its surface is destroyed. Each frame reloads the pack if it is over a minute old,
 * then paints sky, ground, stars, shadow, pet, speech bubble and name tag in that order. Touches
 * only change timestamps such as jumpAt and sayUntil, which later frames read to animate.
 */
package kr.syralin.ddapet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Live wallpaper: a pet that walks, hovers, bobs and jumps, drawn over a
 * day/night gradient that follows the phone clock.
 * It reads the character pack the app builds into files/wp (front/side png +
 * state json). Tap it 2x quickly to open the app.
 */
public class PetWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new PetEngine();
    }

    class PetEngine extends Engine {
        /**
         * Frames are posted to the main looper, and every reschedule goes through this one handler
         * so callbacks can be removed before re-posting.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean visible = false;

        /**
         * Decoded images; a missing file leaves the previous bitmap in place rather than clearing
         * it.
         */
        private Bitmap front, side;
        private String name = "";
        private String msg = "";
        private String ground = "#86e052";
        private int hunger = 80;
        private long lastLoad = 0;

        /**
         * Timestamps in wall-clock milliseconds: when the current walk/hover mode ends, when the
         * last jump began, the last tap on the pet, and when the tap message stops showing.
         */
        private long modeUntil = 0;
        private long jumpAt = 0;
        private long lastTap = 0;
        private long sayUntil = 0;
        private String say = "";

        private float x = 0.35f;     // pet position 0..1
        private float dir = 1f;      // -1 left, +1 right
        private int mode = 0;        // 0 walk, 1 hover

        /**
         * Placeholder size used only until onSurfaceChanged reports the real surface.
         */
        private int w = 1080, h = 2200;
        /**
         * Shared by every drawing step, so any step that sets a shader must clear it again.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        private final Runnable drawer = new Runnable() { public void run() { frame(); } };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setTouchEventsEnabled(true);
        }

        void load() {
            try {
                // Each file is optional; a missing one leaves its fields as they were. Math.max
                // guards against a negative count from read(). An empty or malformed state.json
                // throws in the JSONObject constructor and is swallowed.
                File d = new File(getFilesDir(), "wp");
                File f = new File(d, "front.png");
                File s = new File(d, "side.png");
                File st = new File(d, "state.json");
                if (f.exists()) front = BitmapFactory.decodeFile(f.getPath());
                if (s.exists()) side = BitmapFactory.decodeFile(s.getPath());
                if (st.exists()) {
                    FileInputStream in = new FileInputStream(st);
                    byte[] b = new byte[(int) st.length()]; int n = in.read(b); in.close();
                    JSONObject o = new JSONObject(new String(b, 0, Math.max(0, n), "UTF-8"));
                    name = o.optString("name", "");
                    hunger = o.optInt("hunger", 80);
                    msg = o.optString("msg", "");
                    ground = o.optString("ground", "#86e052");
                }
            } catch (Exception e) { /* ignore, keep defaults */ }
            // Set even when loading failed, so a failed read is retried only after frame() sees
            // the 60 s gap.
            lastLoad = System.currentTimeMillis();
        }

        @Override
        public void onVisibilityChanged(boolean v) {
            visible = v;
            // Removing first stops a second drawer chain from starting, which would double the
            // frame rate.
            if (v) { load(); handler.removeCallbacks(drawer); handler.post(drawer); }
            else handler.removeCallbacks(drawer);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            w = width; h = height;
            // The drawer is restarted even when hidden; frame() then returns at once because
            // visible is false.
            handler.removeCallbacks(drawer); handler.post(drawer);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            visible = false;
            handler.removeCallbacks(drawer);
            super.onSurfaceDestroyed(holder);
        }

        /**
         * On a 1080x2200 surface the pet is 388.8 px square and its feet rest at y 1716.
         */
        float petSize() { return Math.min(w, h) * 0.36f; }
        float groundY() { return h * 0.78f; }

        @Override
        public void onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                float ps = petSize();
                float cx = x * w, cy = groundY() - ps * 0.5f;
                float dx = e.getX() - cx, dy = e.getY() - cy;
                // Hit test is a circle around the pet's middle: squared distance under 0.45*ps²
                // means a radius of about 0.67*ps (about 261 px at ps 388.8), centred at (x*w,
                // 1521.6) on that surface.
                if (dx * dx + dy * dy < (ps * ps) * 0.45f) {
                    long now = System.currentTimeMillis();
                    // lastTap is updated on every hit, so the first tap of a double tap still
                    // triggers a jump and a message.
                    if (now - lastTap < 450) {
                        // double tap -> open the app
                        try {
                            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            // The launch intent may be null; NEW_TASK is needed to start an
                            // activity from a service context.
                            if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); }
                        } catch (Exception ignore) {}
                    } else {
                        jumpAt = now;
                        say = "멍! 두 번 톡 하면 놀아줘요";
                        sayUntil = now + 2200;
                    }
                    lastTap = now;
                }
            }
            super.onTouchEvent(e);
        }

        int mix(int a, int b, float t) {
            // Linear blend per channel, dropping alpha: t 0 gives a, t 1 gives b, t 0.5 is the
            // midpoint.
            int r = (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t);
            int g = (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t);
            int bl = (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
            return Color.rgb(r, g, bl);
        }

        void bubble(Canvas c, String txt, float cx, float by) {
            p.setTextSize(petSize() * 0.12f);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            float tw = p.measureText(txt);
            float pad = petSize() * 0.06f;
            // Box hugs the measured text with pad on each side, and its bottom sits 0.8*pad below
            // the baseline point by.
            RectF r = new RectF(cx - tw / 2 - pad, by - p.getTextSize() - pad,
                    cx + tw / 2 + pad, by + 0.8f * pad);
            p.setColor(Color.WHITE);
            c.drawRoundRect(r, pad * 1.6f, pad * 1.6f, p);
            p.setColor(Color.rgb(58, 31, 120));
            c.drawText(txt, cx - tw / 2, by - pad * 0.15f, p);
        }

        void frame() {
            if (!visible) return;
            long now = System.currentTimeMillis();
            if (now - lastLoad > 60000) load();           // refresh pack ~every min
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                // No canvas for this frame (the surface is changing): try again on the next tick.
                if (c == null) { handler.removeCallbacks(drawer); handler.postDelayed(drawer, 40); return; }

                // sky gradient follows the phone clock
                java.util.Calendar cal = java.util.Calendar.getInstance();
                float hour = cal.get(java.util.Calendar.HOUR_OF_DAY) + cal.get(java.util.Calendar.MINUTE) / 60f;
                boolean night = hour < 6f || hour >= 20.5f;
                // Brightness ramps 0 to 1 from 06:00 to 07:30, stays 1 until 18:30, then falls
                // back to 0 at 20:30. For example, 06:45 gives (6.75 - 6) / 1.5 = 0.5 and 19:30
                // gives (20.5 - 19.5) / 2 = 0.5.
                float day = night ? 0f : (hour < 7.5f ? (hour - 6f) / 1.5f : (hour > 18.5f ? (20.5f - hour) / 2f : 1f));
                int skyTop = mix(Color.rgb(10, 21, 64), Color.rgb(58, 141, 255), day);
                int skyBot = mix(Color.rgb(51, 57, 122), Color.rgb(255, 217, 239), day);
                p.setShader(new LinearGradient(0, 0, 0, h, skyTop, skyBot, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
                // Cleared so later fills use plain colours instead of the sky gradient.
                p.setShader(null);

                int groundColor;
                // An unparsable ground string falls back to the default green for this frame only.
                try { groundColor = Color.parseColor(ground); } catch (Exception e) { groundColor = Color.rgb(134, 224, 82); }
                // Even at night (day 0) the ground keeps 35% of its colour over the dark base.
                p.setColor(mix(Color.rgb(30, 40, 60), groundColor, 0.35f + 0.65f * day));
                c.drawRect(0, groundY(), w, h, p);

                if (night) {                              // 40 stars
                    p.setColor(Color.argb(200, 255, 255, 230));
                    for (int i = 0; i < 40; i++) {
                        // Positions depend only on i, so the stars stay put between frames; the y
                        // modulo keeps them within the top 80% of the sky.
                        float sx = (i * 977) % w, sy = (i * 613) % (int) (groundY() * 0.8f);
                        c.drawCircle(sx, sy, 3 + (i % 3), p);
                    }
                }

                float ps = petSize();

                // ---- wandering state machine ----
                if (!night && now > modeUntil) {
                    // From walking there is a 45% chance to hover; from hovering the mode always
                    // returns to walking. At night the mode and position are frozen.
                    mode = (mode == 0 && Math.random() < 0.45) ? 1 : 0;
                    // Hover lasts 3 s; a walk lasts a random 4–9 s.
                    modeUntil = now + (mode == 1 ? 3000 : (long) (4000 + Math.random() * 5000));
                    if (Math.random() < 0.3) dir = -dir;
                }
                if (!night && mode == 0) {
                    // At 25 frames per second this moves 0.04 of the width each second, so
                    // crossing the 0.18–0.82 band takes about 16 s.
                    x += dir * 0.0016f;
                    if (x > 0.82f) { x = 0.82f; dir = -1; }
                    if (x < 0.18f) { x = 0.18f; dir = 1; }
                }

                // bobbing / jumping
                double t = now / 1000.0;
                float jbob = 0;
                // Half a sine wave over 600 ms: the jump peaks at 0.35*ps after 300 ms and lands
                // at 600 ms.
                if (now - jumpAt < 600) jbob = (float) Math.sin((now - jumpAt) / 600f * Math.PI) * ps * 0.35f;
                // Hovering sways slowly by 1% of ps; walking hops with |sin| up to 3.5% of ps.
                float bob = night ? 0 : (mode == 1 ? (float) Math.sin(t * 2) * ps * 0.01f
                        : Math.abs((float) Math.sin(t * 9)) * ps * 0.035f);

                float cx = x * w;
                // py is the pet's foot line, lifted off the ground by bob and jump.
                float py = groundY() - bob - jbob;

                // shadow
                p.setColor(Color.argb(70, 0, 0, 0));
                // The shadow stays on the ground line and does not follow jumps.
                c.drawOval(new RectF(cx - ps * 0.36f, groundY() - ps * 0.05f, cx + ps * 0.36f, groundY() + ps * 0.05f), p);

                // pick bitmap: side view while walking, front view while hovering or asleep
                Bitmap bm;
                // Falls back to the other image if the preferred one failed to load.
                if (!night && mode != 1) bm = side != null ? side : front;
                else bm = front != null ? front : side;
                if (bm != null) {
                    RectF dst = new RectF(cx - ps / 2, py - ps, cx + ps / 2, py);
                    c.save();
                    // Mirrors only the side image, about the pet's centre, when facing left.
                    if (bm == side && dir < 0) c.scale(-1, 1, cx, py - ps / 2);
                    // Sleeping squash: vertical scale 0.90–0.94, anchored at the feet so the pet
                    // shrinks downward.
                    if (night) { float sy = 0.92f + (float) Math.sin(t * 1.5) * 0.02f; c.scale(1, sy, cx, py); }
                    p.setAlpha(255);
                    c.drawBitmap(bm, null, dst, p);
                    c.restore();
                } else {
                    // no pack yet
                    p.setColor(Color.WHITE); p.setTextSize(ps * 0.12f);
                    c.drawText("딱펫 앱을 한 번 열어주세요", w * 0.12f, groundY() - ps * 0.4f, p);
                }

                if (night) {                              // sleep z's
                    p.setColor(Color.WHITE);
                    p.setTextSize(ps * (0.14f + (float) Math.sin(t * 2) * 0.03f));
                    c.drawText("z Z", cx + ps * 0.25f, py - ps * 0.95f, p);
                }

                // speech bubble: tap message first, then 'hungry' nudge, else occasional message
                String line = "";
                // A tap message wins; otherwise hunger below 35 shows the hungry line; otherwise
                // msg appears when (int)(t/8)%3 is 0, which is 8 s out of every 24.
                if (now < sayUntil) line = say;
                else if (hunger < 35) line = "배고파요 🍖";
                else if (msg != null && msg.length() > 0 && (int) (t / 8) % 3 == 0) line = msg;
                // Placed just above the pet's head.
                if (line.length() > 0) bubble(c, line, cx, py - ps * 1.02f);

                // name tag
                if (name.length() > 0) {
                    p.setTextSize(ps * 0.11f);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    float tw = p.measureText(name);
                    p.setColor(Color.argb(150, 40, 20, 90));
                    // Padding and corner radius are fixed pixel values, unlike the rest, which
                    // scales with ps.
                    c.drawRoundRect(new RectF(cx - tw / 2 - 18, groundY() + ps * 0.08f,
                            cx + tw / 2 + 18, groundY() + ps * 0.08f + p.getTextSize() * 1.4f), 30, 30, p);
                    p.setColor(Color.WHITE);
                    c.drawText(name, cx - tw / 2, groundY() + ps * 0.08f + p.getTextSize() * 1.05f, p);
                }
            } catch (Exception e) {
                // keep drawing loop alive even if one frame fails
            } finally {
                if (c != null) {
                    // Posting is attempted whenever a canvas was locked, even after a failed
                    // frame, so the surface is never left locked.
                    try { holder.unlockCanvasAndPost(c); } catch (Exception ignore) {}
                }
            }
            handler.removeCallbacks(drawer);
            // A hidden engine stops here; onVisibilityChanged restarts the chain.
            if (visible) handler.postDelayed(drawer, 40); // ~25fps
        }
    }
}
