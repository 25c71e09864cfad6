package net;

import boogie.controlflow.CfgVariable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public abstract class NetWork {
	//the number of layers
	public int numberOfLayer;
	
	/**
	 * Sizes of the input and hidden layers only. The output size, always 1, is not kept.
	 */
	public int[] numberOfNode;
	
	//the order of variables, it is appeared as the input layer
	public ArrayList<CfgVariable> orderOfVariables = new ArrayList<CfgVariable>();
	
	//the name of the function
	protected String FunctionName;
	
	//the name of the array
	protected String ArrayName;
	
	/*******************************
	 * used to split the W and Nodes in Z3
	 ******************************/
	protected String split_mark="!";
	
	/**
	 * Num_of_Nodes lists every layer size with the output last, and the output must be 1.
	 * numberOfLayer counts weight layers, so {2,3,1} gives 2 and numberOfNode {2,3}.
	 * orderOfVariables goes into this object's own list, so later changes to the caller's list do
	 * not reach it.
	 */
	public NetWork(int[] Num_of_Nodes,ArrayList<CfgVariable> orderOfVariables,String FunctionName,String ArrayName)
	{
		assert (Num_of_Nodes[Num_of_Nodes.length - 1] == 1):
			"Error: The Number Of Last Layer's Node Must Be 1";
		this.FunctionName = FunctionName;
		this.ArrayName = ArrayName;
		this.numberOfLayer = Num_of_Nodes.length - 1;
		this.numberOfNode = new int[numberOfLayer];
		this.orderOfVariables.addAll(orderOfVariables);
		for (int i = 0; i < this.numberOfLayer; i++) {
			numberOfNode[i] = Num_of_Nodes[i];
		}
	}

	/*****************************************
	 * Train two-dimentional data
	 * @param dataset
	 *****************************************/
	public abstract void Train(ArrayList<Integer>[] dataset);
	
	/***************************************
	 * generate the dot code of the net
	 ***************************************/
	public abstract String GenerateDotCode();
		
	/***************************************
	 * write the net into the .dot file
	 * @param fileName
	 ***************************************/
	public void ToDotFile(String fileName)
	{
		// Overwrites any existing file. An IOException is printed and not rethrown, so callers
		// cannot see a failed write.
		File f = new File(fileName);
		try {
			FileWriter fw = new FileWriter(f,false);
			fw.write(this.GenerateDotCode());
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/************************************************
	 * Convert the Net work to Z3 code
	 ************************************************/
	public abstract String ToZ3Code();
	public abstract String ToZ3CodeForCoefficient();
	
	/************************************************
	 * UPdate the coefficient of Net work
	 * Sort is the W+!+x+!+y, b+!+x
	 ***********************************************/
	public abstract void UpdateCoefficient(ArrayList<?> coefficients);
	public abstract ArrayList<String> GetCoefficientsForZ3();

	/*************************************************
	 * Update the counter-example for the New Net
	 *************************************************/
	public abstract String UpdateCounterExampleForCoefficient(String counter_example,ArrayList<String>[] dataset);
	
	/************************************************
	 * get the new optimal condition
	 ************************************************/
	public abstract String UpdateOptimalCOndition(String counter_example,ArrayList<String>[] dataset);
	
}
