/*
 * Runs the external tools of the pipeline (a C-to-Boogie script, CPAchecker, dot and z3) as child
 * processes, parses their output and result files, and writes the SMT-LIB queries that z3 answers.
 * Static fields hold configuration, which SetProperties overrides from config.properties, and
 * status flags that the tool methods set for callers to read afterwards: STATE from CPAchecker's
 * verdict, Z3_STATE from z3's status line, and PROGRAM_STATE on any tool error. Every tool call
 * goes through Invoke. The query writers and the z3 runners are paired: GenerateZ3File emits eval
 * lines in pairs that the counterexample runners split into two lists, and
 * GenerateZ3FileForCoefficient emits one eval per coefficient that InvokeZ3ForCoefficient
 * collects. ExpressionToString renders control-flow expressions in the prefix form those queries
 * use.
 */
package main;

import boogie.controlflow.expression.CfgArrayAccessExpression;
import boogie.controlflow.expression.CfgArrayStoreExpression;
import boogie.controlflow.expression.CfgBinaryExpression;
import boogie.controlflow.expression.CfgBitVectorAccessExpression;
import boogie.controlflow.expression.CfgBitvecLiteral;
import boogie.controlflow.expression.CfgBooleanLiteral;
import boogie.controlflow.expression.CfgExpression;
import boogie.controlflow.expression.CfgFunctionApplication;
import boogie.controlflow.expression.CfgIdentifierExpression;
import boogie.controlflow.expression.CfgIfThenElseExpression;
import boogie.controlflow.expression.CfgIntegerLiteral;
import boogie.controlflow.expression.CfgQuantifierExpression;
import boogie.controlflow.expression.CfgRealLiteral;
import boogie.controlflow.expression.CfgStringLiteral;
import boogie.controlflow.expression.CfgUnaryExpression;
import boogie.controlflow.expression.CfgWildcardExpression;
import boogie.enums.BinaryOperator;

import boogieamp.Boogieamp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.NetWork;

public class Util {
	/**
	 * Directory prefixes here are joined to file names by plain concatenation, so a value set in
	 * config.properties needs its trailing slash. Relative values resolve against the process's
	 * working directory.
	 */
	public static String CPACHECKER_PATH = "CPAchecker-svcomp-unix/";
	public static String SOURCE_FILE_PATH = "output/";
	public static String C_FILE_NAME = "test.c";
	public static String BOOGIE_FILE_NAME = "test.bpl";
	/**
	 * Filled by InvokeCPA from CPAchecker's output and read by GetCounterExample. It stays empty
	 * until a CPAchecker run prints its graphical representation line.
	 */
	public static String RESULT_FILE_PREFIX = "";
	public static String GLPK_WORK_PATH = "GLPK/";
	public static String GLPK_PROBLEM_FILE = "Termination.mod";
	public static String GLPK_RESULT_FILE = "result.glpk.txt";
	/**
	 * Function and array names written into the asserts and eval lines of GenerateZ3File. The
	 * network and body functions themselves are defined by the text from NetWork.ToZ3Code and
	 * Boogieamp.Z3Code, so these names have to agree with that text.
	 */
	public static String NETWORK_NAME_IN_Z3_FILE = "network";
	public static String BODY_NAME_IN_Z3_FILE = "body";
	public static String ARRAY_NAME_IN_Z3_FILE = "a";
	// main_2 trains a network unless config.properties sets USE_NETWORK=false (linear programming).
	public static boolean USE_NETWORK = true;
	
	/**
	 * CPAchecker's verdict as last seen by InvokeCPA: true after a TRUE verdict line, and false
	 * after a FALSE line or by default.
	 */
	public static boolean STATE = false;
	/**
	 * Outcome of the latest z3 call. The InvokeZ3 methods assign it only when they recognize a
	 * status line, so on output with no such line it keeps the value from an earlier call.
	 */
	public static int Z3_STATE = 0;
	/**
	 * Switched to PROGRAM_STATE_ERROR by any checked tool call whose output contains 'error'.
	 * Nothing in this class sets it back to PROGRAM_STATE_SAFE.
	 */
	public static int PROGRAM_STATE = 0;
	public static final int PROGRAM_STATE_SAFE = 0;
	public static final int PROGRAM_STATE_ERROR = 1;
	/**
	 * Counterexample queries use codes 0 to 3 and coefficient queries use 4 to 7, so one Z3_STATE
	 * value also tells which kind of query set it.
	 */
	public static final int Z3_GETCOUNTEREXAMPLE_UNSAT = 0;
	public static final int Z3_GETCOUNTEREXAMPLE_SAT = 1;
	public static final int Z3_GETCOUNTEREXAMPLE_UNKNOWN = 2;
	public static final int Z3_GETCOUNTEREXAMPLE_TIMEOUT = 3;
	public static final int Z3_GETCOEFFICIENT_UNSAT = 4;
	public static final int Z3_GETCOEFFICIENT_SAT = 5;
	public static final int Z3_GETCOEFFICIENT_UNKNOWN = 6;
	public static final int Z3_GETCOEFFICIENT_TIMEOUT = 7;
	
