// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.controlflow;

/** A program variable of type int. */
public class CfgVariable {
	private final String varname;

	public CfgVariable(String varname) {
		this.varname = varname;
	}

	public String getVarname() {
		return varname;
	}
}
