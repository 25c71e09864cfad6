package rankingfunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import loop.Loop;

/**
 * A polynomial template: every monomial has a coefficient, named in ranking_function and valued in
 * coefficient. Names start with "_c", which MathProg and C accept and no program variable that
 * Util.GetVariables reads can take.
 */
public class RankingFunction
{
	public Map<String,Double> coefficient = new HashMap<String,Double>();
	
	public Map<Multiplier,String> ranking_function = new HashMap<Multiplier,String>();
	
	// The least drop the assertion asks for: BelviNix's lower bound of delt.
	private double delta = 0.1;
	
	/**
	 * One monomial for every product of the variables of total degree 0 to times, each with a new
	 * coefficient that starts at 0.0.
	 */
	public void SetRankingFunction(Map<String,String> var, int times)
	{
		AddMonomials(new ArrayList<String>(var.keySet()), 0, times, new HashMap<String,Integer>());
	}
	
	private void AddMonomials(List<String> names, int index, int times, Map<String,Integer> exponents)
	{
		if(index == names.size())
		{
			Multiplier mul = new Multiplier();
			mul.multiplier.putAll(exponents);
			String name = "_c" + coefficient.size();
			ranking_function.put(mul, name);
			coefficient.put(name, 0.0);
			return;
		}
		for(int i = 0; i <= times; i++)
		{
			if(i > 0)
				exponents.put(names.get(index), i);
			AddMonomials(names, index + 1, times - i, exponents);
		}
		exponents.remove(names.get(index));
	}
	
	public void UpdateCoefficient(Map<String,Double> new_coefficient)
	{
		coefficient.putAll(new_coefficient);
	}
	
	public void UpdateDelta(double delt)
	{
		delta = delt;
	}
	
	/**
	 * C text of the template, at the copy variables of the loop or at the current ones.
	 */
	private String GenerateTemplate(int indexOfLoop, boolean atCopies)
	{
		String result = "";
		for(Entry<Multiplier,String> entry : ranking_function.entrySet())
		{
			result += " + (" + coefficient.get(entry.getValue()) + ")";
			for(Entry<String,Integer> factor : entry.getKey().multiplier.entrySet())
			{
				for(int i = 0; i < factor.getValue(); i++)
				{
					result += " * " + (atCopies ? Loop.Generate_Copy_Variables_Name(factor.getKey(), indexOfLoop) : factor.getKey());
				}
			}
		}
		return "(" + result.substring(3) + ")";
	}
	
	public String GenerateAssertFormula_Base(int indexOfLoop)
	{
		return GenerateTemplate(indexOfLoop, true) + " >= 0";
	}
	
	public String GenerateAssertFormula_Decrease(int indexOfLoop)
	{
		return GenerateTemplate(indexOfLoop, true) + " - " + GenerateTemplate(indexOfLoop, false) + " >= " + delta;
	}
}
