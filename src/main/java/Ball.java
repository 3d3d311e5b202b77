class Ball {

	double x, y, vx, vy;
	int prev, kind, p, state;
	static double mu = 1.0;
	static int x_min = 35, y_min = 45, x_max = 275, y_max = 355;
	int r;
	public boolean is_moving() {
		if (vx != 0) return true;
		if (vy != 0) return true;
		return false;
	}
	public void time_go() {
		x += vx; y += vy;
		// Flipping only when heading into the wall keeps a ball still past the edge from reversing
		// again every step. Any wall hit resets prev to -1.
		if (y >= y_max - r && vy > 0) {vy = -vy; prev = -1;}
		if (y <= y_min + r && vy < 0) {vy = -vy; prev = -1;}
		if (x >= x_max - r && vx > 0) {vx = -vx; prev = -1;}
		if (x <= x_min + r && vx < 0) {vx = -vx; prev = -1;}
		vx *= mu;
		vy *= mu;
		// with friction, stop the ball once its speed drops below 0.25
		if (vx * vx + vy * vy < 0.0625 && mu != 1.0) {vx = 0; vy = 0;}
	}
	public void init(int offset_x, int offset_y) {
		state = 0; p = 0; vx = vy = 0; prev = -1;
		x = offset_x + x_min;
		y = offset_y + y_min;
	}
	
	// checks a point given relative to the table's top-left corner
	public static boolean is_in(short u, short v) {
		if(u < 0) return false;
		if(v < 0) return false;
		// The table interior spans 240 by 310, so both edges count as inside.
		if(u > x_max - x_min) return false;
		if(v > y_max - y_min) return false;
		return true;
	}
}
