/*
 * Trains a layered network on counterexample pairs by keeping two chains of LayerTrain: layer
 * receives the first state of a pair and layer_ the second. Each step runs both chains forward,
 * stores in Error the value Out_ − Out + Delta², clamped at zero, and when it is positive
 * back-propagates through both chains and applies the summed gradients to each. The loops repeat
 * until Error is zero, that is until the first output exceeds the second by at least 0.01. Error
 * is shared state, so Update_Weight_Bias must run before it is read. The network can be written as
 * C, SMT-LIB or DOT; the coefficient-solving operations only log an error here.
 */
package net;

import boogie.controlflow.CfgVariable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import loop.Loop;

import matrix.Matrix;
import matrix.MatrixBigDecimal;

import util.Log;

public class NetWorkTrain extends NetWork
{
	/**
	 * Indexed 0..numberOfLayer-1 and also linked through next, so index access (BP, C export) and
	 * traversal from layer[0] (Forward, Z3, DOT) reach the same layer objects.
	 */
	public LayerTrain[] layer;	
	/**
	 * Same shapes as layer; fed the second state of each pair.
	 */
	public LayerTrain[] layer_;	
	/**
	 * Set only by Update_Weight_Bias, so it is null until the first step; CalculateError leaves no
	 * entry negative.
	 */
	public Matrix Error;
	
	/**
	 * learningRate is not read in this class; Delta squared is the margin added in CalculateError.
	 */
	public BigDecimal learningRate = new BigDecimal("-0.6");
	public BigDecimal Delta = new BigDecimal("0.1"); 
	/**
	 * Scales the opposite-signed starting gradients in BP; with 1 the factors are −1 and +1.
	 */
	public int LinearCoefficient = 1;//用于线性为例
	
	//通过网络层数，和每个网络层的节点个数构造该网络
	public NetWorkTrain(int[] numberOfNode,ArrayList<CfgVariable> orderOfVariables,String networkName,String arrayName)
	{
		//使用父类的构造函数，进行初始化
		super(numberOfNode, orderOfVariables, networkName, arrayName);
		
		//先初始化层数组
		layer = new LayerTrain[numberOfLayer];
		layer_ = new LayerTrain[numberOfLayer];
		//先初始化所有的层
		for(int i=0;i<numberOfLayer;i++) {
			layer[i] = new LayerTrain(numberOfNode[i], numberOfNode[i+1], split_mark);
			// Layer i maps numberOfNode[i] to numberOfNode[i+1] nodes, so numberOfNode needs
			// numberOfLayer+1 entries.
			layer_[i] = new LayerTrain(numberOfNode[i], numberOfNode[i+1], split_mark);
		}
		//将所有层转为链表结构
		for(int i=0;i<numberOfLayer-1;i++) {
			// Links run only from layer i to i+1; the last layer's next is not set here.
			layer[i].next = layer[i+1];
			layer_[i].next = layer_[i+1];
		}
	}
	
	public void trainByLastCounterExample(Map<String, String> counterExample, int indexOfLoop){
		Matrix input = new MatrixBigDecimal(orderOfVariables.size(), 1);
		Matrix input_ = new MatrixBigDecimal(orderOfVariables.size(), 1);
		for(int i=0;i<this.orderOfVariables.size();i++) {
			String tmp = this.orderOfVariables.get(i).getVarname();
			// The plain variable name feeds layer_, the loop copy name for indexOfLoop feeds
			// layer; a missing key yields null and the BigDecimal constructor throws.
			input_.SetMatrixValue(i, 0, new BigDecimal(counterExample.get(tmp)));
			input.SetMatrixValue(i, 0, new BigDecimal(counterExample.get(Loop.Generate_Copy_Variables_Name(tmp, indexOfLoop))));
		}
		do {
			Matrix Out = Forward(input);
			Matrix Out_ = Forward_(input_);
			Update_Weight_Bias(Out, Out_);
		}while(((BigDecimal)Error.GetMatrixValue(0, 0)).compareTo(BigDecimal.ZERO)!=0);
        System.out.println("training is done!");
	}
	
