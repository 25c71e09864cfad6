// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

public class CfgIfThenElseExpression extends CfgExpression {
	private final CfgExpression condition;
	private final CfgExpression thenExpression;
	private final CfgExpression elseExpression;

	public CfgIfThenElseExpression(CfgExpression condition, CfgExpression thenExpression, CfgExpression elseExpression) {
		this.condition = condition;
		this.thenExpression = thenExpression;
		this.elseExpression = elseExpression;
	}

	public CfgExpression getCondition() {
		return condition;
	}

	public CfgExpression getThenExpression() {
		return thenExpression;
	}

	public CfgExpression getElseExpression() {
		return elseExpression;
	}

	@Override
	public String toString() {
		return "(ite " + condition + " " + thenExpression + " " + elseExpression + ")";
	}
}
