/*
 * Turns an animated GIF file into an AnimationDrawable by decoding it with Movie and sampling it
 * every 100 ms into bitmap frames. The first frame is added in the constructor. The remaining
 * frames are added there too when inline; otherwise a new thread produces them and hands them to
 * the main looper in order. frameAt draws into a fresh bitmap from the one shared Movie, so it is
 * synchronized.
 */
package com.pelnenix.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An AnimationDrawable made of the frames of an animated GIF file. With inline the whole file is
 * decoded in the constructor; otherwise only the first frame is, and the others are decoded on a
 * background thread and added on the main thread as they are ready.
 */
public class GifAnimationDrawable extends AnimationDrawable {

    /** Frames are sampled at this step through the GIF's timeline. */
    private static final int FRAME_MS = 100;

    private final Movie movie;
    private final Resources resources;

    public GifAnimationDrawable(File file, Resources res) throws IOException {
        this(file, false, res);
    }

    public GifAnimationDrawable(File file, boolean inline, Resources res) throws IOException {
        resources = res;
        InputStream in = new BufferedInputStream(new FileInputStream(file), 32 * 1024);
        try {
            // Marks the start with no read limit, so the stream can be reset to it while Movie
            // decodes.
            in.mark(Integer.MAX_VALUE);
            movie = Movie.decodeStream(in);
        } finally {
            in.close();
        }
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            throw new IOException("not a decodable GIF: " + file);
        }
        // A duration of zero counts as 1 ms, so one frame is still added. A 250 ms GIF yields
        // frames at 0, 100 and 200 ms with delays of 100, 100 and 50.
        final int duration = Math.max(movie.duration(), 1);
        addFrame(frameAt(0), Math.min(FRAME_MS, duration));
        if (inline) {
            for (int t = FRAME_MS; t < duration; t += FRAME_MS) {
                addFrame(frameAt(t), Math.min(FRAME_MS, duration - t));
            }
        } else if (duration > FRAME_MS) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int t = FRAME_MS; t < duration; t += FRAME_MS) {
                        final BitmapDrawable frame = frameAt(t);
                        final int delay = Math.min(FRAME_MS, duration - t);
                        // Frames are decoded off the main thread but added on it, in timeline
                        // order, since one looper runs these posts in sequence.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                addFrame(frame, delay);
                            }
                        });
                    }
                }
            }, "GifAnimationDrawable").start();
        }
        setBounds(0, 0, movie.width(), movie.height());
    }

    private synchronized BitmapDrawable frameAt(int time) {
        Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        movie.setTime(time);
        movie.draw(new Canvas(bitmap), 0, 0);
        BitmapDrawable frame = new BitmapDrawable(resources, bitmap);
        frame.setBounds(0, 0, movie.width(), movie.height());
        return frame;
    }
}
