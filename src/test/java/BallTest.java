/*
 * Checks Ball's cushion bounces and friction: one time_go step at each edge must reverse the
 * velocity and set prev to -1, and with mu 0.5 the speed halves each step until the ball stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BallTest
{
	@Test public void cushionsTurnIncomingBallsAndFrictionStopsSlowOnes()
	{
		Ball b = new Ball();
		b.r = 8;
		Ball.mu = 1.0;
		// Rows are x, y, vx, vy: a ball at each cushion moving into it.
		for(int[] c : new int[][]{{0, 100, -1, 0}, {240, 100, 1, 0}, {100, 0, 0, -1}, {100, 310, 0, 1}}){
			b.init(c[0], c[1]);
			b.prev = 3;
			b.vx = c[2];
			b.vy = c[3];
			b.time_go();
			assertTrue(b.vx == -c[2] && b.vy == -c[3] && b.prev == -1);
		}
		b.init(100, 100);
		b.vx = 0.1;
		b.time_go();
		assertTrue(b.is_moving());
		Ball.mu = 0.5;
		b.init(0, 100);
		b.vx = -1;
		b.time_go();
		// The bounce turns -1 into 1, and mu 0.5 halves it to 0.5.
		assertEquals(0.5, b.vx, 0);
		b.time_go();
		assertEquals(0.25, b.vx, 0);
		b.time_go();
		assertFalse(b.is_moving());
	}
}
