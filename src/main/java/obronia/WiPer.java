/*
 * Reads a tab-separated weighted edge list and a list of query nodes, then scores each query node
 * by summing the weights of every edge that touches it. It repeatedly shuffles the weight column
 * across edges, keeping the endpoints fixed, and recomputes those sums. It counts how often each
 * random score reaches or exceeds the observed one. The count divided by the number of
 * permutations gives P, and P times the number of query nodes, capped at 1, gives the adjusted P;
 * both are written to output.txt. All state lives in static fields, so the call order in main
 * matters.
 */
package obronia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

public class WiPer {

	static int maxNumEdges = 30000;
	/**
	 * Set from the real line counts once files are read; every loop is bounded by numEdges and
	 * numNodes, not by array lengths.
	 */
	static int numEdges = 1;
	static int maxNumNodes = 1000;
	static int numNodes = maxNumNodes;
	static int maxNetFields = 3;

	// network buffers
	static String[][] network = new String[maxNumEdges][maxNetFields];
	/**
	 * Copy of network whose weight column is shuffled on each permutation; columns 0 and 1 stay
	 * aligned with network.
	 */
	static String[][] randomNetwork = new String[maxNumEdges][maxNetFields];

	// query and scores buffers
	static String[] queryList = new String[maxNumNodes];
	/**
	 * Indexed in parallel with queryList and fdrResults, so position i always refers to the same
	 * query node.
	 */
	static Double[] observedDegree = new Double[maxNumNodes];
	static Double[] randomDegree = new Double[maxNumNodes];

	 //gene, nPositives, FDR, FDRcorrected
	static String[][] fdrResults = new String[maxNumNodes][4];

	// number of random permutations
	static int numberPermut = 10000;
	/**
	 * Unseeded, so P values can differ slightly between runs.
	 */
	static Random randNumber = new Random();


	public static void readInputs(){
		String nPer = null;
		String fileName = null;
		String queryFileName = null;
		System.out.print("Enter network file name:   ");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try{
			fileName = br.readLine();
		} catch (IOException ioe) {
			System.out.println( "IO error trying to read your file name!");
			System.exit(1);
		}
		System.out.print("Enter name of file containing query nodes:   ");
		try{
			queryFileName = br.readLine();
		} catch (IOException ioe) {
			System.out.println( "IO error trying to read your query file name!");
			System.exit(1);
		}
		System.out.println("Number of random permutations?:    ");
		try{
			nPer = br.readLine();
			numberPermut = new Integer(nPer); // create integer for nPer
		} catch (IOException ioe) {
			System.out.println("IO error trying to read your inputs!");
			System.exit(1);
		}
		// openQueries also resizes the score buffers, so it must run before any scoring method.
		openNetwork (new File(fileName));
		openQueries(new File(queryFileName));


	}

	public static void openNetwork (File inputFile){

		int linecounter = 0;
		String str;
		String [] entry = new String [maxNumEdges];
		BufferedReader in = null;

		if (inputFile != null)
			try {
				in = new BufferedReader (new FileReader (inputFile));
			}

		catch (Exception e1) { e1.printStackTrace ();}

		try {
			while ( (str = in.readLine ()) != null) {  // more input exists
				// Doubles the buffer when full, for example from 30000 to 60000 slots, so files of
				// any length can be read.
				if (linecounter == entry.length) entry = Arrays.copyOf(entry, 2 * linecounter); // grow buffer
				entry[linecounter] = str;
				linecounter++;
			}

			numEdges = linecounter; // adjust counter to number of real edges
			in.close ();
		}

		catch (Exception e1) {e1.printStackTrace();}

		// Buffers are only replaced when the file is larger; smaller files leave unused trailing
		// rows that the numEdges bound skips.
		if (numEdges > network.length) { // grow network buffers to fit the file
			network = new String[numEdges][maxNetFields];
			randomNetwork = new String[numEdges][maxNetFields];
		}

		String tempTok;

		// parse 3 column file

		for (int i=0; i< numEdges; i++){
			// Tab-separated tokens fill columns 0, 1 and 2 as the two endpoints and the weight;
			// the weight must later parse as a double.
			StringTokenizer st = new StringTokenizer (entry[i],"\t");

			int numberTok;

			numberTok = 0;
			while (st.hasMoreTokens()){
				tempTok = st.nextToken();
				if (!tempTok.equals(null) && (!tempTok.equals("\t")
						|| !tempTok.equals("\n") || !tempTok.equals(" ")))
					network[i][numberTok] = tempTok;
				numberTok+= 1;
			}
		}

	}

