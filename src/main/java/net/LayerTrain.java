/*
 * Implements the same ReLU layer chain with BigDecimal values so that it can be trained by
 * gradient steps. Forward stores each layer's input Nodes and pre-activation Median; after
 * Set_Out_ supplies the gradient with respect to the layer's output, Calculate_Grad derives the
 * gradients for Median, b, the input nodes and W, and Update applies a step scaled by
 * learningRate. Nodes_ has the shape a previous layer's Set_Out_ expects, so gradients can be
 * passed from the last layer backwards. ToZ3Code and GenerateDotCode render the trained numbers.
 */
package net;

import java.math.BigDecimal;
import java.util.ArrayList;

import matrix.Matrix;
import matrix.MatrixBigDecimal;

public class LayerTrain extends Layer {
	//used for update W and b on the current layer
	public Matrix Out_;
	public Matrix W_;
	public Matrix b_;
	public Matrix Nodes_;
	public Matrix Median_;
	
	//used for Calculate Median_
	public int LinearCoefficient;
	
	//the learn rate
	public BigDecimal learningRate;
	
	//next layer
	public LayerTrain next =null;
	
	//constructor
	public LayerTrain(int LayerNum, int NextLayerNum,String split_mark)
	{
		super(LayerNum, NextLayerNum,split_mark);
		LinearCoefficient = 10;
		// Negative rate, because Update adds learningRate times the gradient and so moves against
		// it. For example, W 1.0 with W_ 0.5 becomes 0.7.
		learningRate = new BigDecimal("-0.6");
		Nodes = new MatrixBigDecimal(LayerNum,1);
		W = new MatrixBigDecimal(NextLayerNum,LayerNum);
		b = new MatrixBigDecimal(NextLayerNum,1);
	}
	
	public LayerTrain(int LayerNum, int NextLayerNum, Matrix NodeValue,String split_mark)
	{
		super(LayerNum, NextLayerNum,split_mark);
		LinearCoefficient = 10;
		learningRate = new BigDecimal("-0.6");
		assert (LayerNum == NodeValue.Row):"Initial matrix is not match the number of Nodes";
		Nodes = NodeValue.GetClone();
		W = new MatrixBigDecimal(NextLayerNum,LayerNum);
		b = new MatrixBigDecimal(NextLayerNum,1);
	}

	public void Set_Out_(Matrix out)
	{
		assert (out.Column == 1 && out.Row == this.NumberOfNode_NextLayer):"out is invalid";
		Out_ = out.GetClone();
	}
	
	public Matrix Get_Node_()
	{
		return Nodes_;
	}
	
	public Matrix Get_W_()
	{
		return W_;
	}
	
	public Matrix Get_b_()
	{
		return b_;
	}
	
	public void Update(Matrix W_,Matrix b_)
	{
		this.Update_W(W_);
		this.Update_b(b_);
	}
	
	public void Update_W(Matrix W_)
	{
		W = W.Add(W_.Multiply(learningRate));
	}
	
	public void Update_b(Matrix b_)
	{
		b = b.Add(b_.Multiply(learningRate));
	}
	
    /**
     * Median_ must come first because b_, Nodes_ and W_ are all built from it; Nodes_ reads W as
     * it stands, so calling Update before this would send the previous layer a gradient through
     * the new weights.
     */
    public void Calculate_Grad()
    {
    	this.Calculate_Median_();
    	this.Calculate_b_();
    	this.Calculate_Node_();
    	this.Calculate_W_();
    }
    
    /*******************************************
     * Calculate the gradient delta W
     * it is used these processes :
     * 1. getTransposition of the nodes
     * 2. matrix multiply
     *******************************************/
    private void Calculate_W_()
    {
    	// A next-by-1 column times the transposed 1-by-n input gives a next-by-n matrix, the shape
    	// of W. For Median_ [3, 0] and Nodes [1, 2] the rows are [3, 6] and [0, 0].
    	W_ = Median_.Multiply(this.Nodes.GetTranspositon());
    }
    
    /******************************************
     * Calculate the gradient b_
     ******************************************/
    private void Calculate_b_()
    {
    	b_ = Median_.GetClone();
    }
    
