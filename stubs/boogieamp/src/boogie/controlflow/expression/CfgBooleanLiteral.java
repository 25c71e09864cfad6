// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

public class CfgBooleanLiteral extends CfgExpression {
	private final boolean value;

	public CfgBooleanLiteral(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
