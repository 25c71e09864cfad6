/*
 * Models one fully connected ReLU layer whose weights, biases and node values are SMT expression
 * strings instead of numbers, linked to the following layer through next. Forward builds symbolic
 * output expressions layer by layer, while ToZ3Code and ToZ3CodeForCoefficient emit one nested let
 * expression for the whole chain, using either the stored W and b or free coefficient names.
 * Get_W_b_Coefficient and Update_W_b_Coefficient walk the chain in the same row-major order, so
 * values matching the names listed by the first can be loaded by the second.
 */
package net;

import java.util.ArrayList;

import matrix.Matrix;
import matrix.MatrixZ3Value;

public class LayerSMT extends Layer {
   
	/**
	 * Following layer in the chain; null marks the output layer, where Forward, ToZ3Code and
	 * GenerateDotCode stop recursing.
	 */
	public LayerSMT next = null;
	
	public LayerSMT(int LayerNum, int NextLayerNum,String split_mark)
	{
		super(LayerNum, NextLayerNum,split_mark);
		Nodes = new MatrixZ3Value(LayerNum,1);
		W = new MatrixZ3Value(NextLayerNum,LayerNum);
		b = new MatrixZ3Value(NextLayerNum,1);
	}
	
	public LayerSMT(int LayerNum, int NextLayerNum, Matrix NodeValue,String split_mark)
	{
		super(LayerNum, NextLayerNum,split_mark);
		assert (LayerNum == NodeValue.Row):"Initial matrix is not match the number of Nodes";
		assert (NodeValue instanceof MatrixZ3Value):"the initial matrix type of layer is invalid";
		Nodes = NodeValue.GetClone();
		W = new MatrixZ3Value(NextLayerNum,LayerNum);
		b = new MatrixZ3Value(NextLayerNum,1);
	}
	
	@Override
	public void SetNodes(Matrix node)
	{
		assert (node instanceof MatrixZ3Value):"the Set matrix type of layer is invalid";
		Nodes = node.GetClone();
	}
	
	@Override
	public Matrix Forward(Matrix node) {
		// Each layer keeps a copy of its input and its pre-activation Median, then hands its
		// activated output to next, so a call on the first layer returns the last layer's output.
		SetNodes(node);
		Median = LinearFunction(node);
		Matrix result = ActiveFunction(Median);
		if (next == null)
			return result;
		// else
		return next.Forward(result);
	}
	
	private Matrix LinearFunction(Matrix node)
	{
		return W.Multiply(node).Add(b);
	}
	
	private Matrix ActiveFunction(Matrix node)
	{
		Matrix result = new MatrixZ3Value(NumberOfNode_NextLayer,1);
		for(int i=0;i<NumberOfNode_NextLayer;i++)
		{
			// Cells are cast to String, so node values must already be SMT expression text; ReLU
			// wraps each one in an ite term.
			result.SetMatrixValue(i,0, ReLU((String)node.GetMatrixValue(i,0)));
		}
		return result;
	}
	
	private String ReLU(String num) {
		return "(ite (> "+num+" 0.0) "+num +" 0.0)";
	}
	
	@Override
	public String ToZ3Code(String pre_space, int index) {
		String result = "";
		String tmp_active;
		tmp_active = GenerateActiveFunctionForZ3Code(index+"");
		if (next == null)
		{
			// On the output layer the innermost body is the first output times 1.0, so the whole
			// expression evaluates to the single network output.
			result = pre_space+"	" 
					+ "(let (" + tmp_active + ")\r\n"
					+ pre_space + "		"
					+ "(* o" +index + split_mark+"0 1.0)\r\n" 
					+ pre_space + "	" 
					+ ")\r\n";
		}
		else
		{
			result = pre_space+"	(let (" + tmp_active + ")\r\n"
			        +next.ToZ3Code(pre_space + "		",index+1)
					+ pre_space + "	)\r\n";
		}
		
		// The linear let wraps the activation let, giving (let (m...) (let (o...) inner)), and
		// this layer's m names read the previous layer's o names bound one level out. With mark
		// "!", index 1, two inputs and one output this binds m1!0 to (+ (+ <b> (* o0!0 <W 0,0>))
		// (* o0!1 <W 0,1>)).
		String tmp_linear=GenerateLinearFunctionForZ3Code(index+"",(index-1)+"");
		result = pre_space+"(let ("+tmp_linear + ")\r\n"
				+result + pre_space+")\r\n";
		return result;
	}
    
	@Override
	public String ToZ3CodeForCoefficient(String pre_space, int index) {
		String result = "";
		String tmp_active;
		tmp_active = GenerateActiveFunctionForZ3CodeForCoefficient(index+"");
		if (next == null)
		{
			result = pre_space+"	" 
					+ "(let (" + tmp_active + ")\r\n"
					+ pre_space + "		"
					+ "(* o" +index + split_mark+"0 1.0)\r\n" 
					+ pre_space + "	" 
					+ ")\r\n";
		}
		else
		{
			result = pre_space+"	(let (" + tmp_active + ")\r\n"
			        +next.ToZ3CodeForCoefficient(pre_space + "		",index+1)
					+ pre_space + "	)\r\n";
		}
		
		String tmp_linear=GenerateLinearFunctionForZ3CodeForCoefficient(index+"",(index-1)+"");
		result = pre_space+"(let ("+tmp_linear + ")\r\n"
				+result + pre_space+")\r\n";
		return result;
	}
    
