/*
 * An integer rectangle with tests for edge contact and overlap, plus copying, moving and stream
 * storage of its four fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Rect {
	public int x, y, width, height;
	private int margin = 3;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean overlapsLeftEdge(Rect other, boolean direction) {
		boolean result = false;
		// True when other straddles this rectangle's left edge, starting strictly left of x and
		// reaching at least x, and the vertical spans overlap as overlapsRange defines.
		if (other.x + other.width >= x) {
			if (other.x < x) {
				result = overlapsRange(other.y, other.y + other.height, y, y+height, false);
			}
		}
		return result;
	}

	public boolean overlapsRightEdge(Rect other, boolean direction) {
		boolean result = false;
		if (other.x <= x + width) {
			if (other.x + other.width > x + width) {
				result = overlapsRange(other.y, other.y + other.height, y, y+height, false);
			}
		}
		return result;
	}

	/**
	 * Bounds may come in either order: isBetween(5, 10, 0, true) is true.
	 */
	public boolean isBetween(int index, int min, int max, boolean inclusive) {
		if (inclusive) {
			return (index >= min && index <= max) || (index >= max && index <= min);
		} else {
			return (index > min && index < max) || (index > max && index < min);
		}
	}

	/**
	 * With inclusive false, spans that only touch at an end, such as 0..10 and 10..20, do not
	 * overlap; equal spans do.
	 */
	private boolean overlapsRange(int min1, int max1, int min2, int max2, boolean inclusive) {
		return (min1 == min2 && max1 == max2)
				|| isBetween(min1, min2, max2, inclusive) || isBetween(max1, min2, max2, inclusive)
				|| isBetween(min2, min1, max1, inclusive) || isBetween(max2, min1, max1, inclusive);
	}

	/**
	 * Counts a hit when a corner of subject lies in this rectangle, edges included, or when
	 * subject spans the full width or height while one of its other edges lies inside. Touching
	 * edges count: (0,0,10,10) and (10,0,5,5) meet at x 10.
	 */
	public boolean intersects(Rect subject) {
		return (isBetween(subject.x, x, x + width, true) && isBetween(subject.y, y, y + height, true))
				|| (isBetween(subject.x + subject.width, x, x + width, true) && isBetween(subject.y, y, y + height, true))
				|| (isBetween(subject.x, x, x + width, true) && isBetween(subject.y + subject.height, y, y + height, true))
				|| (isBetween(subject.x + subject.width, x, x + width, true) && isBetween(subject.y + subject.height, y, y + height, true))
				|| (!isBetween(subject.x, x, x + width, true) && !isBetween(subject.x + subject.width, x, x + width, true)
					&& (isBetween(subject.y, y, y + height , true) || isBetween(subject.y + subject.height, y, y + height , true)))
				|| (!isBetween(subject.y, y, y + height , true) && !isBetween(subject.y + subject.height, y, y + height , true)
					&& (isBetween(subject.x, x, x + width, true) || isBetween(subject.x + subject.width, x, x + width, true)))
				;
	}

	public boolean overlaps(Rect other) {

		// Both directions are needed: a small rectangle inside a large one holds no corner of the
		// large one, so only the reverse call finds the overlap.
		return intersects(other) || other.intersects(this);
	}

	public void translate(int tx, int ty) {
		this.x += tx;
		this.y += ty;
	}

	public void copyFrom(Rect other) {
		this.x = other.x;
		this.y = other.y;
		this.width = other.width;
		this.height = other.height;
	}

	/**
	 * Writes x, y, width and height in that order, which read expects.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(x);
		dos.writeInt(y);
		dos.writeInt(width);
		dos.writeInt(height);
	}

	public void read(DataInputStream dis) throws IOException {
		x = dis.readInt();
		y = dis.readInt();
		width = dis.readInt();
		height = dis.readInt();
	}
}
