package boogieamp;

import boogie.controlflow.CfgVariable;
import boogie.controlflow.expression.CfgBinaryExpression;
import boogie.controlflow.expression.CfgExpression;
import boogie.controlflow.expression.CfgIdentifierExpression;
import boogie.controlflow.expression.CfgIfThenElseExpression;
import boogie.controlflow.expression.CfgUnaryExpression;
import boogie.parser.BoogieParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.Util;

import util.Log;

/**
 * Reads the loop of one procedure of a Boogie program. Variable i of the procedure (parameters
 * first, then locals) is cell i of the Z3 array, and one pass of the loop body becomes a Z3
 * function from array to array.
 */
public class Boogieamp
{
	public ArrayList<CfgVariable> variables = new ArrayList<CfgVariable>();
	public String Z3Code;
	public String[] stringOfLoopCondition;
	
	private BoogieParser.Statement loop;
	
	/**
	 * Every failure (unreadable file, syntax error, no such procedure, no loop, or a loop body
	 * with anything but assignments and if/else) is logged and sets Util.PROGRAM_STATE.
	 */
	public Boogieamp(String fileName, String procedureName)
	{
		String problem = null;
		try
		{
			BoogieParser.Procedure found = null;
			for(BoogieParser.Procedure procedure: BoogieParser.parse(new String(Files.readAllBytes(Paths.get(fileName)))))
			{
				if(procedure.name.equals(procedureName) && found == null)
					found = procedure;
			}
			if(found == null)
				problem = "no procedure " + procedureName;
			else
			{
				variables.addAll(found.parameters);
				variables.addAll(found.locals);
				for(BoogieParser.Statement statement: found.body)
				{
					if(statement.kind == BoogieParser.Kind.WHILE && loop == null)
						loop = statement;
				}
				if(loop == null)
					problem = "procedure " + procedureName + " has no while loop";
				else if(!IsAssignmentsAndBranches(loop.body))
					problem = "the loop body holds a statement other than assignments and if/else";
			}
		}
		catch(IOException e)
		{
			problem = "cannot read " + fileName + ": " + e;
		}
		catch(ParseException e)
		{
			problem = fileName + ": syntax error at offset " + e.getErrorOffset() + ": " + e.getMessage();
		}
		if(problem != null)
		{
			Log.error(problem);
			Util.PROGRAM_STATE = Util.PROGRAM_STATE_ERROR;
		}
	}
	
	private static boolean IsAssignmentsAndBranches(List<BoogieParser.Statement> statements)
	{
		for(BoogieParser.Statement statement: statements)
		{
			if(statement.kind == BoogieParser.Kind.IF)
			{
				if(!IsAssignmentsAndBranches(statement.body) || !IsAssignmentsAndBranches(statement.elseBody))
					return false;
			}
			else if(statement.kind != BoogieParser.Kind.ASSIGN)
				return false;
		}
		return true;
	}
	
	/**
	 * Fills Z3Code with (define-fun bodyName ((arrayName (Array Int Int))) (Array Int Int) ...),
	 * the state after one pass of the loop body, and stringOfLoopCondition with the loop guard
	 * before ([0]) and after ([1]) that pass.
	 */
	public void GenerateRequiedInformationOfProgram(String arrayName, String bodyName)
	{
		Map<String, CfgExpression> state = new HashMap<String, CfgExpression>();
		for(CfgVariable variable: variables)
		{
			state.put(variable.getVarname(), new CfgIdentifierExpression(variable.getVarname()));
		}
		Execute(loop.body, state);
		String result = arrayName;
		for(int i=0; i<variables.size(); i++)
		{
			result = "(store " + result + " " + i + " " + Let(arrayName, Util.ExpressionToString(state.get(variables.get(i).getVarname()))) + ")";
		}
		Z3Code = "(define-fun " + bodyName + " ((" + arrayName + " (Array Int Int))) (Array Int Int) " + result + ")\r\n";
		String guard = Util.ExpressionToString(loop.expression);
		stringOfLoopCondition = new String[]{Let(arrayName, guard), Let("(" + bodyName + " " + arrayName + ")", guard)};
	}
	
	// Binds each variable name to its cell of array around text.
	private String Let(String array, String text)
	{
		String bindings = "";
		for(int i=0; i<variables.size(); i++)
		{
			bindings += "(" + variables.get(i).getVarname() + " (select " + array + " " + i + ")) ";
		}
		return variables.isEmpty() ? text : "(let (" + bindings.trim() + ") " + text + ")";
	}
	
	// Runs the statements symbolically: state maps each variable to its value over the values at
	// the start of the pass, and the two branches of an if/else are merged with if-then-else.
	private static void Execute(List<BoogieParser.Statement> statements, Map<String, CfgExpression> state)
	{
		for(BoogieParser.Statement statement: statements)
		{
			if(statement.kind == BoogieParser.Kind.ASSIGN)
			{
				state.put(statement.names.get(0), Substitute(statement.expression, state));
				continue;
			}
			Map<String, CfgExpression> thenState = new HashMap<String, CfgExpression>(state);
			Map<String, CfgExpression> elseState = new HashMap<String, CfgExpression>(state);
			Execute(statement.body, thenState);
			Execute(statement.elseBody, elseState);
			CfgExpression condition = Substitute(statement.expression, state);
			for(String name: state.keySet())
			{
				if(thenState.get(name) != elseState.get(name))
					state.put(name, new CfgIfThenElseExpression(condition, thenState.get(name), elseState.get(name)));
			}
		}
	}
	
	private static CfgExpression Substitute(CfgExpression exp, Map<String, CfgExpression> state)
	{
		if(exp instanceof CfgIdentifierExpression)
			return state.get(((CfgIdentifierExpression)exp).getIdentifier());
		if(exp instanceof CfgBinaryExpression)
		{
			CfgBinaryExpression binary = (CfgBinaryExpression)exp;
			return new CfgBinaryExpression(binary.getOperator(), Substitute(binary.getLeftOp(), state), Substitute(binary.getRightOp(), state));
		}
		if(exp instanceof CfgUnaryExpression)
			return new CfgUnaryExpression(((CfgUnaryExpression)exp).getOperator(), Substitute(((CfgUnaryExpression)exp).getExpression(), state));
		if(exp instanceof CfgIfThenElseExpression)
		{
			CfgIfThenElseExpression ite = (CfgIfThenElseExpression)exp;
			return new CfgIfThenElseExpression(Substitute(ite.getCondition(), state), Substitute(ite.getThenExpression(), state), Substitute(ite.getElseExpression(), state));
		}
		return exp;
	}
}
