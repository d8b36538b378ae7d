/*
 * Reads aapt's R.txt and, by reflection on the compiled R inner classes, checks each int entry's
 * value, gathering lines whose number differs or whose field is absent.
 */
package com.zalnolio.sfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** aapt's R.txt must give every resource the number that the compiled R.java gives it. */
public class RTest {
	@Test
	public void aaptNumbersMatchR() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
		List<String> wrong = new ArrayList<String>();
		for (String line : lines) {
			String[] p = line.trim().split(" ");
			// Lines of any other shape, such as int[] styleable arrays, are skipped.
			if (p.length != 4 || !p[0].equals("int")) continue;
			try {
				int r = Class.forName("com.zalnolio.sfd.R$" + p[1]).getField(p[2]).getInt(null);
				if (r != Integer.decode(p[3])) wrong.add(line);
			} catch (NoSuchFieldException e) {
				wrong.add(line + " (not in R)");
			}
		}
		assertTrue(lines.size() > 200);
		// Comparing with "[]" puts every mismatched line in the failure message.
		assertEquals("[]", wrong.toString());
	}
}
