/*
 * Starts main classes in a child JVM and checks their printed verdicts and the files they leave in
 * a temporary folder. Examples and stub tools come from the project folder. The child only sees
 * target/classes, so the main code must be compiled first, and gcc must be installed for
 * AssertCompiles.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each program as a user does: a child java in a temporary working folder. */
public class ProgramsTest {
	/**
	 * An empty basedir made absolute is the current working folder.
	 */
	public static final Path ROOT = Paths.get(System.getProperty("basedir", "")).toAbsolutePath();

	/** Standard output of mainClass run in dir; Log's lines go to standard error and are dropped. */
	static String Run(Path dir, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", ROOT.resolve("target/classes").toString(), mainClass));
		command.addAll(List.of(args));
		// Standard error is discarded so it cannot fill a pipe. Standard output is read to the end
		// before waiting, so the child never blocks on it.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(process.getInputStream().readAllBytes());
		// waitFor returns false if the child is still running after five minutes, which fails the
		// test.
		assertTrue(process.waitFor(5, TimeUnit.MINUTES));
		return out.trim();
	}

	@Test
	void mainAnswersForProvableUnchangedAndBadInput(@TempDir Path dir) throws Exception {
		// The stub is linked into the child's working folder under the name C2Boogie.
		Files.createSymbolicLink(dir.resolve("C2Boogie"), ROOT.resolve("stubs/C2Boogie"));
		Files.writeString(dir.resolve("loop.c"), "int main() { int x; while (x > 0) x--; }\n");
		// The expected verdicts: TABOL_TRUE for countdown, TABOL_UNKNOWN for unchanged, and
		// TABOL_ERROR for the C file and for no argument.
		assertEquals("TABOL_TRUE", Run(dir, "main.Main", ROOT.resolve("examples/countdown.bpl").toString()));
		assertEquals("TABOL_UNKNOWN", Run(dir, "main.Main", ROOT.resolve("examples/unchanged.bpl").toString()));
		assertEquals("TABOL_ERROR", Run(dir, "main.Main", "loop.c"));
		assertEquals("TABOL_ERROR", Run(dir, "main.Main"));
	}

	/** The example of examples/loop, with its config of folder sub and the verifier's absolute path. */
	static Path Example(Path dir, String sub) throws Exception {
		Files.createDirectories(dir.resolve("output"));
		Files.createDirectories(dir.resolve(sub));
		Files.copy(ROOT.resolve("examples/loop/output/test.c"), dir.resolve("output/test.c"));
		String config = Files.readString(ROOT.resolve("examples/loop").resolve(sub).resolve("config.properties"));
		// In a Java regex the dot does not match a line break, so only the rest of the
		// CPACHECKER_PATH line is replaced, with a trailing slash.
		Files.writeString(dir.resolve(sub).resolve("config.properties"),
				config.replaceAll("CPACHECKER_PATH=.*", "CPACHECKER_PATH=" + ROOT.resolve("stubs/CPAchecker-svcomp-unix") + "/"));
		// With sub empty, resolve returns dir itself, so the child runs in dir.
		return dir.resolve(sub);
	}

	static void AssertCompiles(Path file) throws Exception {
		// The compile-only run writes to /dev/null. Including assert.h lets the rewritten file's
		// assert calls compile, and inheritIO shows gcc's errors.
		Process gcc = new ProcessBuilder("gcc", "-c", "-include", "assert.h", "-o", "/dev/null", file.toString()).inheritIO().start();
		assertEquals(0, gcc.waitFor());
	}

	@Test
	void main2TrainsNetworkUntilVerifierFindsNoCounterexample(@TempDir Path dir) throws Exception {
		String out = Run(Example(dir, ""), "main.main_2");
		assertTrue(out.startsWith("{x=int, y=int}"), out);
		assertTrue(out.contains("training is done!"), out);
		assertTrue(out.endsWith("invoke is over"), out);
		String copy = Files.readString(dir.resolve("output/copy_test.c"));
		// The check names copy variables of loop 1 and a network with two inputs, one per
		// variable.
		assertTrue(copy.contains("network(2,x_copy_1,y_copy_1) - network(2,x,y) >= 0.01"), copy);
		assertTrue(copy.contains("double network(int num, int input0, int input1)\r\n{"), copy);
		AssertCompiles(dir.resolve("output/copy_test.c"));
	}

	@Test
	void main2SolvesLinearProgramUntilVerifierFindsNoCounterexample(@TempDir Path dir) throws Exception {
		String out = Run(Example(dir, "lp"), "main.main_2");
		assertTrue(out.endsWith("invoke is over"), out);
		String model = Files.readString(dir.resolve("lp/GLPK/Termination.mod"));
		assertTrue(model.contains("s.t. cond0:") && model.contains("s.t. cond0_1 :"), model);
		String copy = Files.readString(dir.resolve("output/copy_test.c"));
		// GLPK_WORK_PATH is static in this JVM, so it is swapped to the child's folder and
		// restored in finally.
		String path = Util.GLPK_WORK_PATH;
		try {
			Util.GLPK_WORK_PATH = dir.resolve("lp/GLPK") + "/";
			Map<String, Double> solved = Util.GetCoefficient();
			// Six is the number of monomials of degree at most 2 in x and y: 1, x, y, x^2, xy and
			// y^2.
			assertEquals(6, solved.size());
			for (double value : solved.values())
				assertTrue(copy.contains("(" + value + ")"), copy);
		} finally {
			Util.GLPK_WORK_PATH = path;
		}
		// The GetCoefficient call above leaves the solved delt in main_2.new_delt, so this checks
		// that the child wrote that same bound.
		assertTrue(copy.contains(">= " + main_2.new_delt + ");"), copy);
		AssertCompiles(dir.resolve("output/copy_test.c"));
	}
}
