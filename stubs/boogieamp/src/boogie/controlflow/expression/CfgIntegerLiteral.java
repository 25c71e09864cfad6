// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

import java.math.BigInteger;

/** A non-negative literal: Boogie writes -5 as unary minus on 5. */
public class CfgIntegerLiteral extends CfgExpression {
	private final BigInteger value;

	public CfgIntegerLiteral(BigInteger value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
