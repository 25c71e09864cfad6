/*
 * Checks how Loop rewrites a C file into copy_<name> with a decrease check in the chosen loop, and
 * how BelviNix writes its linear-program model. SOURCE has two loops, and loop index 2 selects the
 * second. Tests that point Util.GLPK_WORK_PATH at a temporary folder get it back from ResetPath.
 */
package loop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belviNix.BelviNix;

import boogie.controlflow.CfgVariable;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.Util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rankingfunction.Multiplier;

public class LoopTest {
	/**
	 * The first loop is never entered at x = 3; the expected text shows that only the second loop
	 * gets the copy and the check.
	 */
	static final String SOURCE = "int main()\n{\n\tint x = 3;\n\twhile (x > 5) {\n\t\tx = x - 1;\n\t}\n"
			+ "\twhile (x > 0) {\n\t\tif (x > 1) {\n\t\t\tx = x - 1;\n\t\t}\n\t\tx = x - 1;\n\t}\n\treturn 0;\n}\n";

	/**
	 * JUnit makes a new instance for each test by default, so this holds the path from before that
	 * test.
	 */
	final String glpkPath = Util.GLPK_WORK_PATH;

	@AfterEach
	void ResetPath() {
		Util.GLPK_WORK_PATH = glpkPath;
	}

	@Test
	void assertionGoesIntoTheSecondLoopOnly(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("t.c"), SOURCE);
		Loop l = new Loop(2, Map.of("x", "int"), new ArrayList<CfgVariable>(List.of(new CfgVariable("x"))), 2, new int[]{1, 1, 1}, dir + "/", "t.c");
		l.Insert_Assert_Code();
		// The expected text adds a one-input network declaration and __VERIFIER_error, declares
		// x_copy_2 before the loop, copies x at the top of the body, and compares network at the
		// copy with network at x at its end.
		String expected = "double network(int num, int input0);\nextern void __VERIFIER_error() __attribute__ ((__noreturn__));\n"
				+ "int main()\n{\n\tint x = 3;\n\twhile (x > 5) {\n\t\tx = x - 1;\n\t}\n"
				+ "\t\nint x_copy_2;while (x > 0) {\nx_copy_2 = x;\n\t\tif (x > 1) {\n\t\t\tx = x - 1;\n\t\t}\n\t\tx = x - 1;\n"
				+ "\tif(!( network(1,x_copy_2) - network(1,x) >= 0.01)) { __VERIFIER_error(); }\n}\n\treturn 0;\n}\n";
		assertEquals(expected, Files.readString(dir.resolve("copy_t.c")).replace("\r\n", "\n"));
		l.nt.Delta = new BigDecimal("0.2");
		// The expected bound 0.04 is 0.2 squared.
		l.ReplaceAssertion();
		assertEquals(expected.replace(">= 0.01", ">= 0.04"), Files.readString(dir.resolve("copy_t.c")).replace("\r\n", "\n"));
	}

	@Test
	void replacingAssertionChangesNothingElse(@TempDir Path dir) throws Exception {
		// A second variable makes the ranking template hold monomials in both x and y.
		Files.writeString(dir.resolve("t.c"), SOURCE.replace("\tint x = 3;\n", "\tint x = 3;\n\tint y = 0;\n"));
		Util.GLPK_WORK_PATH = dir + "/";
		Loop l = new Loop(2, Map.of("x", "int", "y", "int"), 1, dir + "/", "t.c");
		l.UseNetwork = false;
		l.Insert_Assert_Code();
		String before = Files.readString(dir.resolve("copy_t.c"));
		String oldAssert = l.Old_Assert;
		Map<String, Double> solved = new HashMap<String, Double>();
		// Every coefficient becomes 2.5, so each term of the new assertion prints as (2.5).
		for (String name : l.rf.coefficient.keySet())
			solved.put(name, 2.5);
		l.UpdateCoefficient(solved, 0.5);
		l.ReplaceAssertion();
		assertNotEquals(oldAssert, l.Old_Assert);
		assertTrue(l.Old_Assert.startsWith("assert((") && l.Old_Assert.contains("(2.5) * y_copy_2") && l.Old_Assert.endsWith(" >= 0.5);"), l.Old_Assert);
		// Replacing the old assertion text in the earlier file must give exactly the new file.
		assertEquals(before.replace(oldAssert, l.Old_Assert), Files.readString(dir.resolve("copy_t.c")));
		assertTrue(Files.notExists(dir.resolve("copy_t.c.bak")));
	}

	@Test
	void eachCounterexampleAddsTwoNamedRows(@TempDir Path dir) throws Exception {
		Util.GLPK_WORK_PATH = dir + "/";
		BelviNix lp = new BelviNix(1);
		lp.Init_GLPK_File(Map.of("_c0", 0.0));
		// Counts this process's open file descriptors under /proc, which exists on Linux, to check
		// that AddNewCondition closes whatever it opens.
		int openFiles = new File("/proc/self/fd").list().length;
		Multiplier mul = new Multiplier();
		mul.multiplier.put("x", 2);
		mul.multiplier.put("y", 1);
		// The monomial is x^2 * y. The copies give 4^2 * 1 = 16 and the current values 3^2 * 2 =
		// 18, hence (16.0-18.0) and 16.0; the second call gives 2^2 * 1 = 4 and 1, hence (4.0-1.0)
		// and 4.0.
		lp.AddNewCondition(Map.of("x", "3", "y", "2", "x_copy_1", "4", "y_copy_1", "1"), Map.of(mul, "_c0"));
		lp.AddNewCondition(Map.of("x", "1", "y", "1", "x_copy_1", "2", "y_copy_1", "1"), Map.of(mul, "_c0"));
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
		assertEquals("var _c0 ;\nvar delt >= 0.1;\n\nminimize Termination_Problem_Result :delt; \n\n"
				+ "s.t. cond0:  (16.0-18.0) * (_c0)  - delt >= 1.0E-6; \ns.t. cond0_1 :  (16.0) * (_c0)   >= 1.0E-6; \n"
				+ "s.t. cond1:  (4.0-1.0) * (_c0)  - delt >= 1.0E-6; \ns.t. cond1_1 :  (4.0) * (_c0)   >= 1.0E-6; \n",
				Files.readString(dir.resolve(Util.GLPK_PROBLEM_FILE)).replace("\r\n", "\n"));
	}
}
