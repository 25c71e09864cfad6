/*
 * Models a layered network as two chains of LayerSMT with the same shapes and turns it into text
 * for other tools: an SMT-LIB define-fun over an integer array, a second define-fun whose weights
 * are named Real parameters, Z3 assertions and an objective for counterexample pairs, a C
 * function, and a DOT graph. The coefficient names are fetched once in the constructor and reused,
 * in the same order, by the parameter list and by every argument list the assertion builders emit.
 * UpdateCoefficient pushes solver-chosen values into both chains.
 */
package net;

import boogie.controlflow.CfgVariable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import loop.Loop;

import util.Log;

public class NetWorkSMT extends NetWork
{
	/**
	 * Head of the chain, linked through next; all exports and the coefficient names come from it.
	 */
	public LayerSMT layer;	
	public LayerSMT layer_;	

	/**
	 * The parameter order of ToZ3CodeForCoefficient and the argument order of the assertion
	 * builders both follow this list, so it must not be reordered between those calls.
	 */
	private ArrayList<String> CoefficientsForZ3;//用于存在coefficient的字符串，为后续与z3交互查询系数方便
	
	//通过网络层数，和每个网络层的节点个数构造该网络
	public NetWorkSMT(int[] numberOfNode,ArrayList<CfgVariable> orderOfVariables,String networkName,String arrayName)
	{
		//使用父类的构造函数，进行初始化
		super(numberOfNode, orderOfVariables, networkName, arrayName);
		
		//先初始化一个层
		layer = new LayerSMT(numberOfNode[0], numberOfNode[1], split_mark);
		// Layer i maps numberOfNode[i] to numberOfNode[i+1] nodes, so numberOfNode needs
		// numberOfLayer+1 entries; {1,2,1} with two layers gives 1→2 then 2→1.
		layer_ = new LayerSMT(numberOfNode[0], numberOfNode[1], split_mark);
		LayerSMT tmp = layer;
		LayerSMT tmp_ = layer_;
		//通过for循环构造网络每一个层
		for(int i=1;i<numberOfLayer;i++) {
			tmp.next = new LayerSMT(numberOfNode[i], numberOfNode[i+1], split_mark);
			tmp_.next = new LayerSMT(numberOfNode[i], numberOfNode[i+1], split_mark);
			tmp = tmp.next;
			tmp_ = tmp_.next;
		}
		
		//获取网络中系数的字符串，为了后续与z3进行信息交互，方便
		CoefficientsForZ3 = layer.Get_W_b_Coefficient(1);
	}
	
	
	//将训练好的网络转化为.c文件
	public void GenerateC_FileOfNetwork(String C_FilePath,String C_FileName) {
		try {
			File new_file = new File(C_FilePath,C_FileName);  //用于存储.c文件
			if(!new_file.exists()) {
				new_file.createNewFile();
			}
			// Append mode: each call adds one more network function after the file's current
			// contents.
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
					// stripTrailingZeros().toPlainString() prints 1.500 as 1.5 and 100 as 100,
					// never as 1E+2.
					tmp += "+(" + ((BigDecimal)layer.W.GetMatrixValue(j, k)).stripTrailingZeros().toPlainString() + ") * (input" + k +") ";
				}
				tmp = tmp.substring(1);//删除前面的"+"
				tmp += "+(" + ((BigDecimal)layer.b.GetMatrixValue(j, 0)).stripTrailingZeros().toPlainString() +")";	
				//在结尾添加"；\r\n"
				output.write("\toutputOfLayer1[" + j + "] = (" + tmp + ")>0?(" + tmp +"):0 ;\r\n");
			}
			
