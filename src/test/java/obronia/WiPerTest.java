/*
 * Tests WiPer through its static fields and its main method. The end-to-end test feeds a network
 * file, a query file and a permutation count through standard input, then reads the rows written
 * to output.txt. The unit tests fill the shared static arrays and counters by hand, then call
 * permuteNetwork, compareObservedRandom or calculateFDR and inspect the arrays those methods
 * update.
 */
package obronia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WiPerTest {

	@Test
	public void mainWritesScoresCountsAndPValues(@TempDir Path dir) throws Exception {
		Path net = Files.writeString(dir.resolve("net.txt"), "a\tb\t1.5\nb\tc\t2.0\n");
		Path query = Files.writeString(dir.resolve("query.txt"), "b\na\nz\n");
		List<String> out = runMain(net, query, 5);
		assertEquals(4, out.size());
		assertEquals("gene\tobservedWNCscore\tfalsePositiveScoreCount\tP\tAdjustedP", out.get(0));
		// b touches both edges and a gets 1.5 or 2.0, so every permutation counts for both
		assertEquals("b\t3.5\t5.0\t1.0\t1.0", out.get(1));
		assertEquals("a\t1.5\t5.0\t1.0\t1.0", out.get(2));
		// a node absent from the network scores 0.0, and 0.0 >= 0.0 in every permutation
		assertEquals("z\t0.0\t5.0\t1.0\t1.0", out.get(3));

		// more edges and query nodes than the initial buffers (30000 and 1000) hold
		net = Files.writeString(dir.resolve("big.txt"), "a\tb\t1.0\n".repeat(30001));
		query = Files.writeString(dir.resolve("bigquery.txt"), "z\n".repeat(1000) + "a\n");
		out = runMain(net, query, 1);
		// Expects one header, 1000 rows for z and one row for a.
		assertEquals(1002, out.size());
		// The score for a is the sum of 30001 edges, each of weight 1.0.
		assertEquals("a\t30001.0\t1.0\t1.0\t1.0", out.get(1001));
	}

	private static List<String> runMain(Path net, Path query, int permutations) throws Exception {
		InputStream stdin = System.in;
		// Main reads three lines in this order: network path, query path, then permutation count.
		System.setIn(new ByteArrayInputStream((net.toAbsolutePath() + "\n" + query.toAbsolutePath() + "\n" + permutations + "\n").getBytes()));
		try {
			WiPer.main(new String[0]);
		} finally {
			// Restores the real standard input so later tests do not read the replaced stream.
			System.setIn(stdin);
		}
		// main writes output.txt to a path relative to the working directory, not into the temp
		// dir.
		return Files.readAllLines(Path.of("output.txt"));
	}

	@Test
	public void permuteNetworkKeepsEndpointsAndWeights() {
		String[][] edges = {{"a", "b", "1"}, {"b", "c", "2"}, {"c", "d", "3"}, {"d", "e", "4"}};
		WiPer.numEdges = edges.length;
		for (int i = 0; i < edges.length; i++)
			WiPer.network[i] = edges[i].clone();
		// A fixed seed makes the shuffle the same on every run.
		WiPer.randNumber = new Random(7);
		WiPer.permuteNetwork();
		String[] weights = new String[edges.length];
		for (int i = 0; i < edges.length; i++) {
			assertEquals(edges[i][0], WiPer.randomNetwork[i][0]);
			assertEquals(edges[i][1], WiPer.randomNetwork[i][1]);
			weights[i] = WiPer.randomNetwork[i][2];
		}
		// Sorting the weights checks that the shuffle only reorders them, so no weight is lost or
		// duplicated.
		Arrays.sort(weights);
		assertArrayEquals(new String[] {"1", "2", "3", "4"}, weights);
	}

	@Test
	public void compareObservedRandomCountsTiesAsPositives() {
		WiPer.numNodes = 2;
		WiPer.observedDegree[0] = 2.0;
		WiPer.observedDegree[1] = 2.0;
		WiPer.randomDegree[0] = 2.0;
		WiPer.randomDegree[1] = 1.0;
		// Both counts start at zero. Node 0 ties its observed score and counts, but node 1's
		// random score is lower and does not.
		WiPer.fdrResults[0][1] = "0.0";
		WiPer.fdrResults[1][1] = "0.0";
		WiPer.compareObservedRandom();
		assertEquals("1.0", WiPer.fdrResults[0][1]);
		assertEquals("0.0", WiPer.fdrResults[1][1]);
	}

	@Test
	public void calculateFDRDividesByPermutationsAndCapsAdjustedP() {
		WiPer.numNodes = 2;
		WiPer.numberPermut = 10;
		WiPer.fdrResults[0][1] = "1.0";
		WiPer.fdrResults[1][1] = "6.0";
		WiPer.calculateFDR();
		// With ten permutations, P is the count divided by 10. The adjusted value doubles 0.1 to
		// 0.2, while 0.6 gives 1.0 rather than 1.2.
		assertEquals("0.1", WiPer.fdrResults[0][2]);
		assertEquals("0.2", WiPer.fdrResults[0][3]);
		assertEquals("0.6", WiPer.fdrResults[1][2]);
		assertEquals("1.0", WiPer.fdrResults[1][3]);
	}
}
