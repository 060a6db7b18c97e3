/*
 * Orders BfCommut objects by ascending id by subtracting the right id from the left.
 */
package leblanc.tools;

import java.util.Comparator;

import leblanc.entity.BfCommut;

public class BfCommutIdComp implements Comparator<BfCommut>
{
	  @Override
	  public int compare(BfCommut left, BfCommut right) {
	    return left.get_Id() - right.get_Id();
	  }
}
