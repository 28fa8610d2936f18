package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.AndroidImageUtils;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

import java.io.File;
import java.io.IOException;

/**
 * Drawing pad for signatures. Strokes are drawn in black with a finger; the value is the path of a
 * JPEG of the drawing on a white background, written when the value is read.
 */
public class UiScribble extends View implements IFormInput, IValueInput {

    private InputChangeManager mInputHandler = new InputChangeManager();
    private Path mPath = new Path();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // An image set through setInputValue, drawn under the strokes
    private Bitmap mBackground;

    public UiScribble(Context context) {
        super(context);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBackground != null) {
            canvas.drawBitmap(mBackground, 0, 0, null);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                // A tap with no movement still leaves a dot
                mPath.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    public void clear() {
        mPath.reset();
        mBackground = null;
        invalidate();
    }

    /**
     * Loads the image at the given path as the drawing; an empty value clears it.
     */
    @Override
    public void setInputValue(String value, InputChangeSource source) {
        clear();
        if (!TextUtils.isEmpty(value)) {
            mBackground = BitmapFactory.decodeFile(value);
        }
    }

    /**
     * Saves the drawing to a new JPEG in the internal image folder and returns its path, or null
     * when it cannot be written.
     */
    @Override
    public String getInputValue() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // JPEG has no transparency, so the white is painted in
        canvas.drawColor(Color.WHITE);
        draw(canvas);

        try {
            File file = AndroidImageUtils.createImageFile(false);
            AndroidImageUtils.saveBitmap(bitmap, file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e) {
            AndroidLogHelper.d("UiScribble", "Cannot save signature " + e.getMessage());
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public void setInputHint(String hint) {
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setManualInputEnabled(!readOnly);
    }
}
