/**
 * A position in world pixels, kept mutable so setupLevel can reuse one
 * instance from level to level.
 */
final class Point {
	int x;
	int y;

	Point() {
	}

	Point(int x, int y) {
		set(x, y);
	}

	final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

}
