/*
 * A TextView in the system sans-serif face.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the system's sans-serif face.
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context) {
		this(context, null);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps the bold or italic style the attributes set, and uses normal when no typeface was
		// set.
		setTypeface(Typeface.create("sans-serif", getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle()));
	}
}