	//在网络中向前计算节点值
	public Matrix Forward(Matrix input) {
		return this.layer[0].Forward(input);
	}
	
	public Matrix Forward_(Matrix input_) {
		return this.layer_[0].Forward(input_);
	}
	
	//该函数用于根据实例误差，更新网络系数
	public void Update_Weight_Bias(Matrix Out,Matrix Out_) {
		Error = CalculateError(Out, Out_);	
		// CalculateError never returns a negative entry, so BP is skipped exactly when the pair
		// already meets the margin.
		if(((BigDecimal)Error.GetMatrixValue(0, 0)).compareTo(BigDecimal.ZERO)>0) {
			BP(Error);
		}
	}
	
	//该函数用于进行反向传播
	private void BP(Matrix Out_){
		//设置最后一层的梯度项
		Matrix out_For_layer = new MatrixBigDecimal(Out_.Row, Out_.Column).Multiply(new BigDecimal("-1").multiply(new BigDecimal(""+LinearCoefficient)));
		Matrix out_For_layer_ = new MatrixBigDecimal(Out_.Row, Out_.Column).Multiply(new BigDecimal("1").multiply(new BigDecimal(""+LinearCoefficient)));
		//从后向前计算每一层的参数梯度
		for(int i=0; i<numberOfLayer; i++){
			//设置本层输出节点值的梯度变量
			layer[numberOfLayer-i-1].Set_Out_(out_For_layer);
			layer_[numberOfLayer-i-1].Set_Out_(out_For_layer_);
			//计算本层梯度
			layer[numberOfLayer-i-1].Calculate_Grad();
			layer_[numberOfLayer-i-1].Calculate_Grad();
			//更新产生的权重矩阵和偏置矩阵
			Matrix W_ = layer_[numberOfLayer-i-1].Get_W_().Add(layer[numberOfLayer-i-1].Get_W_());
		    Matrix b_ = layer_[numberOfLayer-i-1].Get_b_().Add(layer[numberOfLayer-i-1].Get_b_()); 
		    layer[numberOfLayer-i-1].Update(W_, b_);
		    layer_[numberOfLayer-i-1].Update(W_, b_);
		 	//为下一层的梯度计算准备梯度变量参数
		    out_For_layer = layer[numberOfLayer-i-1].Get_Node_(); 
		 	out_For_layer_ = layer_[numberOfLayer-i-1].Get_Node_();
		}
	}
	
	//该函数用于求取实例差值
	private Matrix CalculateError(Matrix Out, Matrix Out_){
		// Example: Out 1, Out_ 0.5 gives 0.5 − 1 + 0.01 = −0.49, clamped to 0; Out 0.5, Out_ 1
		// gives 0.51, so training continues until Out ≥ Out_ + 0.01.
		Matrix Result = Out_.Substract(Out).Add(new MatrixBigDecimal(Delta.pow(2)));
		for(int i=0; i<Result.Row; i++){
			for(int j=0; j<Result.Column; j++){
				Result.SetMatrixValue(i, j, ((BigDecimal)Result.GetMatrixValue(i, j)).compareTo(BigDecimal.ZERO)>0? Result.GetMatrixValue(i, j) : BigDecimal.ZERO);
			}
		}
		return Result;
	}
	
