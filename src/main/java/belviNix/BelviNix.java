/*
 * Builds a linear program as MathProg text (var, minimize, s.t.) in the file
 * Util.GLPK_PROBLEM_FILE under Util.GLPK_WORK_PATH. Init_GLPK_File must run first, since it
 * overwrites the file with the variable declarations and the objective. Each AddNewCondition call
 * then appends two constraints. For those, every ranking-function term is evaluated at the
 * counterexample's plain values and at its "_copy_<indexOfLoop>" values, and the results become
 * coefficients of that term's coefficient variable. NumberOfST keeps the constraint names
 * distinct.
 */
package belviNix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import main.Util;

import rankingfunction.Multiplier;

public class BelviNix {
	
	/**
	 * Counts appended constraint pairs; used as the name suffix, so it never resets within one
	 * instance.
	 */
	public int NumberOfST = 0;
	/**
	 * Right-hand side lower bound of both constraints in each pair.
	 */
	public double accuracy = 0.000001;
	
	public int indexOfLoop;
	
	
	public BelviNix(int IndexOfLoop)
	{
		indexOfLoop = IndexOfLoop;
	}
	
	public BelviNix(int IndexOfLoop,double acc)
	{
		indexOfLoop = IndexOfLoop;
		accuracy = acc;
	}
	
	
	public void Init_GLPK_File(Map<String, Double> coefficient)
	{
		try
		{
			
			File new_file = new File(
					Util.GLPK_WORK_PATH, Util.GLPK_PROBLEM_FILE);
			if (!new_file.exists()) {
				new_file.createNewFile();
			}
			// Append flag false truncates the file, discarding constraints from earlier runs.
			Writer output = new BufferedWriter(new FileWriter(new_file, false));
			
			
			for(Entry<String,Double>entry : coefficient.entrySet())
			{
				output.write("var " +entry.getKey()+" ;\r\n");
			}
			
			// The objective minimizes delt, which every decrease constraint subtracts.
			output.write("var delt >= 0.1;\r\n");
			output.write("\r\n");
			
			output.write("minimize Termination_Problem_Result :delt; \r\n");
			output.write("\r\n");
			
			output.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private Map<String,String>[] GetGLPK_Condition(Map<String,String> counterexample,Map<Multiplier,String>rf_rankingFunction)
	{
		// Slot 0 maps coefficient name to the term value at plain variables, slot 1 to the value
		// at copies.
		Map<String,String> Conditions[] = new Map[2];
		
		Conditions[0] = new HashMap<String,String>();
		Conditions[1] = new HashMap<String,String>();
		
		for(Entry<Multiplier,String>entry : rf_rankingFunction.entrySet())
		{
			String[] result = CalculateGLPK_Condition_Coefficient(counterexample,entry.getKey());
			
			Conditions[0].put(entry.getValue(), result[0]);
			
			Conditions[1].put(entry.getValue(), result[1]);
		}
		
		
		return Conditions;
	}
	
	
	/**
	 * Multiplies each variable by itself as many times as its exponent. Example: exponents {x:2,
	 * y:1}, x=3, y=4, x_copy_1=5, y_copy_1=2 gives "36.0" and "50.0". An empty multiplier gives
	 * "1.0" twice; a missing key makes parseDouble throw.
	 */
	private String[] CalculateGLPK_Condition_Coefficient(Map<String,String> counterexample,Multiplier mul)
	{
		double result =1;
		double copy_result = 1;
		for(Entry<String,Integer> entry : mul.multiplier.entrySet() )
		{
			for(int i =0 ; i < entry.getValue();i++)
			{
				if(entry.getKey().indexOf("_copy")== -1)
				{
					result *= Double.parseDouble(counterexample.get(entry.getKey()));
					
					copy_result *= Double.parseDouble(counterexample.get(entry.getKey()+"_copy_"+indexOfLoop));
					
					
				}
			}
		}
		
		String[] str_result = new String[2];
		
		str_result[0] = result+"";
		
		str_result[1] = copy_result+"";
		
		return str_result;
	}
	
	
	public void AddNewCondition(Map<String,String> counterexample,Map<Multiplier,String>rf_rankingFunction)
	{
		AddCondition2ST(GetGLPK_Condition(counterexample,rf_rankingFunction));
	}
	
	private void AddCondition2ST(Map<String,String>[] Conditions)
	{
		
		String st = "";
		String st1 = "";
		for(Entry<String,String>entry : Conditions[0].entrySet())
		{
			st+=("+ ("+ Conditions[1].get(entry.getKey())+"-"+entry.getValue()+") * ("+entry.getKey()+") ");
			st1+=("+ ("+ Conditions[1].get(entry.getKey())+") * ("+entry.getKey()+") ");
		}
		
		// Drops the leading '+'; an empty condition map makes this throw.
		st = st.substring(1);
		st1 = st1.substring(1);
		
		// First constraint requires the copy-minus-plain difference to exceed delt plus accuracy;
		// the second requires the copy value alone to reach accuracy.
		st = "s.t. cond"+NumberOfST+": "+st+" - delt >= "+accuracy+"; ";
		st1 ="s.t. cond"+NumberOfST+"_1 : "+st1+"  >= "+accuracy+"; ";
		
		NumberOfST++;
		
		try
		{
			
			Writer output = new BufferedWriter(new FileWriter(new File(
					Util.GLPK_WORK_PATH, Util.GLPK_PROBLEM_FILE),
					true));
			output.write(st);
			output.write("\r\n");
			output.write(st1);
			output.write("\r\n");
			
			output.close();
			
		}catch(IOException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses each non-copy counterexample variable as a linear term whose coefficient variable has
	 * the same name.
	 */
	public void AddCondition2ST_old(Map<String,String> counterexample,int IndexOfLoop)
	{
		
		String st = "";
		String st1 = "";
		for(Entry<String,String>entry : counterexample.entrySet())
		{
			if(entry.getKey().indexOf("_copy")== -1)
			{
				st+=("+ ("+ counterexample.get(entry.getKey()+"_copy_"+IndexOfLoop)+"-"+entry.getValue()+") * ("+entry.getKey()+") ");
				
				st1+=("+ ("+ counterexample.get(entry.getKey()+"_copy_"+IndexOfLoop)+") * ("+entry.getKey()+") ");
			}
		}
		
		st = st.substring(1);
		st1 = st1.substring(1);
		
		st = "s.t. cond"+NumberOfST+": "+st+" - delt >= "+accuracy+"; ";
		st1 ="s.t. cond"+NumberOfST+"_1 : "+st1+"  >= "+accuracy+"; ";
		
		NumberOfST++;
		
		
		try
		{
			
			Writer output = new BufferedWriter(new FileWriter(new File(
					Util.GLPK_WORK_PATH, Util.GLPK_PROBLEM_FILE),
					true));
			
			
			output.write(st);
			output.write("\r\n");
			output.write(st1);
			output.write("\r\n");
			
			output.close();
			
		}catch(IOException e )
		{
			e.printStackTrace();
		}
	}
	
	
}
