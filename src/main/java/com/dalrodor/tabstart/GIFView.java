package com.dalrodor.tabstart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays the spot GIF (res/raw/spot.gif) with Movie. Setting movieStart to 0 restarts the
 * animation from its first frame on the next draw.
 */
public class GIFView extends View {
    public long movieStart = 0;
    private Movie movie;

    public GIFView(Context context) {
        this(context, null);
    }

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws in software only
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        movie = Movie.decodeStream(context.getResources().openRawResource(R.raw.spot));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) return;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) movieStart = now;
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // Scale the GIF's frame to the view's size
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        invalidate();
    }
}
