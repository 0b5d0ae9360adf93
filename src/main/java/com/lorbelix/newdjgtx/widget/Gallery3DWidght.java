/*
 * Gallery whose children are drawn through a per-child matrix from an android.graphics.Camera: the
 * child at the center stays flat, and the others turn about the Y axis and move back in depth in
 * proportion to their distance from the center. Static transformations are enabled in the
 * constructor so the gallery asks getChildStaticTransformation for each child.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 3D画廊：居中的图片正对屏幕，两侧的图片按离中心的距离绕Y轴转开并缩小
 */
@SuppressWarnings("deprecation")
public class Gallery3DWidght extends Gallery {

	private static final int MAX_ROTATION = 60;
	private static final int MAX_ZOOM = -120;
	private Camera mCamera = new Camera();

	public Gallery3DWidght(Context context) {
		this(context, null);
	}

	public Gallery3DWidght(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		// Distance from center in child widths, clamped to -1..1; e.g. a child half its width left
		// of center gives 0.5, which turns it 30 degrees.
		float offset = childWidth == 0 ? 0 : (float) (center - childCenter) / childWidth;
		offset = Math.max(-1f, Math.min(1f, offset));
		mCamera.save();
		Matrix matrix = t.getMatrix();
		// MAX_ZOOM is negative, so this pushes the child away by up to 120 units at offset ±1 and
		// leaves the centered child in place.
		mCamera.translate(0, 0, -MAX_ZOOM * Math.abs(offset));
		mCamera.rotateY(MAX_ROTATION * offset);
		mCamera.getMatrix(matrix);
		// The pre and post translations move the pivot to the child's center, so it turns about
		// its middle rather than its top-left corner.
		matrix.preTranslate(-childWidth / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(childWidth / 2f, child.getHeight() / 2f);
		mCamera.restore();
		return true;
	}
}
