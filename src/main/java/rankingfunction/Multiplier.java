package rankingfunction;

import java.util.HashMap;
import java.util.Map;

/**
 * One monomial of the ranking function: each variable name maps to its exponent, and the empty
 * map is the constant term. Two monomials with equal maps are the same monomial.
 */
public class Multiplier
{
	public Map<String,Integer> multiplier = new HashMap<String,Integer>();
	
	@Override
	public boolean equals(Object other)
	{
		return other instanceof Multiplier && multiplier.equals(((Multiplier)other).multiplier);
	}
	
	@Override
	public int hashCode()
	{
		return multiplier.hashCode();
	}
}
