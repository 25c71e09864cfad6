// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package boogie.parser;

import boogie.controlflow.CfgVariable;
import boogie.controlflow.expression.CfgBinaryExpression;
import boogie.controlflow.expression.CfgBooleanLiteral;
import boogie.controlflow.expression.CfgExpression;
import boogie.controlflow.expression.CfgIdentifierExpression;
import boogie.controlflow.expression.CfgIfThenElseExpression;
import boogie.controlflow.expression.CfgIntegerLiteral;
import boogie.controlflow.expression.CfgUnaryExpression;
import boogie.enums.BinaryOperator;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a subset of Boogie: procedures with int parameters and locals, and the statements
 * assignment, havoc, assume, assert, if/else, while (with invariants) and return. Anything else
 * is a ParseException whose offset is the position of the offending token.
 */
public class BoogieParser {
	public enum Kind { ASSIGN, HAVOC, ASSUME, ASSERT, IF, WHILE, RETURN }

	public static class Procedure {
		public String name;
		public List<CfgVariable> parameters = new ArrayList<CfgVariable>();
		public List<CfgVariable> locals = new ArrayList<CfgVariable>();
		public List<Statement> body = new ArrayList<Statement>();
	}

	/** names: the assigned or havocked variables; expression: right-hand side, condition or guard. */
	public static class Statement {
		public Kind kind;
		public List<String> names = new ArrayList<String>();
		public CfgExpression expression;
		public List<Statement> body = new ArrayList<Statement>();
		public List<Statement> elseBody = new ArrayList<Statement>();
	}

	private static final Pattern TOKEN = Pattern.compile(
			"\\s+|//[^\\n]*|/\\*(?s:.*?)\\*/|([A-Za-z_$.][A-Za-z0-9_$.]*|[0-9]+|<==>|==>|:=|==|!=|<=|>=|&&|\\|\\||[-+*<>!(){}:;,])");

	private final List<String> tokens = new ArrayList<String>();
	private final List<Integer> offsets = new ArrayList<Integer>();
	private int position = 0;
	private final Set<String> declared = new HashSet<String>();

	private BoogieParser(String text) throws ParseException {
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		while (at < text.length()) {
			if (!m.find(at) || m.start() != at)
				throw new ParseException("unexpected character '" + text.charAt(at) + "'", at);
			if (m.group(1) != null) {
				tokens.add(m.group(1));
				offsets.add(at);
			}
			at = m.end();
		}
		offsets.add(text.length());
	}

	public static List<Procedure> parse(String text) throws ParseException {
		BoogieParser parser = new BoogieParser(text);
		List<Procedure> procedures = new ArrayList<Procedure>();
		while (parser.position < parser.tokens.size())
			procedures.add(parser.procedure());
		return procedures;
	}

	private String peek() {
		return position < tokens.size() ? tokens.get(position) : "<end of file>";
	}

	private boolean accept(String token) {
		if (!peek().equals(token))
			return false;
		position++;
		return true;
	}

	private void expect(String token) throws ParseException {
		if (!accept(token))
			throw error("expected '" + token + "'");
	}

	private ParseException error(String message) {
		return new ParseException(message + " but found '" + peek() + "'", offsets.get(position));
	}

	private String identifier() throws ParseException {
		String token = peek();
		if (!token.matches("[A-Za-z_$.][A-Za-z0-9_$.]*") || token.matches("procedure|returns|requires|ensures|modifies|var|int|"
				+ "havoc|assume|assert|if|then|else|while|invariant|return|true|false|div|mod"))
			throw error("expected an identifier");
		position++;
		return token;
	}

	/** Reads "x, y: int" into list. */
	private void declarations(List<CfgVariable> list) throws ParseException {
		List<String> names = new ArrayList<String>();
		do
			names.add(identifier());
		while (accept(","));
		expect(":");
		expect("int");
		for (String name : names) {
			list.add(new CfgVariable(name));
			declared.add(name);
		}
	}

	private Procedure procedure() throws ParseException {
		Procedure procedure = new Procedure();
		declared.clear();
		expect("procedure");
		procedure.name = identifier();
		expect("(");
		if (!accept(")")) {
			do
				declarations(procedure.parameters);
			while (accept(","));
			expect(")");
		}
		if (accept("returns")) {
			List<CfgVariable> returns = new ArrayList<CfgVariable>();
			expect("(");
			do
				declarations(returns);
			while (accept(","));
			expect(")");
			// The return values are read and dropped: the body cannot use them.
			for (CfgVariable variable : returns)
				declared.remove(variable.getVarname());
		}
		// Requires, ensures and modifies clauses are parsed only to be skipped, so Procedure keeps
		// none of them in this stub, whereas Boogie keeps requires and ensures as the procedure's
		// specification.
		while (peek().matches("requires|ensures|modifies")) {
			if (tokens.get(position++).equals("modifies"))
				do
					identifier();
				while (accept(","));
			else
				expression();
			expect(";");
		}
		expect("{");
		while (accept("var")) {
			declarations(procedure.locals);
			expect(";");
		}
		while (!accept("}"))
			procedure.body.add(statement());
		return procedure;
	}

