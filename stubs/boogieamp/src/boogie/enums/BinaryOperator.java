// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.enums;

/** Each operator with its SMT-LIB symbol; COMPNEQ is written as (not (= l r)). */
public enum BinaryOperator {
	ARITHDIV("div"), ARITHMINUS("-"), ARITHMOD("mod"), ARITHMUL("*"), ARITHPLUS("+"), BITVECCONCAT("concat"),
	COMPEQ("="), COMPGEQ(">="), COMPGT(">"), COMPLEQ("<="), COMPLT("<"), COMPNEQ("="), COMPPO("<:"),
	LOGICAND("and"), LOGICIFF("="), LOGICIMPLIES("=>"), LOGICOR("or");

	public final String smtSymbol;

	BinaryOperator(String smtSymbol) {
		this.smtSymbol = smtSymbol;
	}
}