			//导出网络层次在(first layer , last layer)之间的行为
			LayerSMT tmp_layer = layer;
			// After this loop tmp_layer sits on the second-to-last layer, so tmp_layer.next below
			// is the output layer; with two layers the loop is skipped and tmp_layer.next is the
			// second layer.
			for(int i=1;i<numberOfLayer-1;i++) {
				tmp_layer = tmp_layer.next;	
				for(int j=0;j<numberOfNode[i+1];j++) {
					tmp = "";
					for(int k=0;k<numberOfNode[i];k++) {
						tmp += "+(" + ((BigDecimal)tmp_layer.W.GetMatrixValue(j, k)).stripTrailingZeros().toPlainString() + ") * (outputOfLayer" + i +"["+ k +"]) ";
					}
					tmp += "+(" + ((BigDecimal)tmp_layer.b.GetMatrixValue(j, 0)).stripTrailingZeros().toPlainString() +")";	
					tmp = tmp.substring(1);//删除前面的"+"
					//在结尾添加"；\r\n"
					output.write("\toutputOfLayer" + (i+1) + "[" + j + "] = (" + tmp + ")>0?(" + tmp +"):0 ;\r\n");
				}
			}
			
			//导出最后一层的行为
			tmp = "";
			for(int k=0;k<numberOfNode[numberOfLayer-1];k++) {
				// Only row 0 of the output layer is emitted, so the function returns one value,
				// and the ReLU ternary is applied to that final sum too.
				tmp += "+(" + ((BigDecimal)tmp_layer.next.W.GetMatrixValue(0, k)).stripTrailingZeros().toPlainString() + ") * (outputOfLayer" + (numberOfLayer-1) +"["+ k +"]) ";
			}
			tmp += "+(" + ((BigDecimal)tmp_layer.next.b.GetMatrixValue(0, 0)).stripTrailingZeros().toPlainString() +")";	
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
	public void ToZ3FileForCoefficient(String filename) {
		File f = new File(filename);
		try {
			FileWriter fw = new FileWriter(f,true);
			fw.write(ToZ3CodeForCoefficient());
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
		
		result = layer.ToZ3Code("\t", 1);
	
		//将网络的输入变量绑定为数组中的元素
		String tmp_array = "";
		for(int i=0;i<numberOfNode[0];i++) {
			// Binds input node i to element i of the array, e.g. (select a 0) for ArrayName a, so
			// the function takes a single array argument.
			tmp_array += "(o0"+ split_mark +i+" (select " + ArrayName + " " + i +")) " ;
		}
		result = "(let (" + tmp_array +")\r\n" + result + ")";
			
		//增加define-fun头
		String program = "define-fun " + FunctionName +" ((" + ArrayName + " (Array Int Int))) Real\r\n";
		result = "(" + program + result +")\r\n";
			
		return result;
	}
	
	//该方法用于将网络转化为在alpha不变的情况下，网络参数coefficient可以改变的形式（coefficient用字符串名字代替，这样方面代回到z3中求解）
	@Override
	public String ToZ3CodeForCoefficient() {
        String result = "";
		
		result = layer.ToZ3CodeForCoefficient("\t",1);
	
		//将网络的转化为对应的代数关系式
		String variable_parameter = "";//记录网络中的参数
		for(int i=0;i<CoefficientsForZ3.size();i++) {
			// Coefficients come first as Real parameters, then inputs as Int var0…varN-1; every
			// call to FunctionName must pass arguments in this order.
			variable_parameter += " (" + CoefficientsForZ3.get(i) + " Real)"; 
		}
		//输入参数
		for(int i=0;i<numberOfNode[0];i++) {
			variable_parameter += " (var" + i + " Int)";
		}
		
		//将网络的输入变量转化为var0,var1,var2,....
		String tmp_var = "";
		for(int i=0;i<numberOfNode[0];i++) {
			tmp_var += "(o0"+ split_mark +i+" var"+ i +") " ;
		}
		result = "(let (" + tmp_var +")\r\n" + result + ")";
			
		//增加define-fun头
		String program = "define-fun " + FunctionName +" (" + variable_parameter + ") Real\r\n";
		result = "(" + program + result +")\r\n";
			
		return result;
	}
	
	//当新找到一个反例后，需要更新反例字符串，使新找到的反列可以用于修改网络系数
	@Override
	public String UpdateCounterExampleForCoefficient(String counter_exp_str,ArrayList<String>[] counter_exp) {
		String parameter_1 = "";
		String parameter_2 = "";
		for(int i=0;i<CoefficientsForZ3.size();i++) {
			parameter_1 += CoefficientsForZ3.get(i) + " ";
			parameter_2 += CoefficientsForZ3.get(i) + " ";
		}
		// Both calls get the same coefficient names and differ only in the counterexample state;
		// counter_exp[1] needs at least counter_exp[0].size() entries.
		for(int i=0;i<counter_exp[0].size();i++) {
			parameter_1 += counter_exp[0].get(i) + " ";
			parameter_2 += counter_exp[1].get(i) + " ";
		}
		
		// Demands output(first) − output(second) ≥ 0.01; with FunctionName F, names c0 c1 and
		// states [3] and [5] this appends (assert (>= (- (F c0 c1 3 ) (F c0 c1 5 )) 0.01)).
		counter_exp_str += "(assert (>= (- (" + FunctionName + " " + parameter_1 + ") ("+ FunctionName + " " + parameter_2 +")) 0.01))\r\n";
		
		return counter_exp_str;
	}
	
	//该方法用于构造表征网络损失大小的表达式，用于找到使损失函数最小的表达式，作为后续选取不变量的条件
	@Override
	public String UpdateOptimalCOndition(String OptimalCondition,ArrayList<String>[] counter_exp) {
		String parameter_1 = "";
		String parameter_2 = "";
		for(int i=0;i<CoefficientsForZ3.size();i++) {
			parameter_1 += CoefficientsForZ3.get(i) + " ";
			parameter_2 += CoefficientsForZ3.get(i) + " ";
		}
		for(int i=0;i<counter_exp[0].size();i++) {
			parameter_1 += counter_exp[0].get(i) + " ";
			parameter_2 += counter_exp[1].get(i) + " ";
		}
		
		// Each call nests the previous value in one more (+ …), so after n calls the expression
		// sums the start value and n terms F(first) − F(second) − 0.01.
		OptimalCondition = "(+ " + OptimalCondition + " (- (- (" + FunctionName + " " + parameter_1 + ") ("+ FunctionName + " " + parameter_2 +")) 0.01))\r\n";
		return OptimalCondition;
	}
	
	//训练完成后需要更新网络系数
	@Override
	public void UpdateCoefficient(ArrayList<?> coefficient) {
		// Each chain gets its own shallow copy, so changes one call makes to its list do not reach
		// the other.
		this.layer.Update_W_b_Coefficient(1, (ArrayList) coefficient.clone());
		this.layer_.Update_W_b_Coefficient(1, (ArrayList) coefficient.clone());
	}
	@Override
	public ArrayList<String> GetCoefficientsForZ3() {
		return this.CoefficientsForZ3;
	}
	
	
	public static void main(String[] args)
	{
		
		int[] numberOfNode = {1,2,1};
		NetWorkSMT nt = new NetWorkSMT(numberOfNode,new ArrayList<CfgVariable>(),"F", "a");
		// Appends the coefficient form of a 1-2-1 network with no loop variables to test.amt2.
		nt.ToZ3FileForCoefficient("test.amt2");
		System.out.print("over");
	}


	@Override
	public void Train(ArrayList<Integer>[] counterexample) {
		// This class does not train; calling it only logs an error.
		Log.error(" Call Wrong Sub-class");//用于报错
	}

    @Override
    public String GenerateDotCode()
    {
		String result = "";
		ArrayList<String> input = new ArrayList<>();
		for(int i=0;i<this.orderOfVariables.size();i++) {
			input.add(this.orderOfVariables.get(i).getVarname());
		}
		 
		result = layer.GenerateDotCode("node","_", input, 0);
		 
		result = "digraph graphname{\n"+result+"}";
    	return result;
    }
}
