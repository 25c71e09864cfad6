// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

/** Boogie's unary minus (SMT-LIB "-") or negation (SMT-LIB "not"). */
public class CfgUnaryExpression extends CfgExpression {
	private final String operator;
	private final CfgExpression expression;

	public CfgUnaryExpression(String operator, CfgExpression expression) {
		this.operator = operator;
		this.expression = expression;
	}

	public String getOperator() {
		return operator;
	}

	public CfgExpression getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return "(" + operator + " " + expression + ")";
	}
}
