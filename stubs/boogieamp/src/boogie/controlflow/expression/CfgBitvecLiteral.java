// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

/** Outside the parsed subset: the project only tests for this kind with instanceof. */
public class CfgBitvecLiteral extends CfgExpression {
}
