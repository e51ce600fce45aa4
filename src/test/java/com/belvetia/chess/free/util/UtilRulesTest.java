/*
 * Checks Notation's square addresses and ChessClock's timing. Row 0 is rank 8 and column 0 is the
 * a-file; a flip mirrors both. Bad addresses and out-of-range coordinates throw ChessException.
 * The clock is driven by idling the main looper through passTime.
 */
package com.belvetia.chess.free.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvetia.chess.free.ChessException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The rules the board rests on: addresses and their flips, and the clocks.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	
	@Test
	public void addressesAndFlips() throws Exception {
		
		assertEquals("a8", Notation.toAddress(0, 0));
		assertEquals("h1", Notation.toAddress(7, 7));
		// Row is 8 minus the rank (8 - 2 = 6), and column is the file's offset from a (e is 4).
		assertArrayEquals(new int[] { 6, 4 }, Notation.toCoordinates("e2"));
		// e2 is (6, 4); flipped it is (1, 3), which is d7.
		assertEquals("d7", Notation.flipAddress("e2"));
		assertEquals("h1", Notation.flipAddress("a8"));
		// Each coordinate becomes 7 minus itself: (0, 2) gives (7, 5).
		assertArrayEquals(new int[] { 7, 5 }, Notation.flipCoordinates(0, 2));
		
		// Null, empty, too short, too long, a file past h, and ranks 9 and 0 must all throw.
		for(String bad : new String[] { null, "", "e", "e22", "i1", "a9", "a0" }) {
			try {
				Notation.toCoordinates(bad);
				fail("accepted " + bad);
			} catch(ChessException expected) {}
		}
		try {
			Notation.toAddress(8, 0);
			fail("accepted row 8");
		} catch(ChessException expected) {}
	}
	
	@Test
	public void clockCountsOnlyWhileRunningAndTakesBonusTime() {
		
		ChessClock clock = new ChessClock(3000L);
		clock.start();
		passTime(10);
		clock.update();
		// The clock counts up from its start value: 3 s plus 10 s gives 13.
		assertEquals(13, clock.getSeconds());
		
		clock.pause();
		passTime(20);
		clock.update();
		// While paused, 20 s pass and nothing is counted.
		assertEquals(13, clock.getSeconds());
		
		clock.addTime(5000L);
		// Bonus time is taken off the count: 13 minus 5 gives 8.
		assertEquals(8, clock.getSeconds());
		
		clock.start();
		passTime(2);
		clock.pause();
		// Pause counts the 2 running seconds without a call to update: 8 plus 2 gives 10.
		assertEquals(10, clock.getSeconds());
		
		// 125 s formats as minutes and zero-padded seconds; negative times get a leading minus.
		assertEquals("2:05", clock.format(125));
		assertEquals("-0:05", clock.format(-5));
	}
	
	private void passTime(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