	public static void openQueries (File inputFile){

		int linecounter = 0;
		String str;
		String [] entry = new String [maxNumEdges];
		BufferedReader in = null;

		if (inputFile != null)
			try {
				in = new BufferedReader (new FileReader (inputFile));
			}

		catch (Exception e1) { e1.printStackTrace ();}

		try {
			while ( (str = in.readLine ()) != null) {  // more input exists
				if (linecounter == entry.length) entry = Arrays.copyOf(entry, 2 * linecounter); // grow buffer
				entry[linecounter] = str;
				linecounter++;
			}

			numNodes = linecounter; // adjust counter to number of query nodes
			in.close ();
		}

		catch (Exception e1) {e1.printStackTrace();}

		if (numNodes > queryList.length) { // grow query and scores buffers to fit the file
			queryList = new String[numNodes];
			observedDegree = new Double[numNodes];
			randomDegree = new Double[numNodes];
			fdrResults = new String[numNodes][4];
		}

		String tempTok;

		// parse 1 column file

		for (int i=0; i< numNodes; i++){
			StringTokenizer st = new StringTokenizer (entry[i],"\t");

			// Every token overwrites the previous one, so the last token on a line becomes the
			// query name; for example, "A\tB" stores B.
			while (st.hasMoreTokens()){
				tempTok = st.nextToken();
				if (!tempTok.equals(null) && (!tempTok.equals("\t")
						|| !tempTok.equals("\n") || !tempTok.equals(" ")))
					queryList[i] = tempTok;
			}
		}

	}

	// computes observed scores
	public static void observedDegree(){
		double counter=0;

		for (int i=0; i< numNodes; i++){
			counter=0;
			for (int j=0; j<numEdges; j++){
				// Matching either endpoint treats edges as undirected; for example, edges A-B 0.5
				// and C-A 2 give A a score of 2.5, and a self-loop is added once.
				if (queryList[i].equals(network[j][0]) 	|| queryList[i].equals(network[j][1])) {
					counter+= new Double (network[j][2]).doubleValue();
					observedDegree[i]= new Double (counter);
				}
			}
			// Ensures a score exists even with no matching edge, because the comparison step
			// unboxes these values.
			if (counter==0.0){
				observedDegree[i]= new Double ("0.0");
			}
		}
	}

	// permutes edge weights
	public static void permuteNetwork(){

		int randomEdge=0;
		// Restores the original weights before every shuffle, so each permutation starts from the
		// input order rather than from the previous shuffle.
		initializeRandomBuffer();
		String temp;

		for (int i=0; i<numEdges; i++){
			// Swapping with a random index only moves existing weights, so the multiset of weights
			// and the total network weight never change.
			randomEdge= randNumber.nextInt(numEdges);
			temp = randomNetwork[i][2];
			randomNetwork[i][2]= randomNetwork[randomEdge][2];
			randomNetwork[randomEdge][2]= temp;
		}
	}

	public static void initializeRandomBuffer(){
		for (int i=0; i< numEdges; i++){
			randomNetwork[i][0] = network[i][0];
			randomNetwork[i][1] = network[i][1];
			randomNetwork[i][2] = network[i][2];
		}

	}

