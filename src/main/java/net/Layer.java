package net;

import java.util.ArrayList;

import matrix.Matrix;

/**
 * Both subclasses make W NextLayer x Layer and b NextLayer x 1. Median keeps W*x+b from the latest
 * Forward, before the activation.
 */
public abstract class Layer {
	public int NumberOfNode;
	public int NumberOfNode_NextLayer;
	public Matrix Nodes;
	public Matrix W;
	public Matrix b;
	public Matrix Median;
	
	/**
	 * Joins indices into solver names, so "!" gives names like W1!0!2.
	 */
	protected String split_mark;
	
	public Layer(int LayerNum, int NextLayerNum,String split_mark)
	{
		NumberOfNode = LayerNum;
		NumberOfNode_NextLayer = NextLayerNum;
		this.split_mark = split_mark;
	}
	
	public void SetNodes(Matrix node)
	{
		Nodes = node.GetClone();
	}
	
	/*************************************
	 * generate the dot code for this layer
	 * @param nodeName: the name of node in the net
	 * @param split_mark: split the name character
	 * @param layer_index
	 * @param middle
	 * @return
	 *************************************/
	public abstract String GenerateDotCode(String nodeName,String split_mark,ArrayList<String> middle,int layer_index);
	
	
	/*************************************
	 * the forward propagation function
	 * @param node
	 * @return
	 *************************************/
	public abstract Matrix Forward(Matrix node);
	
	/*************************************
	 * convert to z3 code
	 * @param pre_space: the space of the former
	 * @param index: id in the Layer
	 * @return
	 *************************************/
	public abstract String ToZ3Code(String pre_space,int index);
	
	/*************************************
	 * convert to z3 code for update the coefficient
	 * @param pre_space: the space of the former
	 * @param index : id in the Layer
	 * @return
	 *************************************/
	public abstract String ToZ3CodeForCoefficient(String pre_space,int index);
}
