package controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import utilities.Utility;

/**
 * Signature pad: the finger draws strokes on a white pad. A stored signature or a placeholder
 * picture can be shown on it instead. A disabled pad shows what it holds and takes no strokes.
 * The signature is given back as a PNG, Base64-encoded as Utility.imageToString makes it.
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint();

    private boolean drawn;
    private Drawable image;

    private float lastX, lastY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    /**
     * True while the pad holds neither strokes nor a picture.
     */
    public boolean isEmpty() {
        return !drawn && image == null;
    }

    public void clearSignature() {
        path.reset();
        drawn = false;
        image = null;
        invalidate();
    }

    /**
     * Shows a signature given back by getSignature; null or empty clears the pad.
     */
    public void setSignature(String signature) throws IOException {
        clearSignature();

        if (signature != null && !signature.isEmpty()) {
            Bitmap bitmap = Utility.stringToImage(signature);
            if (bitmap != null)
                image = new BitmapDrawable(getResources(), bitmap);
        }

        invalidate();
    }

    /**
     * Shows a picture from the resources, e.g. the "ignored" placeholder.
     */
    public void setSignature(int resourceId) {
        clearSignature();
        image = getResources().getDrawable(resourceId);
        invalidate();
    }

    /**
     * Saves what the pad shows as fileName (a PNG in the app's files folder) and returns the
     * picture Base64-encoded.
     */
    public String getSignature(String fileName) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawPad(canvas);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(getContext().getFilesDir(), fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            if (out != null) out.close();
        }

        return Utility.imageToString(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPad(canvas);
    }

    private void drawPad(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        if (image != null) {
            image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            image.draw(canvas);
        }

        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Strokes end up on the pad, so the scroll view around it must not take them.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A tap without movement leaves a dot.
                if (x == lastX && y == lastY)
                    path.lineTo(x + 1, y + 1);
                else
                    path.lineTo(x, y);
                break;
            default:
                return false;
        }

        drawn = true;
        invalidate();
        return true;
    }
}