	private List<Statement> block() throws ParseException {
		List<Statement> statements = new ArrayList<Statement>();
		expect("{");
		while (!accept("}"))
			statements.add(statement());
		return statements;
	}

	private String variable() throws ParseException {
		String name = identifier();
		if (!declared.contains(name))
			throw new ParseException("undeclared variable '" + name + "'", offsets.get(position - 1));
		return name;
	}

	private Statement statement() throws ParseException {
		Statement statement = new Statement();
		if (accept("havoc")) {
			statement.kind = Kind.HAVOC;
			do
				statement.names.add(variable());
			while (accept(","));
		} else if (accept("assume") || accept("assert")) {
			statement.kind = tokens.get(position - 1).equals("assume") ? Kind.ASSUME : Kind.ASSERT;
			statement.expression = expression();
		} else if (accept("return")) {
			statement.kind = Kind.RETURN;
		} else if (accept("if")) {
			statement.kind = Kind.IF;
			expect("(");
			statement.expression = expression();
			expect(")");
			statement.body = block();
			if (accept("else"))
				if (peek().equals("if"))
					statement.elseBody.add(statement());
				else
					statement.elseBody = block();
			return statement;
		} else if (accept("while")) {
			statement.kind = Kind.WHILE;
			expect("(");
			statement.expression = expression();
			expect(")");
			// Loop invariants are parsed and dropped here, since Statement has no field for them,
			// whereas Boogie attaches them to the loop.
			while (accept("invariant")) {
				expression();
				expect(";");
			}
			statement.body = block();
			return statement;
		} else {
			statement.kind = Kind.ASSIGN;
			// This stub reads only one assignment target, while Boogie also allows simultaneous
			// assignment such as x, y := y, x.
			statement.names.add(variable());
			expect(":=");
			statement.expression = expression();
		}
		expect(";");
		return statement;
	}

	// Boogie's precedence, lowest first: <==>, ==> (right), && and ||, relations, + -, * div mod, unary.
	private CfgExpression expression() throws ParseException {
		CfgExpression left = implication();
		while (accept("<==>"))
			left = new CfgBinaryExpression(BinaryOperator.LOGICIFF, left, implication());
		return left;
	}

	private CfgExpression implication() throws ParseException {
		CfgExpression left = logical();
		return accept("==>") ? new CfgBinaryExpression(BinaryOperator.LOGICIMPLIES, left, implication()) : left;
	}

	private CfgExpression logical() throws ParseException {
		CfgExpression left = relation();
		String operator = peek();
		if (!operator.equals("&&") && !operator.equals("||"))
			return left;
		while (accept(operator))
			left = new CfgBinaryExpression(operator.equals("&&") ? BinaryOperator.LOGICAND : BinaryOperator.LOGICOR, left, relation());
		if (peek().equals("&&") || peek().equals("||"))
			throw error("mixed && and || need parentheses");
		return left;
	}

	private CfgExpression relation() throws ParseException {
		CfgExpression left = sum();
		BinaryOperator operator = binaryOperator(peek(), "==|!=|<|<=|>|>=");
		if (operator == null)
			return left;
		position++;
		return new CfgBinaryExpression(operator, left, sum());
	}

	private CfgExpression sum() throws ParseException {
		CfgExpression left = product();
		for (BinaryOperator operator; (operator = binaryOperator(peek(), "\\+|-")) != null; ) {
			position++;
			left = new CfgBinaryExpression(operator, left, product());
		}
		return left;
	}

	private CfgExpression product() throws ParseException {
		CfgExpression left = unary();
		for (BinaryOperator operator; (operator = binaryOperator(peek(), "\\*|div|mod")) != null; ) {
			position++;
			left = new CfgBinaryExpression(operator, left, unary());
		}
		return left;
	}

	private static BinaryOperator binaryOperator(String token, String allowed) {
		if (!token.matches(allowed))
			return null;
		String[] names = {"==", "COMPEQ", "!=", "COMPNEQ", "<", "COMPLT", "<=", "COMPLEQ", ">", "COMPGT", ">=", "COMPGEQ",
				"+", "ARITHPLUS", "-", "ARITHMINUS", "*", "ARITHMUL", "div", "ARITHDIV", "mod", "ARITHMOD"};
		for (int i = 0; i < names.length; i += 2)
			if (names[i].equals(token))
				return BinaryOperator.valueOf(names[i + 1]);
		return null;
	}

	private CfgExpression unary() throws ParseException {
		if (accept("-"))
			return new CfgUnaryExpression("-", unary());
		if (accept("!"))
			return new CfgUnaryExpression("not", unary());
		return atom();
	}

	private CfgExpression atom() throws ParseException {
		if (accept("(")) {
			CfgExpression inner = expression();
			expect(")");
			return inner;
		}
		if (accept("true") || accept("false"))
			return new CfgBooleanLiteral(tokens.get(position - 1).equals("true"));
		if (accept("if")) {
			CfgExpression condition = expression();
			expect("then");
			CfgExpression thenExpression = expression();
			expect("else");
			return new CfgIfThenElseExpression(condition, thenExpression, expression());
		}
		if (peek().matches("[0-9]+"))
			return new CfgIntegerLiteral(new BigInteger(tokens.get(position++)));
		return new CfgIdentifierExpression(variable());
	}
}