	/**
	 * Returns true when the path already exists, even as a plain file, or when mkdirs creates it
	 * together with any missing parents. Returns false when mkdirs fails or a File call throws,
	 * for example a SecurityException.
	 */
	public static boolean NewDirectory(String path)
	{
		File file=null;
		try
		{
			file = new File(path);
		    if (!file.exists())
		    	return file.mkdirs();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			file = null;
		}
		return true;
	}
	
	/**
	 * Flags PROGRAM_STATE on the first output line containing 'error'. That includes the marker
	 * line Invoke appends after a non-zero exit or a launch failure.
	 */
	public static void InvokeBoogieFile(String C_File, String Boogie_File)
	{
		ArrayList<String> out = Invoke("./C2Boogie/c2boogie.sh "+C_File+" "+Boogie_File);
		for(String line: out)
		{
			if(line.indexOf("error") != -1)
			{
				PROGRAM_STATE = PROGRAM_STATE_ERROR;
				return;
			}
		}
	}
	
	/**
	 * Runs CPAchecker's safety configuration with a 900-second limit and scans its output in
	 * order. The report line sets RESULT_FILE_PREFIX, and verdict lines set STATE, with a later
	 * verdict overriding an earlier one. The first line containing 'error' sets PROGRAM_STATE and
	 * ends the scan, so lines after it are never examined.
	 */
	public static void InvokeCPA(String C_File)
	{
		ArrayList<String> out = Invoke(CPACHECKER_PATH + "scripts/cpa.sh -config " + CPACHECKER_PATH + "config/safety.properties -preprocess " + C_File + " -timelimit 900");
		for(String line: out)
		{
			if(line.indexOf("Graphical representation included in the file") != -1)
				Util.RESULT_FILE_PREFIX = line.substring(line.indexOf("output/"), line.indexOf("html"));
			if(line.indexOf("Verification result: TRUE") != -1)
				Util.STATE = true;
			if(line.indexOf("Verification result: FALSE") != -1)
				Util.STATE = false;
			if(line.indexOf("error") != -1)
			{
				PROGRAM_STATE = PROGRAM_STATE_ERROR;
				return;
			}
		}
		return;
	}
	
	/**
	 * Renders a Graphviz file to PNG. The output lines and any failure marker from Invoke are
	 * discarded, so PROGRAM_STATE is not touched.
	 */
	public static void InvokeDot(String Dot_File, String outPutFile)
	{
		Invoke("dot -Tpng -o "+outPutFile+" "+Dot_File);
	}
	
	/**
	 * Runs z3 on an SMT-LIB file with the given timeout, passed to -t as text, and takes the
	 * status from the first line it recognizes. When that status is sat, it returns the remaining
	 * eval lines split into two lists. It returns null after an error line has set PROGRAM_STATE.
	 * Otherwise both lists are returned, and they are empty unless the status was sat.
	 */
	public static ArrayList<String>[] InvokeZ3ForSMTGetCounterexample(String C_File, String seconds)
	{
		ArrayList<String> out = Invoke("z3 -t:"+seconds+" -smt2 "+C_File);
		ArrayList<String>[] result = new ArrayList[2];
		result[0] = new ArrayList<String>();
		result[1] = new ArrayList<String>();
		String line;
		int flag=0;
		while(out.size() > 0)
		{
			line = out.remove(0);
			// 'unsat' must be tested before 'sat', because every line that contains 'unsat' also
			// contains 'sat'. A line matching none of the words is dropped and the scan moves on.
			if(line.indexOf("unsat") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_UNSAT;
				break;
			}				
			if(line.indexOf("sat") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_SAT;
				break;
			}
			if(line.indexOf("timeout") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_TIMEOUT;
				break;
			}
			if(line.indexOf("error") != -1)
			{
				PROGRAM_STATE = PROGRAM_STATE_ERROR;
				return null;
			}
			// Tested after "error", because z3's error messages can say "unknown constant".
			if(line.indexOf("unknown") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_UNKNOWN;
				break;
			}
		}
		if(Z3_STATE == Z3_GETCOUNTEREXAMPLE_SAT)
		{
			for(String str: out)
			{
				result[flag].add(str);
				flag = 1 - flag;
			}
		}
		result[0] = FormalZ3Value(result[0]);
		result[1] = FormalZ3Value(result[1]);
		return result;
	}
	
