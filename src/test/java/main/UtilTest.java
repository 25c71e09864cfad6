/*
 * Each test either runs a real tool (z3, glpsol, bash) or writes the file a reader expects, then
 * compares what Util returns together with Util.Z3_STATE or Util.PROGRAM_STATE. Every static field
 * a test changes is put back in finally or in ResetState, since later tests read the same fields.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import boogie.controlflow.expression.CfgBinaryExpression;
import boogie.controlflow.expression.CfgBooleanLiteral;
import boogie.controlflow.expression.CfgExpression;
import boogie.controlflow.expression.CfgIdentifierExpression;
import boogie.controlflow.expression.CfgIfThenElseExpression;
import boogie.controlflow.expression.CfgIntegerLiteral;
import boogie.enums.BinaryOperator;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Util's readers of tool output and its writer of expressions; the working folder is surefire's. */
public class UtilTest {
	@AfterEach
	void ResetState() {
		// Some queries here set the error state on purpose.
		Util.PROGRAM_STATE = Util.PROGRAM_STATE_SAFE;
	}

	// z3 answers unknown to this at once, and eval then echoes the name.
	static final String UNKNOWN = "(declare-const x Real)(assert (= (^ 2.0 x) 3.0))(check-sat)(eval x)";

	static String Z3File(Path dir, String text) throws Exception {
		// Each call overwrites the same query file.
		return Files.writeString(dir.resolve("query.smt2"), text).toString();
	}

	@Test
	void readsZ3ValuesOverSeveralLinesNegativeFractionalAndRoots(@TempDir Path dir) throws Exception {
		// w is 123456789012345678901234567890 / 7 = 17636684144620811271604938270 exactly. The
		// stored array comes back from z3 over several lines, the negation as (- ...) and the
		// fraction unreduced.
		ArrayList<?> values = Util.InvokeZ3ForCoefficient(Z3File(dir, "(declare-const w Real)(assert (= w (/ 123456789012345678901234567890.0 7.0)))(check-sat)"
				+ "(eval (store (store (store (store ((as const (Array Int Real)) 0.0) 1 w) 2 w) 3 w) 4 w))(eval (- 0.0 w))(eval (/ 1.0 2.0))"), "10000");
		assertEquals(Util.Z3_GETCOEFFICIENT_SAT, Util.Z3_STATE);
		assertEquals(3, values.size());
		// The whole multi-line let form must arrive as one entry.
		assertTrue(((String)values.get(0)).matches("\\(let \\(\\(a!1 \\(store \\(store \\(store .*\\(store a!1 4 17636684144620811271604938270\\.0\\)\\)"), (String)values.get(0));
		// Values are returned as z3's text, with no parsing.
		assertEquals(List.of("(- 17636684144620811271604938270.0)", "(/ 1.0 2.0)"), values.subList(1, 3));
		// z3 writes an algebraic number over a variable; the value below is in the form that Util reads.
		ArrayList<Integer>[] pair = Util.InvokeZ3ForTrainGetCounterexample(Z3File(dir, "(declare-const n Int)(assert (= n (- 3)))(check-sat)"
				+ "(eval n)(eval (/ 5.0 2.0))(echo \"(root-obj (+ (* 2 (^ 2 2)) (* 16 3)) 2)\")(eval (* n (- 4)))"), "10000");
		// The four evals land alternately in the two lists: the first and third in pair[0], the
		// second and fourth in pair[1]. The value 5/2 comes back as 2.
		assertEquals(List.of(-3, 7), pair[0]);
		assertEquals(List.of(2, 12), pair[1]);
		// The coefficient reader sets Z3_STATE separately for unsat and unknown answers.
		Util.InvokeZ3ForCoefficient(Z3File(dir, "(assert false)(check-sat)"), "10000");
		assertEquals(Util.Z3_GETCOEFFICIENT_UNSAT, Util.Z3_STATE);
		Util.InvokeZ3ForCoefficient(Z3File(dir, UNKNOWN), "10000");
		assertEquals(Util.Z3_GETCOEFFICIENT_UNKNOWN, Util.Z3_STATE);
		Util.InvokeZ3ForTrainGetCounterexample(Z3File(dir, UNKNOWN), "10000");
		assertEquals(Util.Z3_GETCOUNTEREXAMPLE_UNKNOWN, Util.Z3_STATE);
	}

