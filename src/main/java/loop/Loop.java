package loop;

import boogie.controlflow.CfgVariable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import belviNix.BelviNix;

import net.NetWorkTrain;

import rankingfunction.RankingFunction;

/**
 * Instruments one loop of a C source file. Insert_Assert_Code writes copy_<sourceFileName> with
 * snapshot variables and a decrease assertion. ReplaceAssertion swaps that assertion after the
 * ranking function changes.
 */
public class Loop 
{
	
	public int indexOfLoop;
	
	
	public	RankingFunction rf = new RankingFunction();
		
	
	public BelviNix lp;
	
	public  String Old_Assert = "";
	
	public String sourceFilePath;
	public String sourceFileName;
	
	public Map<String,String> var = new HashMap<String,String>();
	
	public ArrayList<CfgVariable> OrderOfVariables = new ArrayList<CfgVariable>();
	
	
	public boolean UseNetwork = true;
	
	
	public NetWorkTrain nt;
	
	/**
	 * SetRankingFunction must run before Init_GLPK_File, because the problem file declares the
	 * coefficient names it creates. nt stays null here, so UseNetwork has to be set false before
	 * an assertion is generated.
	 */
	public Loop(int indexOfLoop, Map<String, String> var, int times,String sourceFilePath,String sourceFileName) {
		
		lp = new BelviNix(indexOfLoop);
		
		rf.SetRankingFunction(var, times);
		
		
		this.indexOfLoop = indexOfLoop;
		
		
		lp.Init_GLPK_File(rf.coefficient);
		
		this.var.putAll(var);
		
		
		this.sourceFilePath = sourceFilePath;
		this.sourceFileName = sourceFileName;
	}
	
	
/**
 * Network mode. lp is left null, so InsertNewCondition cannot be used with this constructor.
 * OrderOfVariables fixes the argument order of the network calls.
 */
public Loop(int indexOfLoop, Map<String, String> var, ArrayList<CfgVariable> OrderOfVariables, int NumberOfLayerForNetwork, int[] NumberOfNodeForNetwork,String sourceFilePath,String sourceFileName) {
		
		
		this.indexOfLoop = indexOfLoop;
		
		this.var.putAll(var);
		
		
		this.sourceFilePath = sourceFilePath;
		this.sourceFileName = sourceFileName;
		
		
		this.OrderOfVariables.addAll(OrderOfVariables);
		
		nt = new NetWorkTrain(NumberOfNodeForNetwork, this.OrderOfVariables, "","");
		
		
	}
	
	public void UpdateCoefficient(Map<String,Double> new_coefficient,double delt )
	{
		
		rf.UpdateCoefficient(new_coefficient);
		
		rf.UpdateDelta(delt);
		
		
	}

	
	public void InsertNewCondition(Map<String,String> counterexample )
	{
		lp.AddNewCondition(counterexample, rf.ranking_function);
	}
	
	
	/**
	 * The result is also kept in Old_Assert, which ReplaceAssertion later searches for as literal
	 * text within one line, so both forms are single lines. The network form requires network at
	 * the snapshot values to exceed network at the end-of-iteration values by at least Delta
	 * squared. The first argument is the variable count, matching the declaration written by
	 * Insert_Assert_Code.
	 */
	private String GenerateAssert()
	{
		if(UseNetwork==true)
		{
			
			String vars = "";
			String vars_copy  = "";
			
			for(int i = 0 ; i < OrderOfVariables.size();i++)
			{
				
				String tmp = OrderOfVariables.get(i).getVarname();
				
				vars += ","+tmp ;
				vars_copy += ","+Generate_Copy_Variables_Name(tmp, indexOfLoop);
				
			}
			
			Old_Assert = "if(!( network("+var.size()+vars_copy+") - network("+var.size() + vars+") >= "+nt.Delta.pow(2).toPlainString()+")) { __VERIFIER_error(); }";
			
		}else
		{
		
			Old_Assert = "assert(" + rf.GenerateAssertFormula_Base(indexOfLoop) + " && " + rf.GenerateAssertFormula_Decrease(indexOfLoop) + ");";
		}
		
		return Old_Assert;
	}
	
	
	/**
	 * Example: ("n", 2) gives "n_copy_2". BelviNix reads counterexample values under the same
	 * pattern.
	 */
	public static String Generate_Copy_Variables_Name(String var,int indexOfLoop)
	{
		return var + "_copy_" + indexOfLoop;
	}
	