	// computes random scores
	public static void randomDegreeCompute(){
		double counter=0;
		// scan randomized network to compute RND scores
		for (int i=0; i< numNodes; i++){
			counter=0.0;
			for (int j=0; j<numEdges; j++){
				if (queryList[i].equals(randomNetwork[j][0]) || queryList[i].equals(randomNetwork[j][1])) {
					counter+= new Double (randomNetwork[j][2]).doubleValue();
					randomDegree[i]= new Double (counter);
				}
			}
			if (counter==0.0){
				randomDegree[i]= new Double ("0");
			}
		}
	}

	// after each permutation compare observed and random query score
	public static void compareObservedRandom(){
		double currentPositiveCount=0;

		for (int i=0; i<numNodes; i++){
			// Ties count as positives; the running count is stored as text in column 1, so it is
			// parsed, incremented and written back.
			if (randomDegree[i] >= observedDegree[i]){
				currentPositiveCount= (new Double(fdrResults[i][1]).doubleValue())+ 1;
				fdrResults[i][1]= new Double (currentPositiveCount).toString();
			}
		}
	}

	public static void calculateFDR(){

		double fdr = 1;
		double correctedFDR = 1;

		for (int i=0; i<numNodes;i++){
			// For example, 30 positives over 10000 permutations gives P = 0.003; with 50 query
			// nodes the adjusted value is 0.15.
			fdr = new Double(fdrResults[i][1]).doubleValue()/numberPermut;
			fdrResults[i][2] = new Double(fdr).toString();
			correctedFDR = fdr * numNodes;
			if(correctedFDR < 1)
				fdrResults[i][3] = new Double(correctedFDR).toString();
			if(correctedFDR >= 1)
				fdrResults[i][3] = "1.0"; // cap at 1
		}
	}

	public static void initFDRbuffer (){
		// Each row starts with the query name, zero positives, and P and adjusted P of 1.0, so
		// compareObservedRandom can parse column 1 from the first permutation.
		double numPositives = 0; // count of total number of positives as random >= observed
		double fdr = 1;
		double correctedFDR = 1;

		for (int i=0; i<numNodes;i++){
			fdrResults[i][0] = queryList[i];
			fdrResults[i][1] = new Double(numPositives).toString();
			fdrResults[i][2] = new Double(fdr).toString();
			fdrResults[i][3] = new Double(correctedFDR).toString();
		}
	}

	public static void saveResults (File output){
		BufferedWriter out = null;
		if (output != null)
			try {
				out = new BufferedWriter (new FileWriter (output));

				PrintWriter outputFile = new PrintWriter (out);

				outputFile.println("gene" + "\t" + "observedWNCscore" + "\t" + "falsePositiveScoreCount" + "\t" + "P" + "\t" + "AdjustedP");
				// Column order follows the header: name, observed score, positive count, P and
				// adjusted P.
				for (int j = 0; j < numNodes; j++) // writes one line for each query node
					outputFile.println( fdrResults[j][0] + "\t" +
							observedDegree[j] + "\t" +
							fdrResults[j][1] + "\t" +
							fdrResults[j][2] + "\t" +
							fdrResults[j][3]);

				outputFile.close ();

			}
		catch (IOException e1) { e1.printStackTrace ();}
	}



	public static void main(String args[]){

		readInputs();
		observedDegree();
		initFDRbuffer ();

		// Each iteration must shuffle, rescore and then compare, because compareObservedRandom
		// reads the randomDegree values just computed.
		for (int i=0; i<numberPermut; i++){
			permuteNetwork();
			randomDegreeCompute();
			compareObservedRandom();
			System.out.println("Computing...permutation:\t" + (i+1));
		}

		calculateFDR();

		// The file name is relative, so output.txt lands in the working directory and replaces any
		// existing file there.
		saveResults(new File("output.txt"));

		System.out.println();
		System.out.println(" ** Analysis completed. Results in output.txt ***\t");

	}
}