	/**
	 * Uses the same status scan as InvokeZ3ForSMTGetCounterexample, but evaluates each value as a
	 * number instead of keeping it as text. The lines are not joined first, so each eval line is
	 * evaluated on its own.
	 */
	public static ArrayList<Integer>[] InvokeZ3ForTrainGetCounterexample(String C_File, String seconds)
	{
		ArrayList<String> out = Invoke("z3 -t:"+seconds+" -smt2 "+C_File);
		ArrayList<Integer>[] result = new ArrayList[2];
		result[0] = new ArrayList<Integer>();
		result[1] = new ArrayList<Integer>();
		String line;
		int flag=0;
		while(out.size() > 0)
		{
			line = out.remove(0);
			if(line.indexOf("unsat") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_UNSAT;
				break;
			}				
			if(line.indexOf("sat") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_SAT;
				break;
			}
			if(line.indexOf("timeout") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_TIMEOUT;
				break;
			}
			if(line.indexOf("error") != -1)
			{
				PROGRAM_STATE = PROGRAM_STATE_ERROR;
				return null;
			}
			if(line.indexOf("unknown") != -1)
			{
				Z3_STATE = Z3_GETCOUNTEREXAMPLE_UNKNOWN;
				break;
			}
		}
		if(Z3_STATE == Z3_GETCOUNTEREXAMPLE_SAT)
		{
			for(String str: out)
			{
				// ParsingZ3Value turns text such as "(- 3)" into -3. toBigInteger then drops any
				// fraction toward zero (2.7 becomes 2, -2.7 becomes -2), and intValue keeps only
				// the low 32 bits of a value outside the int range.
				result[flag].add(ParsingZ3Value(str).toBigInteger().intValue());
				flag = 1 - flag;
			}
		}
		return result;
	}
	
	/**
	 * Runs a coefficient query written by GenerateZ3FileForCoefficient. After a sat status it
	 * returns one string per evaluated coefficient, with multi-line answers joined. The list is
	 * empty for any other status and null after an error line. The element type is declared as a
	 * wildcard, but the content is String.
	 */
	public static ArrayList<?> InvokeZ3ForCoefficient(String C_File, String seconds)
	{
		ArrayList<String> out = Invoke("z3 -t:"+seconds+" -smt2 "+C_File);
		ArrayList<String> result = new ArrayList<String>();
		String line;
		while(out.size() > 0)
		{
			line = out.remove(0);
			if(line.indexOf("unsat") != -1)
			{
				Z3_STATE = Z3_GETCOEFFICIENT_UNSAT;
				break;
			}				
			if(line.indexOf("sat") != -1)
			{
				Z3_STATE = Z3_GETCOEFFICIENT_SAT;
				break;
			}
			if(line.indexOf("timeout") != -1)
			{
				Z3_STATE = Z3_GETCOEFFICIENT_TIMEOUT;
				break;
			}
			if(line.indexOf("error") != -1)
			{
				PROGRAM_STATE = PROGRAM_STATE_ERROR;
				return null;
			}
			if(line.indexOf("unknown") != -1)
			{
				Z3_STATE = Z3_GETCOEFFICIENT_UNKNOWN;
				break;
			}
		}
		if(Z3_STATE == Z3_GETCOEFFICIENT_SAT)
		{
			for(String str: out)
			{
				result.add(str);
			}
		}
		return FormalZ3Value(result);
	}
	
	// Joins lines until the parentheses balance, one entry per complete value
	private static ArrayList<String> FormalZ3Value(ArrayList<String> input)
	{
		String str,value;
		int count = 0;
		ArrayList<String> out = new ArrayList<String>();
		value = "";
		// count is the running balance of '(' minus ')' over all lines merged so far, and a value
		// is complete when it returns to zero. For example, "(- 3" followed by ")" becomes the
		// single entry "(- 3)". Lines are concatenated with no separator, and a group still
		// unbalanced at the end is dropped rather than returned. With assertions off, an empty
		// line arriving while nothing is pending is added as an empty entry.
		for(int i=0; i<input.size(); i++)
		{
			str = input.get(i);
			for(int j=0; j<str.length(); j++)
			{
				if(str.charAt(j) == '(')
					count++;
				else if(str.charAt(j) == ')')
					count--;
			}
			value += str;
			if(count == 0)
			{
				assert value.length() > 0;
				out.add(value);
				value = "";
			}
		}
		return out;
	}

