/*
 * Tests the two network kinds. NetWorkSMT keeps its weights as named z3 reals and builds the
 * assertions that search for them; NetWorkTrain holds BigDecimal weights and trains them on
 * counterexample pairs. The last test links Boogieamp, Util's z3 file and training: get a
 * counterexample, train on it, add its constraint, and expect z3 to find no further
 * counterexample.
 */
package net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import boogie.controlflow.CfgVariable;

import boogieamp.Boogieamp;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import main.ProgramsTest;
import main.Util;

import matrix.Matrix;
import matrix.MatrixBigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NetWorkTest {
	static ArrayList<CfgVariable> Variables(String... names) {
		ArrayList<CfgVariable> result = new ArrayList<CfgVariable>();
		for (String name : names)
			result.add(new CfgVariable(name));
		return result;
	}

	static Matrix Column(int... values) {
		BigDecimal[][] cells = new BigDecimal[values.length][1];
		for (int i = 0; i < values.length; i++)
			cells[i][0] = new BigDecimal(values[i]);
		return new MatrixBigDecimal(values.length, 1, cells);
	}

	/**
	 * Joins every layer's W and b text, so any change to a weight changes the result.
	 */
	static String Weights(NetWorkTrain nt) {
		String result = "";
		for (LayerTrain layer : nt.layer)
			result += layer.W + "|" + layer.b;
		return result;
	}

	@Test
	void coefficientsKeepOneOrderInNamesFunctionCallsAndUpdate() {
		NetWorkSMT nt = new NetWorkSMT(new int[]{2, 2, 1}, Variables("x", "y"), "network", "a");
		// Names run layer by layer and neuron by neuron: a neuron's weights in column order, then
		// its bias.
		List<String> names = List.of("W1!0!0", "W1!0!1", "b1!0", "W1!1!0", "W1!1!1", "b1!1", "W2!0!0", "W2!0!1", "b2!0");
		assertEquals(names, nt.GetCoefficientsForZ3());
		String parameters = "";
		for (String name : names)
			parameters += " (" + name + " Real)";
		// All coefficients come first as Real parameters, then one Int input per variable, and the
		// result is Real.
		assertTrue(nt.ToZ3CodeForCoefficient().startsWith("(define-fun network (" + parameters + " (var0 Int) (var1 Int)) Real\r\n"));
		ArrayList<String>[] pair = new ArrayList[]{new ArrayList<String>(List.of("5", "(- 1)")), new ArrayList<String>(List.of("4", "0"))};
		// pair[0] is the state before the pass and pair[1] the state after it, so the assertion
		// asks network before minus network after to be at least 0.01.
		assertEquals("(assert (>= (- (network " + String.join(" ", names) + " 5 (- 1) ) (network " + String.join(" ", names) + " 4 0 )) 0.01))\r\n",
				nt.UpdateCounterExampleForCoefficient("", pair));
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++)
			values.add(i + ".0");
		// The value i.0 goes to name i of the list above, so W1!1!0 (index 3) gets 3.0, b1!1 gets
		// 5.0, W2!0!1 gets 7.0 and b2!0 gets 8.0.
		nt.UpdateCoefficient(values);
		// Both layer chains must take the update.
		for (LayerSMT layer : List.of(nt.layer, nt.layer_)) {
			assertEquals("3.0", layer.W.GetZ3Value(1, 0));
			assertEquals("5.0", layer.b.GetZ3Value(1, 0));
			assertEquals("7.0", layer.next.W.GetZ3Value(0, 1));
			assertEquals("8.0", layer.next.b.GetZ3Value(0, 0));
		}
	}

	@Test
	void trainingOnLastCounterexampleMakesNetworkDrop() {
		NetWorkTrain nt = new NetWorkTrain(new int[]{2, 2, 2, 1}, Variables("x", "y"), "", "");
		// The copies x = 2, y = 0 are the state before the pass and x = 1, y = 1 the state after.
		// After training, the output must drop by at least Delta squared between them.
		nt.trainByLastCounterExample(Map.of("x", "1", "y", "1", "x_copy_1", "2", "y_copy_1", "0"), 1);
		BigDecimal drop = ((BigDecimal)nt.Forward(Column(2, 0)).GetMatrixValue(0, 0)).subtract((BigDecimal)nt.Forward(Column(1, 1)).GetMatrixValue(0, 0));
		assertTrue(drop.compareTo(nt.Delta.pow(2)) >= 0, drop.toString());
	}

	@Test
	void errorIsClampedAtZeroForPairThatAlreadyDrops() {
		NetWorkTrain nt = new NetWorkTrain(new int[]{1, 1, 1}, Variables("x"), "", "");
		String weights = Weights(nt);
		// The pair 5 then 1 already drops, so the error is held at zero and no weight moves.
		// Swapping it gives an error of exactly 4.01 and changes the weights.
		nt.Update_Weight_Bias(nt.Forward(Column(5)), nt.Forward_(Column(1)));
		assertEquals(0, ((BigDecimal)nt.Error.GetMatrixValue(0, 0)).signum());
		assertEquals(weights, Weights(nt));
		nt.Update_Weight_Bias(nt.Forward(Column(1)), nt.Forward_(Column(5)));
		assertEquals(0, new BigDecimal("4.01").compareTo((BigDecimal)nt.Error.GetMatrixValue(0, 0)));
		assertNotEquals(weights, Weights(nt));
	}

	@Test
	void drawsBothKindsOfNetwork(@TempDir Path dir) throws Exception {
		for (NetWork nt : List.of(new NetWorkSMT(new int[]{2, 2, 1}, Variables("x", "y"), "network", "a"),
				new NetWorkTrain(new int[]{2, 2, 1}, Variables("x", "y"), "network", "a"))) {
			// Deleting the png first makes the size check see a file from this run only.
			Files.deleteIfExists(dir.resolve("net.png"));
			nt.ToDotFile(dir + "/net.dot");
			// Input nodes are labelled with the variable names.
			assertTrue(Files.readString(dir.resolve("net.dot")).contains("node_0_1 [label = \"y\"]"));
			Util.InvokeDot(dir + "/net.dot", dir + "/net.png");
			assertTrue(Files.size(dir.resolve("net.png")) > 0);
		}
	}

	@Test
	void z3CounterexampleTrainsConcreteNetwork(@TempDir Path dir) throws Exception {
		Boogieamp program = new Boogieamp(ProgramsTest.ROOT.resolve("examples/countdown.bpl").toString(), "main");
		program.GenerateRequiedInformationOfProgram("a", "body");
		NetWorkTrain nt = new NetWorkTrain(new int[]{1, 1, 1}, program.variables, "network", "a");
		// A network that does not depend on x cannot drop, so z3 has a counterexample.
		nt.layer[0].W = nt.layer_[0].W = new MatrixBigDecimal(BigDecimal.ZERO);
		String file = dir + "/train.smt2";
		Util.GenerateZ3File("", program, nt, file);
		ArrayList<Integer>[] pair = Util.InvokeZ3ForTrainGetCounterexample(file, "10000");
		assertEquals(Util.Z3_GETCOUNTEREXAMPLE_SAT, Util.Z3_STATE);
		// The after value is the before value minus one, matching countdown's body x - 1.
		assertEquals(pair[0].get(0) - 1, pair[1].get(0));
		nt.Train(pair);
		BigDecimal drop = ((BigDecimal)nt.Forward(Column(pair[0].get(0))).GetMatrixValue(0, 0)).subtract((BigDecimal)nt.Forward(Column(pair[1].get(0))).GetMatrixValue(0, 0));
		assertTrue(drop.compareTo(nt.Delta.pow(2)) >= 0, drop.toString());
		String condition = Util.UpdateCounterExampleCondition("", pair);
		// The condition stores each counterexample value into the condition arrays and asks the
		// network output to drop by at least 0.01 between them.
		assertEquals("(assert (let ((condition (store condition 0 " + pair[0].get(0) + ")) (primecondition (store primecondition 0 " + pair[1].get(0)
				+ "))) (>= (- (network condition) (network primecondition)) 0.01)))\r\n", condition);
		Util.GenerateZ3File(condition, program, nt, file);
		// With this condition added after training, the test expects z3 to find no further
		// counterexample.
		Util.InvokeZ3ForTrainGetCounterexample(file, "10000");
		assertEquals(Util.Z3_GETCOUNTEREXAMPLE_UNSAT, Util.Z3_STATE);
	}
}
