/*
 * Swaps standard output for a buffer around Main.main, restoring it in finally even if main
 * throws, then checks the printout holds the service's default toString and its bean name.
 */
package ru.belsanor;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

	@Test
	public void mainPrintsInjectedServiceAndItsName() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.contains(PromotionsService.class.getName() + "@"));
		assertTrue(printed, printed.contains("promotionsService"));
	}
}
