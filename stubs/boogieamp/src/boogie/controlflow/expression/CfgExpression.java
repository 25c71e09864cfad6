// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow.expression;

/** An expression; toString gives its SMT-LIB prefix text. */
public abstract class CfgExpression {
}
