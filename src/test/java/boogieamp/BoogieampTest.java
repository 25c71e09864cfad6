/*
 * Runs Boogieamp against the z3 binary. Read builds the object for procedure main and generates
 * its body function and guards, and Pass turns them into a query on concrete start values. Each
 * test then compares z3's printed lines. Util.PROGRAM_STATE is static and shared, so the tests set
 * or restore it themselves.
 */
package boogieamp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import boogie.controlflow.CfgVariable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import main.ProgramsTest;
import main.Util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BoogieampTest {
	/** Asks z3 for the state after one pass and both guards, starting from the given cells. */
	static List<String> Pass(Path dir, Boogieamp program, int... cells) throws Exception {
		// z3 prints the check-sat answer, then one line per requested cell of (body a), then the
		// guard before the pass and the guard after it, which is the order of every expected list
		// below.
		String query = program.Z3Code + "(declare-const a (Array Int Int))";
		String evals = "";
		for (int i = 0; i < cells.length; i++) {
			// Cell i holds variable i in the order of program.variables; cells not given stay
			// unconstrained.
			query += "(assert (= (select a " + i + ") " + cells[i] + "))";
			evals += "(eval (select (body a) " + i + "))";
		}
		query += "(check-sat)" + evals + "(eval " + program.stringOfLoopCondition[0] + ")(eval " + program.stringOfLoopCondition[1] + ")";
		Files.writeString(dir.resolve("pass.smt2"), query);
		return Util.Invoke("z3 -smt2 " + dir.resolve("pass.smt2"));
	}

	static Boogieamp Read(Path file) {
		Boogieamp program = new Boogieamp(file.toString(), "main");
		// The constructor only ever sets the error state, so this fails if an earlier test left it
		// set.
		assertEquals(Util.PROGRAM_STATE_SAFE, Util.PROGRAM_STATE);
		program.GenerateRequiedInformationOfProgram("a", "body");
		return program;
	}

	@Test
	void countdownPassLowersItsVariable(@TempDir Path dir) throws Exception {
		Boogieamp program = Read(ProgramsTest.ROOT.resolve("examples/countdown.bpl"));
		assertEquals(List.of("x"), program.variables.stream().map(CfgVariable::getVarname).toList());
		assertEquals("(define-fun body ((a (Array Int Int))) (Array Int Int) (store a 0 (let ((x (select a 0))) (- x 1))))\r\n", program.Z3Code);
		// Tracing x: 5 gives 4 with the guard true both times, while 1 gives 0 and the guard is
		// false after the pass.
		assertEquals(List.of("sat", "4", "true", "true"), Pass(dir, program, 5));
		assertEquals(List.of("sat", "0", "true", "false"), Pass(dir, program, 1));
		// a variable named like the array must not hide it inside the body function
		program = Read(Files.writeString(dir.resolve("a.bpl"), "procedure main() { var a, b: int; while (a > b) { a := a - 1; } }"));
		// With a = 5 and b = 2, a becomes 4 and b stays 2, and a > b holds before and after.
		assertEquals(List.of("sat", "4", "2", "true", "true"), Pass(dir, program, 5, 2));
	}

	@Test
	void branchesOfBodyMergeIntoOnePass(@TempDir Path dir) throws Exception {
		// Besides the loop, the text holds an earlier procedure, contracts, statements before the
		// loop, invariants, comments, an else-if chain and an if-then-else expression in the body.
		Path file = Files.writeString(dir.resolve("p.bpl"), "procedure other() { }\n"
				+ "procedure main(p: int) returns (r: int)\n  requires p >= 0;\n  modifies g;\n{\n  var x, y: int;\n  var z: int;\n"
				+ "  havoc x; assume x > 0; assert true; // comment\n"
				+ "  while (x > 0 && !(y == 3)) invariant x >= 0; invariant true;\n  {\n"
				+ "    if (y > 5) { x := x - 1; } else if (y < -5) { x := x - 2; } else { x := if p > 0 then x - 3 else -x; }\n"
				+ "    /* two steps */ z := y * 2 + -1; y := z;\n  }\n  return;\n}\n");
		Boogieamp program = Read(file);
		assertEquals(List.of("p", "x", "y", "z"), program.variables.stream().map(CfgVariable::getVarname).toList());
		// With p = 1, x = 10, y = 7, z = 0: y > 5 lowers x to 9, then z = 7 * 2 - 1 = 13 and y =
		// 13, and the guard holds at both ends.
		assertEquals(List.of("sat", "1", "9", "13", "13", "true", "true"), Pass(dir, program, 1, 10, 7, 0));
		// With y = -6 the else-if lowers x by 2 to 8 and z = -13, which z3 writes as (- 13).
		assertEquals(List.of("sat", "1", "8", "(- 13)", "(- 13)", "true", "true"), Pass(dir, program, 1, 10, -6, 0));
		// With y = 1 neither branch applies and p = 0 picks -x, so x = -10 and the guard fails
		// after the pass.
		assertEquals(List.of("sat", "0", "(- 10)", "1", "1", "true", "false"), Pass(dir, program, 0, 10, 1, 0));
	}

	@Test
	void everyUnreadableProgramSetsErrorState(@TempDir Path dir) throws Exception {
		// Only the error state is checked, not which check raised it.
		String[] programs = {
				"procedure main() { var x: int; while (x > 0) { x := x - ; } }",
				"procedure main() { var x: int; x := 1; }",
				"procedure other() { var x: int; while (x > 0) { x := x - 1; } }",
				"procedure main() { var x: int; while (x > 0) { havoc x; } }",
				"procedure main() { var x: int; while (x > 0) { y := x; } }",
				"procedure main() { var x: bool; while (x) { x := false; } }",
				"procedure main() { var x: int; while (x > 0 && x < 5 || x > 9) { x := x - 1; } }",
				"procedure main() { var x: int; L: while (x > 0) { call x := f(x); } }"};
		for (String text : programs) {
			// Reset first so a state left by the previous text cannot satisfy this one's check.
			Util.PROGRAM_STATE = Util.PROGRAM_STATE_SAFE;
			new Boogieamp(Files.writeString(dir.resolve("bad.bpl"), text).toString(), "main");
			assertEquals(Util.PROGRAM_STATE_ERROR, Util.PROGRAM_STATE, text);
		}
		Util.PROGRAM_STATE = Util.PROGRAM_STATE_SAFE;
		new Boogieamp(dir.resolve("missing.bpl").toString(), "main");
		assertEquals(Util.PROGRAM_STATE_ERROR, Util.PROGRAM_STATE);
		Util.PROGRAM_STATE = Util.PROGRAM_STATE_SAFE;
	}
}
