package com.fenveto.library.guiUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenveto.hamfinder.R;

import com.larvalabs.svgandroid.SVGBuilder;

/**
 * A simple custom view to plot coordinates on a map and listen for touch
 * events.
 */
public class SimpleMapView extends ImageView implements View.OnTouchListener {
    public interface OnMapCoordinateChangeListener {
        /**
         * The listener will be notified when the coordinates change based on
         * the map input.
         * 
         * @param lat The latitude of the newly selected position
         * @param lng The longitude of the newly selected position
         */
        void onCoordinateChanged(double lat, double lng);
    }

    private static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    private double latitude;

    private double longitude;
    private float pointerX, pointerY, pointerRadius;
    private Paint paint;
    private OnMapCoordinateChangeListener listener = null;
    private Picture picture;

    public SimpleMapView(Context context) {
        super(context);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            useSoftwareLayer();
        }
        initMap();
    }

    public SimpleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            useSoftwareLayer();
        }
        initMap();
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    private void useSoftwareLayer() {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void initMap() {
        setImageResource(R.raw.world_map);

        this.setOnTouchListener(this);
        paint = new Paint();
        paint.setColor(0xff2f68ed);
        float density = getResources().getDisplayMetrics().density;
        pointerRadius = density * 5;

    }

    /**
     * Update the coordinates shown on the map.
     * 
     * @param lat The latitude of the position to show
     * @param lng The longitude of the position to show
     */
    public void setCoordinates(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
        invalidate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {

        float scale = Math.min((float) this.getHeight() / picture.getHeight(),
                (float) this.getWidth() / picture.getWidth());
        canvas.scale(scale, scale);
        canvas.drawPicture(picture);
        pointerX = (float) ((longitude + 180) / 360 * this.getWidth());
        pointerY = (float) ((90 - latitude) / 180 * this.getHeight());
        canvas.drawCircle(pointerX / scale, pointerY / scale, pointerRadius, paint);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            // Already done
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(widthSize / 2, heightSize);

            } else {
                heightSize = widthSize / 2;

            }
        }

        setMeasuredDimension(widthSize, heightSize);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        pointerX = clamp(event.getX(), 0, view.getWidth());
        pointerY = clamp(event.getY(), 0, view.getHeight());
        invalidate();
        longitude = (pointerX / view.getWidth()) * 360 - 180;
        latitude = 90 - (pointerY / view.getHeight()) * 180;
        if (listener != null) {
            listener.onCoordinateChanged(latitude, longitude);
        }
        return true; // Consume the touch event
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ImageView#setImageResource(int)
     */
    @Override
    public void setImageResource(int resId) {
        picture = new SVGBuilder()
                .readFromResource(getResources(), resId)
                .build()
                .getPicture();
    }

    /**
     * Set the {@link OnMapCoordinateChangeListener} to be notified of
     * coordinate changes.
     * 
     * @param listener The {@link OnMapCoordinateChangeListener}
     */
    public void setOnMapCoordinateChangeListener(OnMapCoordinateChangeListener listener) {
        this.listener = listener;
    }

}