	@Test
	void counterexampleQuerySetsStateForSatUnsatAndError(@TempDir Path dir) throws Exception {
		ArrayList<String>[] pair = Util.InvokeZ3ForSMTGetCounterexample(Z3File(dir, "(declare-const x Int)(assert (> x 4))(assert (< x 6))(check-sat)"
				+ "(eval x)(eval (- x 9))(eval (* x 2))(eval x)"), "10000");
		assertEquals(Util.Z3_GETCOUNTEREXAMPLE_SAT, Util.Z3_STATE);
		// x is forced to 5, so the evals give 5, (- 4), 10 and 5, split alternately into the two
		// lists.
		assertEquals(List.of("5", "10"), pair[0]);
		assertEquals(List.of("(- 4)", "5"), pair[1]);
		Util.InvokeZ3ForSMTGetCounterexample(Z3File(dir, UNKNOWN), "10000");
		assertEquals(Util.Z3_GETCOUNTEREXAMPLE_UNKNOWN, Util.Z3_STATE);
		Util.InvokeZ3ForSMTGetCounterexample(Z3File(dir, "(declare-const x Int)(assert (> x x))(check-sat)"), "10000");
		assertEquals(Util.Z3_GETCOUNTEREXAMPLE_UNSAT, Util.Z3_STATE);
		assertEquals(Util.PROGRAM_STATE_SAFE, Util.PROGRAM_STATE);
		// y is undeclared, so z3 reports an error. The reader then returns null and sets the
		// program error state, which was safe just before.
		assertNull(Util.InvokeZ3ForSMTGetCounterexample(Z3File(dir, "(assert (> y 0))(check-sat)"), "10000"));
		assertEquals(Util.PROGRAM_STATE_ERROR, Util.PROGRAM_STATE);
	}

