// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

public class CfgIdentifierExpression extends CfgExpression {
	private final String identifier;

	public CfgIdentifierExpression(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return identifier;
	}
}
