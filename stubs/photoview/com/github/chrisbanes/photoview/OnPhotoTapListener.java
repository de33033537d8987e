/*
 * Replacement for the PhotoView library (not served by a registry here): own code written for this
 * app from its callers. See the README's stubs/ section.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Replacement of PhotoView's tap listener (PhotoView is not served by a registry here; see
 * PhotoViewAttacher): a tap on the image, as fractions (0..1) of the drawable's width and height.
 */
public interface OnPhotoTapListener {

	void onPhotoTap(ImageView view, float x, float y);
}