	// Evaluates a Z3 prefix expression by scanning it from right to left with a stack
	private static BigDecimal ParsingZ3Value(String out)
	{
		LinkedList<String> stack = new LinkedList<String>();
		char element;
		String value;
		// Because the scan runs backwards, a group's first operand is on top of the stack when its
		// operator is reached, so binary operators compute first op second. For "(- 5 2)" the
		// stack holds 5 above 2, and the result is 3.
		for(int i=0; i<out.length(); i++)
		{
			element = out.charAt(out.length()-1-i);
			// A number extends back to the nearest space, so it must be preceded by one, and '.'
			// counts as a digit so a decimal such as 0.5 is read whole. After the inner loop, i
			// sits on that space, and the substring starts one character past it.
			if((element >= '0'&&element <= '9') || element == '.')
			{
				int end = out.length()-i;
				for(; i<out.length(); i++)
				{
					if(out.charAt(out.length()-1-i) != ' ')
						continue;
					else
						break;
				}
				stack.push(out.substring(out.length()-i, end));
			}
			else if(element == ')')
			{
				// Each group's ')' is pushed as a marker that separates the group's operands from
				// values already on the stack.
				stack.push(")");
			}
			else if(element == '(')
			{
				// Reaching '(' means the group has been reduced to one value on top. That value is
				// moved above the group's marker so it becomes an operand of the enclosing group.
				value = stack.pop();
				// The group's ")" marker is popped outside the assert, which runs only under -ea.
				String marker = stack.pop();
				assert marker == ")";
				stack.push(value);
			}
			else if(element != ' ')
			{
				String operator;
				// An operator token extends back to the '(' that opens its group. i is stepped
				// back by one so the outer loop's next step lands on that '(' and closes the
				// group.
				int begin = i;
				for(; i<out.length(); i++)
				{
					if(out.charAt(out.length()-1-i) != '(')
						continue;
					else
					{
						i--;
						break;
					}
				}
				operator = out.substring(out.length()-i-1,out.length()-begin);
				if(operator.equals("-"))
				{
					BigDecimal first_operator = new BigDecimal(stack.pop());
					// With one operand, the next entry is the group's marker, so (- 2) gives -2.
					// With two operands, the result is first minus second.
					if(stack.getFirst() == ")")
						stack.push(BigDecimal.ZERO.subtract(first_operator).toPlainString());
					else
						stack.push(first_operator.subtract(new BigDecimal(stack.pop())).toPlainString());
				}
				else if(operator.equals("+"))
				{
					BigDecimal first_operator = new BigDecimal(stack.pop());
					BigDecimal second_operator = new BigDecimal(stack.pop());
					stack.push(first_operator.add(second_operator).toPlainString());
				}
				else if(operator.equals("*"))
				{
					BigDecimal first_operator = new BigDecimal(stack.pop());
					BigDecimal second_operator = new BigDecimal(stack.pop());
					stack.push(first_operator.multiply(second_operator).toPlainString());
				}
				else if(operator.equals("/"))
				{
					BigDecimal first_operator = new BigDecimal(stack.pop());
					BigDecimal second_operator = new BigDecimal(stack.pop());
					// Division keeps 20 decimal places and rounds half up, so (/ 1 3) gives
					// 0.33333333333333333333.
					stack.push(first_operator.divide(second_operator, 20, BigDecimal.ROUND_HALF_UP).toPlainString());
				}
				else if(operator.equals("^"))
				{
					BigDecimal first_operator = new BigDecimal(stack.pop());
					BigDecimal second_operator = new BigDecimal(stack.pop());
					// The exponent is truncated to an int, and BigDecimal.pow throws
					// ArithmeticException for a negative exponent.
					stack.push(first_operator.pow(second_operator.intValue()).toPlainString());
				}
				else if(operator.equals("root-obj"))
				{
					BigDecimal first_operator = new BigDecimal(stack.pop());
					BigDecimal second_operator = new BigDecimal(stack.pop());
					// Computes first raised to 1/second in double precision, so (root-obj 56 2)
					// gives about 7.4833 with only double accuracy. An operator not listed in this
					// chain pops nothing and leaves its operands on the stack.
					stack.push(""+Math.pow(first_operator.doubleValue(),BigDecimal.ONE.divide(second_operator, 20, BigDecimal.ROUND_HALF_UP).doubleValue()));
				}
			}
		}
		// By now the whole expression has collapsed into one entry. A bare number such as "7" is
		// read by the digit branch alone and returned directly.
		return new BigDecimal(stack.pop());
	}

