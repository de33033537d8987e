package pl.bramevex.myconf.venue.data;

import android.graphics.Point;

import java.io.Serializable;

/**
 * A hotspot's area on a venue map: a polygon in the map image's pixels, read from the text
 * "x,y x,y ...".
 */
public class Polygon implements Serializable {

	private final int[] xs;
	private final int[] ys;

	public Polygon(String area) {
		String[] points = area.trim().split("\\s+");
		xs = new int[points.length];
		ys = new int[points.length];
		for (int i = 0; i < points.length; i++) {
			String[] point = points[i].split(",");
			xs[i] = Integer.parseInt(point[0].trim());
			ys[i] = Integer.parseInt(point[1].trim());
		}
	}

	/** Whether the point lies inside the polygon (even-odd rule). */
	public boolean contains(Point point) {
		boolean inside = false;
		for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
			if ((ys[i] > point.y) != (ys[j] > point.y)
					&& point.x < (double) (xs[j] - xs[i]) * (point.y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
				inside = !inside;
			}
		}
		return inside;
	}
}