	@Test
	void invokeReportsMissingToolAndIsNotBlockedByErrorOutput(@TempDir Path dir) throws Exception {
		// A command that cannot start yields the single line error.
		assertEquals(List.of("error"), Util.Invoke(dir + "/no-such-tool"));
		// The script writes a million bytes to standard error before its one line of output.
		// Invoke must consume standard error while the child runs, and the 30-second limit turns a
		// stalled child into a failure instead of a hang.
		Path noisy = Files.writeString(dir.resolve("noisy.sh"), "head -c 1000000 /dev/zero >&2\necho done\n");
		assertEquals(List.of("done"), assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Util.Invoke("bash " + noisy)));
	}

	@Test
	void writesExpressionsInPrefixForm() {
		CfgExpression x = new CfgIdentifierExpression("x");
		CfgExpression one = new CfgIntegerLiteral(BigInteger.ONE);
		CfgExpression greater = new CfgBinaryExpression(BinaryOperator.COMPGT, x, one);
		// Operators go first in the output: not-equal is written as (not (= ...)), and true and
		// false as 1 and 0 under and.
		assertEquals("(> x 1)", Util.ExpressionToString(greater));
		assertEquals("(not (= x 1))", Util.ExpressionToString(new CfgBinaryExpression(BinaryOperator.COMPNEQ, x, one)));
		assertEquals("(ite (> x 1) (- x 1) x)", Util.ExpressionToString(new CfgIfThenElseExpression(greater, new CfgBinaryExpression(BinaryOperator.ARITHMINUS, x, one), x)));
		assertEquals("(and 1 0)", Util.ExpressionToString(new CfgBinaryExpression(BinaryOperator.LOGICAND, new CfgBooleanLiteral(true), new CfgBooleanLiteral(false))));
	}

	@Test
	void setsKnownKeysOfConfigAndKeepsDefaultsWithoutFile() throws Exception {
		Path config = Paths.get("config.properties");
		String path = Util.CPACHECKER_PATH;
		String source = Util.SOURCE_FILE_PATH;
		try {
			// With no config.properties, SetProperties must keep every default.
			Files.deleteIfExists(config);
			Util.SetProperties();
			assertEquals(path, Util.CPACHECKER_PATH);
			assertTrue(Util.USE_NETWORK);
			// Spaces around the equals sign are trimmed. The unknown key and the blank line are
			// ignored, and a key that is absent, such as SOURCE_FILE_PATH, keeps its value.
			Files.writeString(config, "CPACHECKER_PATH = tools/cpa/\nNO_SUCH_KEY=x/\n\nUSE_NETWORK=false\n");
			Util.SetProperties();
			assertEquals("tools/cpa/", Util.CPACHECKER_PATH);
			assertFalse(Util.USE_NETWORK);
			assertEquals(source, Util.SOURCE_FILE_PATH);
		} finally {
			Util.CPACHECKER_PATH = path;
			// True is the value asserted above when no file was present.
			Util.USE_NETWORK = true;
			Files.deleteIfExists(config);
		}
	}

	@Test
	void readsIntVariablesOfControlFlowAutomaton() throws Exception {
		Files.createDirectories(Paths.get("output"));
		// Function parameters a and b, with and without a default, and plain or initialised ints
		// count. The call printInt, z with its call initialiser, and the double d are not in the
		// expected map.
		Files.writeString(Paths.get("output/cfa.dot"), "digraph CFA {\n"
				+ "  1 -> 2 [label=\"int f(int a, int b = 2);\"];\n  2 -> 3 [label=\"int x;\"];\n  3 -> 4 [label=\"int y = -5;\"];\n"
				+ "  4 -> 5 [label=\"printInt(x);\"];\n  5 -> 6 [label=\"int z = f(x);\"];\n  6 -> 7 [label=\"double d;\"];\n}\n");
		assertEquals(Map.of("a", "int", "b", "int", "x", "int", "y", "int"), Util.GetVariables());
	}

	@Test
	void readsLastValueOfEachVariableOfMain(@TempDir Path dir) throws Exception {
		String prefix = Util.RESULT_FILE_PREFIX;
		try {
			Util.RESULT_FILE_PREFIX = dir + "/Counterexample.1.";
			Files.writeString(dir.resolve("Counterexample.1.assignment.txt"),
					"main::x@1: 3\nhelper::y@1: 9\nmain::y@2: -2\nmain::x@3: 5\n");
			assertEquals(Map.of("x", "5", "y", "-2"), Util.GetCounterExample());
		} finally {
			Util.RESULT_FILE_PREFIX = prefix;
		}
	}

	@Test
	void readsColumnsOfGlpsolReport(@TempDir Path dir) throws Exception {
		String path = Util.GLPK_WORK_PATH;
		try {
			Util.GLPK_WORK_PATH = dir + "/";
			// Minimising delt with delt >= 0.1 gives delt = 0.1, and row a then needs _c0 >= 1.1.
			// The expected map holds only the _c names, and main_2.new_delt gets the delt value.
			Files.writeString(dir.resolve(Util.GLPK_PROBLEM_FILE), "var _c0 ;\nvar _c1 ;\nvar delt >= 0.1;\nminimize Termination_Problem_Result :delt;\n"
					+ "s.t. a: _c0 - delt >= 1;\ns.t. b: _c1 = -3;\n");
			Util.Invoke("glpsol -m " + Util.GLPK_WORK_PATH + Util.GLPK_PROBLEM_FILE + " -o " + Util.GLPK_WORK_PATH + Util.GLPK_RESULT_FILE);
			assertEquals(Map.of("_c0", 1.1, "_c1", -3.0), Util.GetCoefficient());
			assertEquals(0.1, main_2.new_delt);
		} finally {
			Util.GLPK_WORK_PATH = path;
		}
	}
}