	/**
	 * Returns the command's standard output line by line, plus a final 'error' line after a
	 * non-zero exit. The callers that check for failure do so only by scanning the returned lines
	 * for that word.
	 */
	public static ArrayList<String> Invoke(String command)
	{
		ArrayList<String> result = new ArrayList<String>();
		try
		{
			// The command is split on whitespace with no shell, so paths with spaces or shell syntax
			// break the call. The error stream is discarded, so a tool that writes much there cannot
			// block on a full pipe.
			Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			BufferedInputStream	bis = new BufferedInputStream(process.getInputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(bis));
			String line;
			while ((line = br.readLine()) != null) 
			{      
				result.add(line);
			}
			// Output is read to the end before waitFor, so the child never blocks on a full output
			// pipe while this thread waits for it to exit.
			process.waitFor();
			if(process.exitValue() != 0)
			{
				result.add("error");
			}
			bis.close();
			br.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			// A missing tool or a failed read is reported like a non-zero exit.
			result.add("error");
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// On an interruption, the lines read so far are returned, possibly none.
		return result;
	}
	
	/**
	 * Reads key=value lines from config.properties in the working directory and overrides the
	 * matching fields. Unknown keys and blank lines are skipped. A missing file prints a stack
	 * trace and leaves every default in place. It has to run before the tool calls for the new
	 * paths to take effect.
	 */
	public static void SetProperties()
	{
		BufferedReader br;
		String line = null;
		String[] result;  
		try
		{  
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("config.properties"))));
			while((line = br.readLine())!=null)
			{
				line = line.trim();
				// Splitting on every '=' keeps only the text between the first and second one. A
				// known key with no '=' has no result[1], so ArrayIndexOutOfBoundsException
				// escapes this method. For USE_NETWORK, any value other than true, in any letter
				// case, gives false.
				result = line.split("=");
				if(result[0].trim().equals("CPACHECKER_PATH"))
					Util.CPACHECKER_PATH = result[1].trim();
				else if(result[0].trim().equals("SOURCE_FILE_PATH"))
					Util.SOURCE_FILE_PATH = result[1].trim();
				else if(result[0].trim().equals("C_FILE_NAME"))
					Util.C_FILE_NAME = result[1].trim();
				else if(result[0].trim().equals("BOOGIE_FILE_NAME"))
					Util.BOOGIE_FILE_NAME = result[1].trim();
				else if(result[0].trim().equals("GLPK_WORK_PATH"))
					Util.GLPK_WORK_PATH = result[1].trim();
				else if(result[0].trim().equals("GLPK_PROBLEM_FILE"))
					Util.GLPK_PROBLEM_FILE = result[1].trim();
				else if(result[0].trim().equals("GLPK_RESULT_FILE"))
					Util.GLPK_RESULT_FILE = result[1].trim();
				else if(result[0].trim().equals("USE_NETWORK"))
					Util.USE_NETWORK = Boolean.parseBoolean(result[1].trim());
			}  
			br.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects int variables from the labels of output/cfa.dot, mapping each name to its type
	 * word, which the patterns force to be int. A function header's parameters are recorded, but
	 * not the function's own name. The file is reread on every call, and a missing file yields an
	 * empty map.
	 */
	public static Map<String, String> GetVariables()
	{
		String DeclarationMode = "int(\\s)+([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*((\\s)*=(\\s)*(([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*|((\\+|-)?[0-9]+|(\\+|-)?[0-9]+(E|e)(\\+|-)?[0-9]+)))?";
		String FunctionMode = "int(\\s)+([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*\\((\\s)*int(\\s)+([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*((\\s)*=(\\s)*(([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*|((\\+|-)?[0-9]+|(\\+|-)?[0-9]+(E|e)(\\+|-)?[0-9]+)))?((\\s)*,(\\s)*int(\\s)+([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*((\\s)*=(\\s)*(([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*|((\\+|-)?[0-9]+|(\\+|-)?[0-9]+(E|e)(\\+|-)?[0-9]+)))?)*\\)";
		Map<String, String> var = new HashMap<String, String>();
		BufferedReader br;
		String line = null;
		String[] tmpstr;
		try
		{  
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("output/cfa.dot"))));
			while((line = br.readLine())!=null)
			{
				if(line.indexOf("int")!=-1&&line.indexOf("label")!=-1)
				{
					// Takes the first quoted text after 'label' and drops its last character. A
					// label "int x = 5;" becomes "int x = 5", which matches DeclarationMode, is
					// cut at '=' to "int x", and records x -> int.
					line = line.substring(line.indexOf("label"));
					tmpstr = line.split("\"");
					line = tmpstr[1].trim();
					line = line.substring(0, line.length()-1);
					if(line.matches(FunctionMode))
					{
						// Keeps the text inside the first parentheses and records each
						// comma-separated parameter the same way. For a trimmed label "int f(int
						// a, int b = 2)" this gives a -> int and b -> int.
						line = line.substring(line.indexOf("(")+1, line.indexOf(")"));
						tmpstr = line.split(",");
						for(String s: tmpstr)
						{
							s = s.trim();
							tmpstr = s.split("=");
							String tmp = tmpstr[0].trim();
							tmpstr = tmp.split(" ");
							var.put(tmpstr[1].trim(), tmpstr[0].trim());
						}
						continue;
					}
					else if(line.matches(DeclarationMode))
					{
						tmpstr = line.split("=");
						line = tmpstr[0].trim();
						tmpstr = line.split(" ");
						var.put(tmpstr[1].trim(), tmpstr[0].trim());
					}
				}
			}
			br.close();  
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return var;
	}
	
	/**
	 * Reads RESULT_FILE_PREFIX + "assignment.txt" and maps each variable scoped under main to its
	 * value text. Lines whose part before '::' lacks 'main' are skipped. For example, "main::x@2:
	 * 5" records x -> "5", and when a name appears more than once, the last line wins.
	 */
	public static Map<String, String> GetCounterExample()
	{
		Map<String, String> counterexample = new HashMap<String, String>();
		BufferedReader br;
		String line = null;
		String[] tmpstr;
		String[] tmp;
		try
		{  
			System.out.println(Util.RESULT_FILE_PREFIX);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(Util.RESULT_FILE_PREFIX+"assignment.txt"))));
			while((line = br.readLine())!=null)
			{
				tmp=line.split("::");
				if(tmp[0].indexOf("main")==-1)
					continue;
				line = line.substring(line.indexOf("::")+2);
				tmpstr = line.split("@[0-9]+:");  
				counterexample.put(tmpstr[0].trim(), tmpstr[1].trim());
			}
			br.close();  
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return counterexample;
	}
	
	/**
	 * Reads GLPK's solution report and returns each column's value by name, except the column
	 * named delt, whose value goes to main_2.new_delt. Rows are taken between the 'Column name'
	 * header and the Karush-Kuhn-Tucker line. count is the next row number expected, and a line
	 * qualifies when it contains that number's text anywhere.
	 */
	public static Map<String, Double> GetCoefficient()
	{
		Map<String, Double> coefficient = new HashMap<String, Double>();		
		BufferedReader br;
		String line = null;
		String[] str;
		boolean IsFoundResult = false;
		int count = 1;
		try
		{  
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(GLPK_WORK_PATH+GLPK_RESULT_FILE))));
			while((line = br.readLine())!=null)
			{
				if(line.indexOf("Column name") != -1)
					IsFoundResult = true;
				if(IsFoundResult && line.indexOf(""+count) != -1)
				{
					count++;
					
					// After trimming, fields are split on runs of spaces; the name is the second
					// field and the value the fourth, so "1 c0 B 0.5" stores c0 -> 0.5. Parsing
					// through BigDecimal and toPlainString also accepts exponent forms such as
					// 1e-05.
					str = line.trim().split("( )+");
					if(str[1].trim().equals("delt"))
						main_2.new_delt = Double.parseDouble(new BigDecimal(str[3].trim()).toPlainString());
					else
						coefficient.put(str[1].trim(), Double.parseDouble(new BigDecimal(str[3].trim()).toPlainString()));
				}
				if(line.indexOf("Karush-Kuhn-Tucker") != -1)
					break;
			} 
			br.close();  
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return coefficient;
	}
	
	/**
	 * Writes the counterexample query: the body and network definitions, the state array a, and an
	 * assert that the network is non-negative on a while its value after one body step is less
	 * than 0.01 below that. Both loop-condition strings and the gathered conditions follow, then
	 * check-sat and two eval lines per variable, a[i] and body(a)[i]. The file is overwritten each
	 * time.
	 */
	public static void GenerateZ3File(String countexp_Condition, Boogieamp program, NetWork nt, String fileName)
	{
		String[] loopCondition = program.stringOfLoopCondition;
		String body = program.Z3Code;
		String network = nt.ToZ3Code();
		// Indices 0 to size-1 are evaluated, one pair for each entry of program.variables.
		int numberOfVariable = program.variables.size();
		File f = new File(fileName);
		FileWriter fw;
		try 
		{
			fw = new FileWriter(f,false);
			fw.write("(set-option :model_evaluator.completion true)\r\n");
			fw.write(body+network);
			fw.write("(declare-const "+ARRAY_NAME_IN_Z3_FILE+" (Array Int Int))\r\n");
			fw.write("(declare-const condition (Array Int Int))\r\n");
			fw.write("(declare-const primecondition (Array Int Int))\r\n");
			fw.write("(declare-const delta Real)\r\n");
			fw.write("(assert (>= ("+NETWORK_NAME_IN_Z3_FILE+" "+ARRAY_NAME_IN_Z3_FILE+") 0))\r\n");
			fw.write("(assert  (< (- ("+NETWORK_NAME_IN_Z3_FILE+" "+ARRAY_NAME_IN_Z3_FILE+") ("+NETWORK_NAME_IN_Z3_FILE+" ("+BODY_NAME_IN_Z3_FILE+" "+ARRAY_NAME_IN_Z3_FILE+") ) ) 0.01)   )\r\n");
			fw.write("(assert "+loopCondition[0]+")\r\n");
			fw.write("(assert "+loopCondition[1]+")\r\n");
			// countexp_Condition is written verbatim, so it must already consist of complete
			// assert commands, such as the text UpdateCounterExampleCondition returns. An empty
			// string adds nothing.
			fw.write(countexp_Condition);
			fw.write("(check-sat)\r\n");
			for(int i=0; i<numberOfVariable; i++)
			{
				fw.write("(eval (select "+ARRAY_NAME_IN_Z3_FILE+" "+i+"))\r\n");
				fw.write("(eval (select ("+BODY_NAME_IN_Z3_FILE+" "+ARRAY_NAME_IN_Z3_FILE+") "+i+"))\r\n");
			}
			fw.flush();
			fw.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the coefficient query: the network in its coefficient form, one Real constant per
	 * coefficient name, the counterexample constraints as given, check-sat, and one eval per
	 * coefficient. The evals follow the same order as the names, which is also the order of the
	 * list InvokeZ3ForCoefficient returns.
	 */
	public static void GenerateZ3FileForCoefficient(String fileName, NetWork nt, String CounterExample, String OptimalCondition)
	{
		File f = new File(fileName);
		FileWriter fw;
		try 
		{
			fw = new FileWriter(f,false);
			fw.write("(set-option :model_evaluator.completion true)\r\n");
			fw.write(nt.ToZ3CodeForCoefficient());
			for(int i=0; i<nt.GetCoefficientsForZ3().size(); i++)
			{
				fw.write("(declare-const "+nt.GetCoefficientsForZ3().get(i)+" Real)\r\n");
			}
			fw.write(CounterExample);
			fw.write("(check-sat)\r\n");
			for(int i=0; i<nt.GetCoefficientsForZ3().size(); i++)
			{
				fw.write("(eval "+nt.GetCoefficientsForZ3().get(i)+")\r\n");
			}
			fw.flush();
			fw.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one assert to the accumulated text, requiring the network to drop by at least 0.01
	 * from the first state in counter_exp to the second. The arrays are built as nested stores:
	 * for [3, 5] and [2, 4], condition becomes (store (store condition 0 3) 1 5). Both lists need
	 * at least one entry, and the second needs at least as many as the first, or get throws
	 * IndexOutOfBoundsException.
	 */
	public static String UpdateCounterExampleCondition(String counter_exp_Condition, ArrayList<Integer>[] counter_exp)
	{
		String tmp_condition = "(store condition 0 " + counter_exp[0].get(0) + ")";
		String tmp_primecondition = "(store primecondition 0 " + counter_exp[1].get(0) + ")";
		for(int i=1; i<counter_exp[0].size(); i++)
		{
			tmp_condition = "(store " + tmp_condition + " " + i + " " + counter_exp[0].get(i) + ")";
			tmp_primecondition = "(store " + tmp_primecondition + " " + i + " " + counter_exp[1].get(i) + ")";
		}
		// The let rebinds condition and primecondition to the stored arrays. The function is
		// written as the literal 'network', so changing NETWORK_NAME_IN_Z3_FILE does not change
		// this text.
		return counter_exp_Condition + "(assert (let (" + "(condition "+tmp_condition +") "+"("
				+ "primecondition " + tmp_primecondition + "))" +
				" (>= (- (network condition) (network primecondition)) 0.01)))\r\n";
	}
	
    /**
     * Renders a control-flow expression in prefix form. Binary operators become (op left right),
     * with both sides rendered recursively, if-then-else becomes (ite c t e), and booleans become
     * 1 or 0. Every other listed kind falls back to its own toString. A null or unlisted
     * expression yields the empty string, while an unlisted binary operator throws
     * RuntimeException.
     */
    public static String ExpressionToString(CfgExpression exp)
    {
    	String result = "";
    	if(exp instanceof CfgArrayAccessExpression){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgArrayStoreExpression){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgBinaryExpression){
    		StringBuilder sb = new StringBuilder();
    		sb.append("(");
    		if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.ARITHDIV){
    			sb.append("/ ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.ARITHMINUS){
    			sb.append("- ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.ARITHMOD){
    			sb.append("% ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.ARITHMUL){
    			sb.append("* ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.ARITHPLUS){
    			sb.append("+ ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.BITVECCONCAT){
    			sb.append("? ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.COMPEQ){
    			sb.append("= ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.COMPGEQ){
    			sb.append(">= ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.COMPGT){
    			sb.append("> ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.COMPLEQ){
    			sb.append("<= ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.COMPLT){
    			sb.append("< ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.COMPNEQ){
    			// Inequality is written as (not (= a b)), so this branch closes with two
    			// parentheses.
    			sb.append("not (= ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append("))");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.COMPPO){
    			sb.append("<: ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.LOGICAND){
    			sb.append("and ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.LOGICIFF){
    			// Equivalence uses '=', the same symbol as COMPEQ.
    			sb.append("= ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.LOGICIMPLIES){
    			sb.append("=> ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else if(((CfgBinaryExpression)exp).getOperator() == BinaryOperator.LOGICOR){
    			sb.append("or ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getLeftOp()));
    			sb.append(" ");
    			sb.append(ExpressionToString(((CfgBinaryExpression)exp).getRightOp()));
    			sb.append(")");
    		}
    		else{
    			throw new RuntimeException("Unknown Operator");
    		}
    		result = sb.toString();
    	}
    	else if(exp instanceof CfgBitvecLiteral){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgBitVectorAccessExpression){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgBooleanLiteral){
    		StringBuilder sb = new StringBuilder();
    		// Booleans are printed as the numbers 1 and 0, not as true and false.
    		sb.append(((CfgBooleanLiteral)exp).getValue()?"1":"0");
    		result = sb.toString();
    	}
    	else if(exp instanceof CfgFunctionApplication){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgIdentifierExpression){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgIfThenElseExpression){
    		StringBuilder sb = new StringBuilder();
    		sb.append("(ite ");
    		sb.append(ExpressionToString(((CfgIfThenElseExpression)exp).getCondition()));
    		sb.append(" ");
    		sb.append(ExpressionToString(((CfgIfThenElseExpression)exp).getThenExpression()));
    		sb.append(" ");
    		sb.append(ExpressionToString(((CfgIfThenElseExpression)exp).getElseExpression()));
    		sb.append(")");
    		result = sb.toString();
    	}
    	else if(exp instanceof CfgIntegerLiteral){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgQuantifierExpression){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgRealLiteral){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgStringLiteral){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgUnaryExpression){
    		result = exp.toString();
    	}
    	else if(exp instanceof CfgWildcardExpression){
    		result = exp.toString();
    	}
    	return result;
    }
    
	/**
	 * Manual check that prints the variables of output/cfa.dot and then two evaluations. The first
	 * gives 1, as 1*3 plus -2. The second gives the square root of 2*2^2 + 16*3 = 56, which is
	 * about 7.4833.
	 */
	public static void main(String[] args)
	{
		System.out.println(Util.GetVariables());
		System.out.println(Integer.MAX_VALUE);
		System.out.println(ParsingZ3Value("(+ (* 1 3) (- 2))"));
		System.out.println(ParsingZ3Value("(root-obj (+ (* 2 (^ 2 2)) (* 16 3)) 2)"));
	}
}