	/**
	 * For each output row i it lists the weights for every input j, then that row's bias, then the
	 * following layers' names. With mark "!", index 1, two inputs and one output that is W1!0!0,
	 * W1!0!1, b1!0.
	 */
	public ArrayList<String> Get_W_b_Coefficient(int index)
	{
		ArrayList<String> result = new ArrayList<String>();
		for(int i=0;i<NumberOfNode_NextLayer;i++)
		{
			for(int j=0;j<NumberOfNode;j++)
			{
				result.add("W"+index+split_mark+i+split_mark+j);
			}
			result.add("b"+index+split_mark+i);
		}
		if (next != null)
			result.addAll(next.Get_W_b_Coefficient(index+1));
		return result;
	}
	
	/**
	 * Takes values from the front of coef in the order Get_W_b_Coefficient lists names, so the
	 * caller's list is emptied and must hold exactly one value per name across the chain; the last
	 * layer asserts nothing is left over.
	 */
	public void Update_W_b_Coefficient(int index,ArrayList<?> coef)
	{
		for(int i=0;i<NumberOfNode_NextLayer;i++)
		{
			for(int j=0;j<NumberOfNode;j++)
			{
				W.SetMatrixValue(i,j, coef.remove(0));
			}
			b.SetMatrixValue(i,0, coef.remove(0));
		}
		if (next == null)
			assert (coef.size() == 0):"size is not 0";
		else
			next.Update_W_b_Coefficient(index+1, coef);
	}
	
	protected String GenerateLinearFunctionForZ3Code(String index,String pre_index)
	{
		String result = "";
		for(int i=0;i<NumberOfNode_NextLayer;i++)
		{
			String tmp_mapping = b.GetZ3Value(i, 0);
			for(int j=0;j<NumberOfNode;j++)
			{
				String tmp_multi = " (* o"+pre_index+split_mark+j+" "+ W.GetZ3Value(i, j)+")";
				tmp_mapping = "(+ "+tmp_mapping + tmp_multi+")";
			}
			result = result +"(m"+index+split_mark+i+" "+tmp_mapping + ") ";
		}
		return result;
	}
	
	protected String GenerateLinearFunctionForZ3CodeForCoefficient(String index,String pre_index)
	{
		String result = "";
		for(int i=0;i<NumberOfNode_NextLayer;i++)
		{
			String tmp_mapping = "b"+index+split_mark+i;
			for(int j=0;j<NumberOfNode;j++)
			{
				String tmp_multi = " (* o"+pre_index+split_mark+j+" "+ "W"+index+split_mark+i+split_mark+j+")";
				tmp_mapping = "(+ "+tmp_mapping + tmp_multi+")";
			}
			result = result +"(m"+index+split_mark+i+" "+tmp_mapping + ") ";
		}
		return result;
	}
	
	/****************************************
	 * generate the active function for the
	 * z3 code,this function use ite to 
	 * define the function,not use "ReLU"
	 * @param index
	 * @return
	 ****************************************/
	protected String GenerateActiveFunctionForZ3Code(String index)
	{
		String result="";
		for(int i=0;i<NumberOfNode_NextLayer;i++)
			result = result +"(o"+index+split_mark+i+" (ite (> " +"m"+index+split_mark+i+" 0) "
					+"m"+index+split_mark+i+" 0)) ";
		return result;
	}
	
	protected String GenerateActiveFunctionForZ3CodeForCoefficient(String index)
	{
		String result="";
		for(int i=0;i<NumberOfNode_NextLayer;i++)
			result = result +"(o"+index+split_mark+i+" (ite (> " +"m"+index+split_mark+i+" 0) "
					+"m"+index+split_mark+i+" 0)) ";
		return result;
	}

	@Override
	public String GenerateDotCode(String nodeName, String split_mark, ArrayList<String> middle, int layer_index) {
		String result="";
		for(int i =0;i<middle.size();i++)
		{
			result = result +"	"+nodeName+split_mark+layer_index+split_mark+i+" "
					+"[label = \""+middle.get(i)+"\"]\n";
		}
		
		if (next != null)
		{
			middle.clear();
			for(int i=0;i<NumberOfNode_NextLayer;i++)
			{
				middle.add((String)b.GetMatrixValue(i, 0));
			}
			result = result + next.GenerateDotCode(nodeName, split_mark, middle, layer_index+1);
		}
		else
			result = result +"	"+nodeName+split_mark+(layer_index+1)+split_mark+0+" "
					+"[label = \""+b.GetMatrixValue(0, 0)+"\"]\n";
		
		for(int j=0;j<NumberOfNode;j++)
		{
			for(int k = 0;k<NumberOfNode_NextLayer;k++)
			{
				result = result +"	"+nodeName+split_mark+layer_index+split_mark+j+" -> "
						+nodeName+split_mark+(layer_index+1)+split_mark+k+" "
						+"[label = \""+W.GetMatrixValue(k, j)+"\"]\n";
			}
		}
		return result;
	}

	

}
