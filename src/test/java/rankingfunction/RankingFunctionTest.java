/*
 * Tests that RankingFunction builds one zero-valued coefficient per monomial up to the given
 * degree, and that its base and decrease formulas print the coefficients and delta set later.
 */
package rankingfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class RankingFunctionTest {
	@Test
	void templateHoldsEveryMonomialUpToDegreeOnce() {
		RankingFunction rf = new RankingFunction();
		rf.SetRankingFunction(Map.of("x", "int", "y", "int"), 2);
		// Two variables up to degree 2 give 1 + 2 + 3 = 6 monomials, and the empty map is the
		// constant term.
		assertEquals(Set.of(Map.of(), Map.of("x", 1), Map.of("y", 1), Map.of("x", 2), Map.of("x", 1, "y", 1), Map.of("y", 2)),
				rf.ranking_function.keySet().stream().map(m -> m.multiplier).collect(Collectors.toSet()));
		assertEquals(6, rf.ranking_function.size());
		assertEquals(rf.coefficient.keySet(), new HashSet<String>(rf.ranking_function.values()));
		for (String name : rf.coefficient.keySet()) {
			assertTrue(name.matches("_[A-Za-z0-9_]*"), name);
			assertEquals(0.0, rf.coefficient.get(name));
		}
		// The lookup with a fresh Multiplier needs Multiplier equality to go by map contents, not
		// by identity.
		Multiplier same = new Multiplier();
		same.multiplier.put("x", 2);
		assertTrue(rf.ranking_function.containsKey(same));
	}

	@Test
	void formulasTakeNewCoefficientsAndDelta() {
		RankingFunction rf = new RankingFunction();
		rf.SetRankingFunction(Map.of("n", "int"), 1);
		// Before UpdateDelta is called, the decrease bound is 0.1.
		assertTrue(rf.GenerateAssertFormula_Decrease(1).endsWith(" >= 0.1"));
		Multiplier linear = new Multiplier();
		linear.multiplier.put("n", 1);
		String linearName = rf.ranking_function.get(linear);
		String constantName = rf.ranking_function.get(new Multiplier());
		rf.UpdateCoefficient(Map.of(linearName, 2.5, constantName, -1.0));
		rf.UpdateDelta(0.25);
		// Either term order is accepted, because the test fixes no printing order; argument 3
		// turns n into n_copy_3.
		List<String> copies = List.of("((2.5) * n_copy_3 + (-1.0))", "((-1.0) + (2.5) * n_copy_3)");
		List<String> current = List.of("((2.5) * n + (-1.0))", "((-1.0) + (2.5) * n)");
		int order = copies.indexOf(rf.GenerateAssertFormula_Base(3).replace(" >= 0", ""));
		assertTrue(order >= 0, rf.GenerateAssertFormula_Base(3));
		assertEquals(copies.get(order) + " >= 0", rf.GenerateAssertFormula_Base(3));
		// The decrease formula is the copy version minus the current one, bounded below by the new
		// delta 0.25.
		assertEquals(copies.get(order) + " - " + current.get(order) + " >= 0.25", rf.GenerateAssertFormula_Decrease(3));
	}
}