	//将训练好的网络转化为.c文件
	public void GenerateC_FileOfNetwork(String C_FilePath,String C_FileName) {
		try {
			File new_file = new File(C_FilePath,C_FileName);  //用于存储.c文件
			if(!new_file.exists()) {
				new_file.createNewFile();
			}
			// Append mode; the rest matches NetWorkSMT's C export, but weights are read from
			// layer[i] by index.
			BufferedWriter output = new BufferedWriter(new FileWriter(new_file, true));
			
			//网络名字为network,输入参数和loop中变量个数相同
			output.write("double network(int num"+Loop.GenerateStringOfVariables(orderOfVariables.size())+")" + "\r\n");
			output.write("{" + "\r\n");
			
			//先生成每个Layer输出保存的变量数组
			for(int i=0;i<numberOfLayer-1;i++) {
				output.write("\tdouble outputOfLayer"+(i+1)+"[" + numberOfNode[i+1] + "];" + "\r\n");	
			}
			output.write("\tdouble outputOfNetwork;" + "\r\n");
			
			
			String tmp = "";
			//先导出第一层的行为
			for(int j=0;j<numberOfNode[1];j++) {
				tmp = "";
				for(int k=0;k<numberOfNode[0];k++) {
					tmp += "+(" + ((BigDecimal)layer[0].W.GetMatrixValue(j, k)).stripTrailingZeros().toPlainString() + ") * (input" + k +") ";
				}
				tmp = tmp.substring(1);//删除前面的"+"
				tmp += "+(" + ((BigDecimal)layer[0].b.GetMatrixValue(j, 0)).stripTrailingZeros().toPlainString() +")";	
				//在结尾添加"；\r\n"
				output.write("\toutputOfLayer1[" + j + "] = (" + tmp + ")>0?(" + tmp +"):0 ;\r\n");
			}
			
			//导出网络层次在(first layer , last layer)之间的行为
			for(int i=1;i<numberOfLayer-1;i++) {
				for(int j=0;j<numberOfNode[i+1];j++) {
					tmp = "";
					for(int k=0;k<numberOfNode[i];k++) {
						tmp += "+(" + ((BigDecimal)layer[i].W.GetMatrixValue(j, k)).stripTrailingZeros().toPlainString() + ") * (outputOfLayer" + i +"["+ k +"]) ";
					}
					tmp += "+(" + ((BigDecimal)layer[i].b.GetMatrixValue(j, 0)).stripTrailingZeros().toPlainString() +")";	
					tmp = tmp.substring(1);//删除前面的"+"
					//在结尾添加"；\r\n"
					output.write("\toutputOfLayer" + (i+1) + "[" + j + "] = (" + tmp + ")>0?(" + tmp +"):0 ;\r\n");
				}
			}
			
			//导出最后一层的行为
			tmp = "";
			for(int k=0;k<numberOfNode[numberOfLayer-1];k++) {
				// Only row 0 of layer[numberOfLayer-1] is written, giving one output value.
				tmp += "+(" + ((BigDecimal)layer[numberOfLayer-1].W.GetMatrixValue(0, k)).stripTrailingZeros().toPlainString() + ") * (outputOfLayer" + (numberOfLayer-1) +"["+ k +"]) ";
			}
			tmp += "+(" + ((BigDecimal)layer[numberOfLayer-1].b.GetMatrixValue(0, 0)).stripTrailingZeros().toPlainString() +")";	
			tmp = tmp.substring(1);//删除前面的"+"
			//在结尾添加"；\r\n"
			output.write("\toutputOfNetwork = (" + tmp + ")>0?(" + tmp +"):0 ;\r\n");
			
			//添加结尾符四件套
			output.write("\treturn outputOfNetwork;" + "\r\n");
			output.write("}" + "\r\n");
			output.write("\r\n");
			output.flush();
			output.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public void ToZ3File(String filename) {
		File f = new File(filename);
		try {
			FileWriter fw = new FileWriter(f,true);
			fw.write(ToZ3Code());
			fw.flush();
			fw.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	//该方法用于将网络转化为z3可以识别的代码格式
	@Override
	public String ToZ3Code() {
		String result = "";
		
		result = layer[0].ToZ3Code("\t", 1);
	
		//将网络的输入变量绑定为数组中的元素
		String tmp_array = "";
		for(int i=0;i<numberOfNode[0];i++) {
			tmp_array += "(o0"+ split_mark +i+" (select " + ArrayName + " " + i +")) " ;
		}
		result = "(let (" + tmp_array +")\r\n" + result + ")";
			
		//增加define-fun头
		String program = "define-fun " + FunctionName +" ((" + ArrayName + " (Array Int Int))) Real\r\n";
		result = "(" + program + result +")\r\n";
			
		return result;
	}
	
	//将整数列表转化为列向量矩阵
	private Matrix ArrayList2Matrix(ArrayList<Integer> input) {
		BigDecimal[][] out = new BigDecimal[input.size()][1];
		for(int i=0;i<input.size();i++) {
			// Goes through toString so each integer converts exactly, e.g. [3, -1] becomes the
			// column (3; -1).
			out[i][0] = new BigDecimal(input.get(i).toString());
		}
		return new MatrixBigDecimal(input.size(), 1, out);
	}
	
	//根据反例训练网络，直到误差为零
	@Override
	public void Train(ArrayList<Integer>[] counterexample) {
		// counterexample[0] drives layer and counterexample[1] drives layer_, so training pushes
		// the output on the first state above the output on the second by at least 0.01.
		Matrix ct_ex1 = ArrayList2Matrix(counterexample[0]);
		Matrix ct_ex1_ = ArrayList2Matrix(counterexample[1]);
		
		
		do {
			Matrix Out = Forward(ct_ex1);
			Matrix Out_ = Forward_(ct_ex1_);
			Update_Weight_Bias(Out, Out_);
			System.out.println(Error);
		}while(((BigDecimal)Error.GetMatrixValue(0, 0)).compareTo(BigDecimal.ZERO)!=0);
		System.out.println("Training is down!!");
	}
	
	public static void main(String[] args)
	{
		int[] numberOfNode = {1,2,1};
		NetWorkTrain nt = new NetWorkTrain(numberOfNode,new ArrayList<CfgVariable>(),"F", "a");
		BigDecimal[][] ct_1 = new BigDecimal[][] {{new BigDecimal("2")}};
		BigDecimal[][] ct_1_ = new BigDecimal[][] {{new BigDecimal("4")}};
		Matrix ct_ex1 = new MatrixBigDecimal(1, 1, ct_1);
		Matrix ct_ex1_ = new MatrixBigDecimal(1, 1, ct_1_);
		// Demo: one forward pass for inputs 2 and 4 on a 1-2-1 network, then a single update step
		// with no loop.
		Matrix Out = nt.Forward(ct_ex1);
		Matrix Out_ = nt.Forward_(ct_ex1_);
		nt.Update_Weight_Bias(Out, Out_);
		System.out.print("over");
	}
	
	@Override
    public String GenerateDotCode()
    {
		String result = "";
		ArrayList<String> input = new ArrayList<>();
		for(int i=0;i<this.orderOfVariables.size();i++) {
			input.add(this.orderOfVariables.get(i).getVarname());
		}
		 
		result = layer[0].GenerateDotCode("node","_", input, 0);
		 
		result = "digraph graphname{\n"+result+"}";
    	return result;
    }

	@Override
	public void UpdateCoefficient(ArrayList<?> coefficient) {
		// Coefficient solving is done by NetWorkSMT; these overrides log an error and, where a
		// value is due, return null, so callers receive null.
		Log.error(" Call Wrong Sub-class");
	}

	@Override
	public String UpdateCounterExampleForCoefficient(String counter_exp_str, ArrayList<String>[] counter_exp) {
		Log.error(" Call Wrong Sub-class");
		return null;
	}

	@Override
	public ArrayList<String> GetCoefficientsForZ3() {
		Log.error(" Call Wrong Sub-class");
		return null;
	}

	@Override
	public String ToZ3CodeForCoefficient() {
		Log.error(" Call Wrong Sub-class");
		return null;
	}

	@Override
	public String UpdateOptimalCOndition(String OptimalCondition, ArrayList<String>[] counter_exp) {
		Log.error(" Call Wrong Sub-class");
		return null;
	}
}
