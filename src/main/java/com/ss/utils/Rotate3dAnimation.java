/*
 * Builds the per-frame matrix with a graphics Camera. initialize creates the camera, and
 * applyTransformation interpolates the angle and depth, applies them to the camera, copies the
 * camera matrix into the transformation and re-centres it.
 */
package com.ss.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about the vertical axis through (centerX, centerY) from fromDegrees to
 * toDegrees. depthZ moves it away from the viewer along the way: with reverse it goes from 0 to
 * depthZ, otherwise it comes back from depthZ to 0.
 */
public class Rotate3dAnimation extends Animation {
	private final float fromDegrees, toDegrees;
	private final float centerX, centerY;
	private final float depthZ;
	private final boolean reverse;
	/**
	 * Created in initialize; applyTransformation also creates one if initialize was not called
	 * first.
	 */
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (camera == null)
			camera = new Camera();
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		// With depthZ 100 at interpolatedTime 0.25, reverse gives 25 and otherwise 75.
		float z = reverse ? depthZ * interpolatedTime : depthZ * (1f - interpolatedTime);
		Matrix matrix = t.getMatrix();

		// save and restore around the changes keep each frame independent, so translations and
		// rotations do not build up from frame to frame.
		camera.save();
		camera.translate(0f, 0f, z);
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// The camera turns about the origin; the translations move the axis to the centre.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
