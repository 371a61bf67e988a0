/*
 * Pairs a problem instance with a seed as one value, compared and hashed on both fields so it can
 * serve as a key in hash-based collections.
 */
package ca.ubc.cs.beta.smac;

import ca.ubc.cs.beta.hal.problems.ProblemInstance;

public class InstanceSeedCombo
{
  private ProblemInstance pi;
  private long seed;
  
  public InstanceSeedCombo(ProblemInstance pi, long seed)
  {
    this.pi = pi;
    this.seed = seed;
  }
  
  public boolean equals(Object o)
  {
    if(o == this)
    {
      return true;
    } else if(o == null)
    {
      return false;
    } else if(!getClass().equals(o.getClass()))
    {
      return false;
    } else
    {
      // Subclasses never equal this class, because the check above requires the exact same runtime
      // class.
      return (((InstanceSeedCombo) o).pi.equals(pi) && ((InstanceSeedCombo) o).seed == seed);
    }
  }
  
  public String toString()
  {
    return "<" + pi + "," + seed + ">";
  }

  /**
   * @return the pi
   */
  public ProblemInstance getPi() {
    return pi;
  }

  /**
   * @return the seed
   */
  public long getSeed() {
    return seed;
  }
  
  //Just make sure we randomly distribute things
  public int hashCode()
  {
    // The cast keeps only the low 32 bits of seed; seed 3 adds 3000000, and any overflow of the
    // product wraps around silently.
    return pi.hashCode() + 1000000*((int) seed);
  }
  
  
  
}
