/*
 * FrameSurface carries the frames: the virtual display's timed paint locks it, draws every window
 * and posts the bitmap to whichever owner made it, the ImageReader or the MediaRecorder, so frames
 * flow only while a display started on that surface is not released.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's screen capture, which Robolectric lacks: the consent result RESULT_OK
 * gives a MediaProjection whose virtual display draws the current screen (every window this
 * process shows) into the surface it is given, ten times a second of the device clock. An
 * ImageReader hands those frames on as RGBA images, and MediaRecorder keeps them and, on stop,
 * leaves a video file (see MediaFiles) with one PNG sample per frame. The projection may capture
 * playback audio (its audio policy registers). Installed as Robolectric
 * shadows by src/test/resources/robolectric.properties.
 */
public final class ScreenCapture {
    private static final long FRAME_MS = 100;

    /** A surface whose lockCanvas draws into a new bitmap that unlockCanvasAndPost hands on. */
    static final class FrameSurface extends Surface {
        private final int width, height;
        private final Consumer<Bitmap> sink;
        private Bitmap frame;

        FrameSurface(int width, int height, Consumer<Bitmap> sink) {
            this.width = width;
            this.height = height;
            this.sink = sink;
        }

        @Override public Canvas lockCanvas(Rect dirty) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(frame);
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) { sink.accept(frame); }
    }

    /** Draws each window this process shows, in order, at its place on the screen. */
    static void drawScreen(Canvas canvas) {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        canvas.drawColor(0xff000000);
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) continue;
            WindowManager.LayoutParams place = params.get(i);
            boolean overlay = place.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            canvas.save();
            canvas.translate(overlay ? place.x : 0, overlay ? place.y : 0);
            view.draw(canvas);
            canvas.restore();
        }
    }

    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private final List<VirtualDisplay> displays = new ArrayList<>();
        private MediaProjection.Callback callback;
        private Handler handler;
        private boolean stopped;

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        /** The system's token for this projection: it may project audio and video. */
        @Implementation
        protected IMediaProjection getProjection() {
            // The hidden system token is answered by a fixed rule rather than by the system
            // service: any boolean query returns true until stop, any int query 0, anything else
            // null.
            return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) return !stopped;
                        return type == int.class ? 0 : null;
                    });
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The name, dpi, flags and VirtualDisplay.Callback are ignored, so that callback never
            // hears of pause, resume or stop as it would from the real class.
            if (stopped || this.callback == null) throw new IllegalStateException("Projection not usable");
            VirtualDisplay display = Shadow.newInstanceOf(VirtualDisplay.class);
            Display shadow = Shadow.extract(display);
            shadow.start(surface, width, height, handler == null ? this.handler : handler);
            displays.add(display);
            return display;
        }

        @Implementation
        protected void stop() {
            if (stopped) return;
            stopped = true;
            for (VirtualDisplay display : displays) display.release();
            handler.post(callback::onStop);
        }
    }

    /** The system side of playback capture: a projection's audio policy is registered. */
    @Implements(AudioManager.class)
    public static class PlaybackCapture extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            // Registration always succeeds here, with a fixed registration id, whatever the policy
            // asks for.
            policy.setRegistration("standin-playback-capture");
            return AudioManager.SUCCESS;
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        private Surface surface;
        private int width, height;
        private Handler handler;
        private boolean released;
        private final Runnable paint = this::paint;

        void start(Surface surface, int width, int height, Handler handler) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.handler = handler;
            handler.post(paint);
        }

        private void paint() {
            if (released) return;
            if (surface != null) {
                Canvas canvas = surface.lockCanvas(new Rect(0, 0, width, height));
                drawScreen(canvas);
                surface.unlockCanvasAndPost(canvas);
            }
            handler.postDelayed(paint, FRAME_MS);
        }

        @Implementation
        protected void resize(int width, int height, int dpi) {
            this.width = width;
            this.height = height;
        }

        @Implementation
        protected void release() {
            released = true;
            if (handler != null) handler.removeCallbacks(paint);
        }
    }

    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject private ImageReader reader;
        private final ArrayDeque<Bitmap> frames = new ArrayDeque<>();
        private int width, height, maxImages;
        private Surface surface;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private boolean closed;

        @Implementation
        protected static ImageReader newInstance(int width, int height, int format, int maxImages) {
            // The format argument is ignored: every image comes out as RGBA_8888 whatever format
            // was requested, unlike the real ImageReader.
            ImageReader reader = Shadow.newInstanceOf(ImageReader.class);
            Reader shadow = Shadow.extract(reader);
            shadow.width = width;
            shadow.height = height;
            shadow.maxImages = maxImages;
            return reader;
        }

        @Implementation
        protected synchronized Surface getSurface() {
            if (surface == null) surface = new FrameSurface(width, height, this::received);
            return surface;
        }

        private void received(Bitmap frame) {
            ImageReader.OnImageAvailableListener heard;
            Handler on;
            synchronized (this) {
                if (closed) return;
                frames.addLast(frame);
                while (frames.size() > maxImages) frames.removeFirst();
                heard = listener;
                on = handler;
            }
            if (heard != null) on.post(() -> heard.onImageAvailable(reader));
        }

        @Implementation
        protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        @Implementation
        protected synchronized Image acquireLatestImage() {
            if (closed) throw new IllegalStateException("ImageReader closed");
            Bitmap latest = frames.pollLast();
            frames.clear();
            return latest == null ? null : new FrameImage(latest, SystemClock.elapsedRealtimeNanos());
        }

        @Implementation
        protected synchronized void close() {
            closed = true;
            frames.clear();
        }
    }

    /** One RGBA_8888 frame as the ImageReader gives it: a single plane, four bytes a pixel. */
    static final class FrameImage extends Image {
        private final int width, height;
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(Bitmap frame, long timestamp) {
            width = frame.getWidth();
            height = frame.getHeight();
            this.timestamp = timestamp;
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            planes = new Plane[] {new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Closing does nothing here, so the pixels stay readable, while a closed image from the
         * real ImageReader throws IllegalStateException on access.
         */
        @Override public void close() { }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private final MediaFiles.Media video = new MediaFiles.Media();
        private Surface surface;
        private long startedNs;
        private boolean recording;

        @Override @Implementation
        protected Surface getSurface() {
            if (surface == null) surface = new FrameSurface(getVideoWidth(), getVideoHeight(), this::received);
            return surface;
        }

        private synchronized void received(Bitmap frame) {
            if (!recording) return;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
            // Flag 1 is MediaCodec.BUFFER_FLAG_KEY_FRAME, so every frame is a key frame; the
            // sample is a PNG of the frame, not encoded video.
            video.samples.add(new MediaFiles.Sample(0, (SystemClock.elapsedRealtimeNanos() - startedNs) / 1000,
                    1, png.toByteArray()));
        }

        @Override @Implementation
        protected synchronized void start() {
            super.start();
            startedNs = SystemClock.elapsedRealtimeNanos();
            recording = true;
        }

        /** Like the device's recorder, a stop with no frame fails. */
        @Override @Implementation
        protected synchronized void stop() {
            super.stop();
            recording = false;
            if (video.samples.isEmpty()) throw new IllegalStateException("stop failed: no frame recorded");
            // The track is labeled video/avc and the file is written in this folder's own format
            // whatever output format and encoder were set, so only MediaFiles can read it back.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", getVideoWidth(), getVideoHeight());
            format.setLong(MediaFormat.KEY_DURATION, (SystemClock.elapsedRealtimeNanos() - startedNs) / 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, getVideoFrameRate());
            video.tracks.add(format);
            try {
                video.write(getOutputPath());
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private ScreenCapture() {
    }
}
