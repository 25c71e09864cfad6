// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

import boogie.enums.BinaryOperator;

public class CfgBinaryExpression extends CfgExpression {
	private final BinaryOperator operator;
	private final CfgExpression leftOp;
	private final CfgExpression rightOp;

	public CfgBinaryExpression(BinaryOperator operator, CfgExpression leftOp, CfgExpression rightOp) {
		this.operator = operator;
		this.leftOp = leftOp;
		this.rightOp = rightOp;
	}

	public BinaryOperator getOperator() {
		return operator;
	}

	public CfgExpression getLeftOp() {
		return leftOp;
	}

	public CfgExpression getRightOp() {
		return rightOp;
	}

	@Override
	public String toString() {
		String text = "(" + operator.smtSymbol + " " + leftOp + " " + rightOp + ")";
		return operator == BinaryOperator.COMPNEQ ? "(not " + text + ")" : text;
	}
}