	/**
	 * Example: size 3 gives ", int input0, int input1, int input2".
	 */
	public static String GenerateStringOfVariables(int size)
	{
		String tmp = "";
		
		for(int i = 0 ; i < size ; i++)
		{
			tmp +=", int input"+i;
		}
		
		return tmp;
	}
	
	/**
	 * Copies the source line by line and edits the loop at the indexOfLoop-th textual "while",
	 * counting from 1. Copy variables are declared just before that "while" and assigned from the
	 * originals right after its first "{". The assertion goes before the "}" that closes the body
	 * at depth 1. Matching is purely textual: any "while" substring and any brace character
	 * counts, even inside comments or strings, and the body must be braced.
	 */
	public void Insert_Assert_Code() {
		
		
		
		// count is used to calculate "while" in loops
		// we only have NumberOfLeftBrace to calculate { and }, so when find
		// two
		// "while" we use count to set it right.
		int count = 0;

		boolean IsFind_While = false;

		boolean IsFind_LeftBrace = false;

		boolean IsFind_RightBrace = false;

		// NumberOfLeftBrace is used to generate Assert
		int NumberOfLeftBrace = 0;

		try {
			
			// create new c file and write some initial informations to write
			File new_file = new File(sourceFilePath, "copy_"+sourceFileName);
			if (!new_file.exists()) {
				new_file.createNewFile();
			}
			
			// The input is opened as sourceFilePath + sourceFileName with no separator added, so
			// sourceFilePath must end with one.
			FileOutputStream copy_file = new FileOutputStream(new_file);
			
			
			// read our original c file	
			RandomAccessFile file = new RandomAccessFile(sourceFilePath + sourceFileName, "r");
			
			String line = null;
			
			
			
			// declare the network function and the verifier error function
			if(UseNetwork)
			{
				// Declares network with a leading count plus one int per var entry, matching the
				// calls GenerateAssert builds.
				copy_file.write(("double network(int num"+GenerateStringOfVariables(var.size())+");\r\n" 
						+ "extern void __VERIFIER_error() __attribute__ ((__noreturn__));\r\n" ).getBytes());
			}
			
			
			// find everyline of our original c file
			while ((line = file.readLine()) != null) {
								
				// find "while" at every line
				while (line.indexOf("while") != -1 
						&& IsFind_While == false 
						&& IsFind_RightBrace == false && IsFind_LeftBrace == false) {
					
					// count only advances until the target is found; later "while" occurrences are
					// copied untouched.
					count++;
					
					// write everything before "while" to new file, skip wrong numbers of "while". 
					copy_file.write(line.substring(0, line.indexOf("while")).getBytes());
					
					// jump to "while" 
					line = line.substring(line.indexOf("while"));
					
					// if find right loop, insert right code
					if (count == indexOfLoop) {
						
						// set "while" find true 
						IsFind_While = true;
						
						// insert similar temp variables 
						for (Entry<String, String> entry : var.entrySet()) {
							
							// var maps each variable name to its C type, which becomes the
							// declared type of the copy.
							copy_file.write(
									("\r\n" + entry.getValue() + " " + Generate_Copy_Variables_Name(entry.getKey(), indexOfLoop)
											+ ";").getBytes());
						}
						
						// write the first character of "while"
						copy_file.write(line.substring(0, 1).getBytes());
						
						// drop that character from the rest of the line
						line = line.substring(1);
						
						
						// use the first "{" as temp's beginning 
						if (line.indexOf("{") != -1 
								&& IsFind_LeftBrace == false 
								&& IsFind_While == true
								&& IsFind_RightBrace == false) {
							
							// set "{" find true
							IsFind_LeftBrace = true;
							
							// hit loop's first "{" , number set to 1
							NumberOfLeftBrace = 1;
							
							// write {
							copy_file.write(line.substring(0, line.indexOf("{") + 1).getBytes());
							
							line = line.substring(line.indexOf("{") + 1);
							
							
							// assign original variables to temporal variable such as n_copy = n
							
							for (Entry<String, String> entry : var.entrySet()) {

								// The snapshot is taken at the start of every iteration, so the
								// assertion compares one iteration's start values with its end
								// values.
								copy_file.write(("\r\n" 
												+ Generate_Copy_Variables_Name(entry.getKey(), indexOfLoop) + " = " + entry.getKey()
												+ ";").getBytes());
							}
							
						}

						for (int i = 0; i < line.length(); i++) {
							
							String tmpstr = line.substring(i);

							// if no nested "{" remains in the line, break out
							if (NumberOfLeftBrace == 1 && tmpstr.indexOf("{") == -1) {
								// At depth 1 with no "{" left, the remaining text goes to the
								// closing-brace check below, which finds the loop's own "}".
								break;
							}
							
							// if find one more { ,write it to new file, continue find
							if (line.charAt(i) == '{') {
								
								NumberOfLeftBrace++;
								
								copy_file.write(line.substring(0, line.indexOf("{") + 1).getBytes());
								
								line = line.substring(line.indexOf("{") + 1);
								
								// line was shortened, so the scan restarts at index 0 after i++.
								i = -1;
							} 
							
							// if not find loop's end, and find }, internal branch ends here, continue find
							else if (line.charAt(i) == '}' 
									&& NumberOfLeftBrace > 1) {
								
								NumberOfLeftBrace--;
								
								copy_file.write(line.substring(0, line.indexOf("}") + 1).getBytes());
								
								line = line.substring(line.indexOf("}") + 1);
								
								i = -1;
							} 
							
							// if find {} pair one time, loop ends here, break out
							else if (line.charAt(i) == '}' 
									&& NumberOfLeftBrace == 1) {
								
								break;
							}

						}

						// Covers a loop whose "while", body and closing "}" all sit on one line.
						if (line.indexOf("}") != -1 
								&& IsFind_RightBrace == false 
								&& IsFind_LeftBrace == true 
								&& IsFind_While == true
								&& NumberOfLeftBrace == 1) {
							
							IsFind_RightBrace = true;
							
							copy_file.write(line.substring(0, line.indexOf("}")).getBytes());
							
							line = line.substring(line.indexOf("}"));
							
							String Assert = GenerateAssert();
							
							copy_file.write(Assert.getBytes());
							
							copy_file.write("\r\n".getBytes());
						}

					} else {
						// if this time's "while" isn't the target
						
						// write the first character of "while" and skip past it
						
						copy_file.write(line.substring(0, 1).getBytes());
						
						// Consuming the "w" keeps the same occurrence from matching again on the
						// next pass.
						line = line.substring(1);
					}

				}
				

				// use the first "{" as temp's beginning 
				while (line.indexOf("{") != -1 && IsFind_LeftBrace == false && IsFind_While == true
						&& IsFind_RightBrace == false) {
					
					// set "{" true
					IsFind_LeftBrace = true;
					
					// hit loop's first "{" , number set to 1
					NumberOfLeftBrace = 1;
					
					// write {
					copy_file.write(line.substring(0, line.indexOf("{") + 1).getBytes());
					
					line = line.substring(line.indexOf("{") + 1);
					
					

					//assign original variables to temporal variable such as n_copy = n
					
					for (Entry<String, String> entry : var.entrySet()) {

						copy_file.write(("\r\n" 
										+ Generate_Copy_Variables_Name(entry.getKey(), indexOfLoop) + " = " + entry.getKey()
										+ ";").getBytes());
					}
					
					
					// The break makes this loop act as a one-time if.
					break;
				}

				// count nested braces inside the loop body
				for (int i = 0; i < line.length(); i++) {
					
					String tmpstr = line.substring(i);

					// if no nested "{" remains in the line, break out
					if (NumberOfLeftBrace == 1 && tmpstr.indexOf("{") == -1) {
						break;
					}
					
					// if find one more { ,write it to new file, continue find
					if (line.charAt(i) == '{') {
						
						NumberOfLeftBrace++;
						
						copy_file.write(line.substring(0, line.indexOf("{") + 1).getBytes());
						
						line = line.substring(line.indexOf("{") + 1);
						
						i = -1;
					} 
					
					// if not find loop's end, and find }, internal branch ends here, continue find
					else if (line.charAt(i) == '}' 
							&& NumberOfLeftBrace > 1) {
						
						NumberOfLeftBrace--;
						
						copy_file.write(line.substring(0, line.indexOf("}") + 1).getBytes());
						
						line = line.substring(line.indexOf("}") + 1);
						
						i = -1;
					} 
					
					// if find {} pair one time, loop ends here, break out
					else if (line.charAt(i) == '}' 
							&& NumberOfLeftBrace == 1) {
						
						break;
					}

				}

				// find the end of loop, insert assert code

				// find target loop
				while (line.indexOf("}") != -1 && IsFind_RightBrace == false && IsFind_LeftBrace == true
						&& IsFind_While == true && NumberOfLeftBrace == 1) {
					
					// insert the assert before the loop's closing "}"
					
					IsFind_RightBrace = true;
					
					// The assertion is written before the closing brace, so it runs at the end of
					// every iteration.
					copy_file.write(line.substring(0, line.indexOf("}")).getBytes());
					
					line = line.substring(line.indexOf("}"));
					
					String Assert = GenerateAssert();
					
					copy_file.write(Assert.getBytes());
					
					copy_file.write("\r\n".getBytes());
				}

				
				// write the rest of the line to copy file 
				
				copy_file.write((line + "\r\n").getBytes());
			}
			
			
			
			
			

			file.close();
			copy_file.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Rewrites copy_<sourceFileName> through a ".bak" copy. The first occurrence of the previous
	 * assertion text after the target loop's "{" is replaced with a freshly generated one, and the
	 * backup is deleted afterwards. Unlike Insert_Assert_Code, no braces are counted.
	 */
	public void ReplaceAssertion()
	{

		// count is used to calculate "while" in loops
		// we only have NumberOfLeftBrace to calculate { and }, so when find two
		// "while" we use count to set it right.
		int count = 0;
		
		
		boolean IsFind_While = false;

		boolean IsFind_LeftBrace = false;

		boolean IsFind_RightBrace = false;

		
		
		// Must be read before GenerateAssert, which overwrites Old_Assert.
		String Assert = Old_Assert;

		String new_Assert = GenerateAssert();

		try {

			// the previously generated copy file
			File originalCFile = new File(sourceFilePath, "copy_" + sourceFileName);
			
			// rename it 
			originalCFile.renameTo(new File(sourceFilePath, "copy_" + sourceFileName + ".bak"));
			
			// From here on the backup is the input; the copy file is recreated empty below.
			originalCFile = new File(sourceFilePath, "copy_" + sourceFileName + ".bak");
			
			
			File new_file = new File(sourceFilePath, "copy_" + sourceFileName);
			if (!new_file.exists()) {
				new_file.createNewFile();
			}
			FileOutputStream copy_file = new FileOutputStream(new_file);

			// read the backup of the copy file
			BufferedReader file = new BufferedReader(new FileReader(originalCFile));

			String line = null;

			// find everyline of the backup file
			while ((line = file.readLine()) != null) {
				String tmpstring = "";

				// find "while"
				while (line.indexOf("while") != -1 && IsFind_While == false && IsFind_RightBrace == false
						&& IsFind_LeftBrace == false) {
					count++;

					// Only the text up to and including the "w" is consumed, so indexOf finds the
					// next "while" on the next pass.
					tmpstring += line.substring(0, line.indexOf("while") + 1);

					line = line.substring(line.indexOf("while") + 1);

					if (count == indexOfLoop) {
						IsFind_While = true;

					}

					// find "{"
					if (line.indexOf("{") != -1 && IsFind_LeftBrace == false && IsFind_While == true
							&& IsFind_RightBrace == false) {
						IsFind_LeftBrace = true;
						
						tmpstring += line.substring(0, line.indexOf("{") + 1);
						
						line = line.substring(line.indexOf("{") + 1);
						
					}

					// find the exist Assert, replace it.
					if (line.indexOf(Assert) != -1 && IsFind_RightBrace == false && IsFind_LeftBrace == true
							&& IsFind_While == true) {
						IsFind_RightBrace = true;
						
						tmpstring += line.substring(0, line.indexOf(Assert));
						
						line = line.substring(line.indexOf(Assert));
						
						line = line.substring(Assert.length());

						// write to new file
						copy_file.write((tmpstring + new_Assert + "\r\n").getBytes());
						

						tmpstring = "";
						
					}

				}

				// if not find while , find "{"
				if (line.indexOf("{") != -1 && IsFind_LeftBrace == false && IsFind_While == true
						&& IsFind_RightBrace == false) {
					
					IsFind_LeftBrace = true;
					
					tmpstring += line.substring(0, line.indexOf("{") + 1);
					
					line = line.substring(line.indexOf("{") + 1);
				}

				// find exist Assert
				if (line.indexOf(Assert) != -1 && IsFind_RightBrace == false && IsFind_LeftBrace == true
						&& IsFind_While == true) {
					IsFind_RightBrace = true;
					
					tmpstring += line.substring(0, line.indexOf(Assert));
					
					line = line.substring(line.indexOf(Assert));
					
					line = line.substring(Assert.length());

					// write to new file
					copy_file.write((tmpstring + new_Assert).getBytes());
					

					tmpstring = "";
				}

				// Text passed over by the searches is collected in tmpstring, so each line is
				// written once and in order.
				copy_file.write((tmpstring + line + "\r\n").getBytes());

			}
			
			file.close();
			copy_file.close();
			
			originalCFile.delete();
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