	/*******************************************
     * Calculate the gradient Node_
     * it is used these processes :
     * 1. get Transposition of the Median_
     * 2. matrix multiply 
     * 3. Get Transposition of the result
     *******************************************/
    private void Calculate_Node_()
    {
    	// Computes W transposed times Median_ as (Median_ transposed times W) transposed: a
    	// 1-by-next row times next-by-n W gives 1-by-n, which is turned back into a column
    	// matching this layer's nodes.
    	Nodes_ = Median_.GetTranspositon().Multiply(W).GetTranspositon();
    }
    
    /****************************************
     * Calculate the Median_
     ****************************************/
    private void Calculate_Median_()
    {
    	// Requires Forward to have set Median and Set_Out_ to have set Out_ with the same row
    	// count.
    	assert (Median.Column == 1 && Median.Row == this.Out_.Row):"Median has problem";
    	Median_ = Out_.GetClone();
    	// Where the stored pre-activation is positive the output gradient passes through
    	// multiplied by LinearCoefficient, otherwise it becomes zero. For Median [2, -1] and Out_
    	// [0.3, 0.5], Median_ becomes [3.0, 0].
    	for(int i=0;i<Median.Row;i++)
    	{
    		BigDecimal this_median = (BigDecimal)(Median.GetMatrixValue(i, 0));
    		if (this_median.compareTo(BigDecimal.ZERO) > 0)
    		{
    			BigDecimal this_median_ = (BigDecimal)(Median_.GetMatrixValue(i, 0));
    			Median_.SetMatrixValue(i, 0, this_median_.multiply(new BigDecimal(this.LinearCoefficient)));
    		}
    		else
    			Median_.SetMatrixValue(i, 0, BigDecimal.ZERO);
    	}
    }
	
	@Override
	public void SetNodes(Matrix node)
	{
		Nodes = node.GetClone();
	}
	
	@Override
	public Matrix Forward(Matrix node) {
		// Nodes and Median stored here are what Calculate_Grad later reads, so Forward must run on
		// the current sample before gradients are computed.
		this.SetNodes(node);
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
		Matrix result = new MatrixBigDecimal(NumberOfNode_NextLayer,1);
		for(int i=0;i<NumberOfNode_NextLayer;i++)
		{
			result.SetMatrixValue(i,0, ReLU((BigDecimal)node.GetMatrixValue(i,0)));
		}
		return result;
	}
	
	private BigDecimal ReLU(BigDecimal num) {
		// The test is strictly greater than zero, so an input of exactly zero returns
		// BigDecimal.ZERO.
		if (num.compareTo(BigDecimal.ZERO) > 0)
		{
			return num;
		}
		else
			return BigDecimal.ZERO;
	}

	@Override
	public String ToZ3Code(String pre_space, int index) {
		String result = "";
		String tmp_active;
		tmp_active = GenerateActiveFunctionForZ3Code(index+"");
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
			        +next.ToZ3Code(pre_space + "		",index+1)
					+ pre_space + "	)\r\n";
		}
		
		// Same nested let layout as LayerSMT, with this layer's numeric W and b rendered through
		// GetZ3Value.
		String tmp_linear=GenerateLinearFunctionForZ3Code(index+"",(index-1)+"");
		result = pre_space+"(let ("+tmp_linear + ")\r\n"
				+result + pre_space+")\r\n";
		return result;
	}
    
	private String GenerateLinearFunctionForZ3Code(String index,String pre_index)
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
	
	
	
	
	
	private String GenerateActiveFunctionForZ3Code(String index)
	{
		String result="";
		for(int i=0;i<NumberOfNode_NextLayer;i++)
			result = result +"(o"+index+split_mark+i+" (ite (> " +"m"+index+split_mark+i+" 0) "
					+"m"+index+split_mark+i+" 0)) ";
		return result;
	}
	
	@Override
	public String ToZ3CodeForCoefficient(String pre_space, int index) {
		return null;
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
				middle.add(((BigDecimal)b.GetMatrixValue(i, 0)).stripTrailingZeros().toPlainString());
			}
			result = result + next.GenerateDotCode(nodeName, split_mark, middle, layer_index+1);
		}
		else
			result = result +"	"+nodeName+split_mark+(layer_index+1)+split_mark+0+" "
					+"[label = \""+((BigDecimal)b.GetMatrixValue(0, 0)).stripTrailingZeros().toPlainString()+"\"]\n";
		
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
