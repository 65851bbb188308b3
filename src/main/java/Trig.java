/**
 * Fixed-point trigonometry for aimed and ring shots. Angles are radians in 16.16 fixed point
 * (65536 = 1.0), and so are the sines and cosines returned.
 */
public final class Trig {
	/**
	 * Puts an int into the game's 8-bit fixed point.
	 */
	static int fromInt(int value) {
		return value << 8;
	}

	/**
	 * Drops the 16 fraction bits of a 16.16 value.
	 */
	static int toFixed(int value) {
		return value >> 16;
	}

	static int cosFixed(int angle) {
		return (int) (Math.cos(angle / 65536.0) * 65536.0);
	}

	static int sinFixed(int angle) {
		return (int) (Math.sin(angle / 65536.0) * 65536.0);
	}

	/**
	 * Angle of the vector (dx, dy), from -pi to pi. CLDC has no Math.atan, so the first octant uses
	 * the approximation atan(z) = pi/4 z + 0.273 z (1 - z) for z from 0 to 1, off by at most about
	 * 0.004 radians, and the other octants are mirrored from it.
	 */
	static int atan2Fixed(int dy, int dx) {
		double x = Math.abs((double) dx);
		double y = Math.abs((double) dy);
		if (x == 0.0 && y == 0.0) {
			return 0;
		}

		double z = x >= y ? y / x : x / y;
		double angle = Math.PI / 4 * z + 0.273 * z * (1.0 - z);
		if (y > x) {
			angle = Math.PI / 2 - angle;
		}

		if (dx < 0) {
			angle = Math.PI - angle;
		}

		if (dy < 0) {
			angle = -angle;
		}

		return (int) (angle * 65536.0);
	}
}
