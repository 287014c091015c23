/*
 * Holds one named, typed value, either a scalar or an array, and compares two such values by name,
 * type code, element count and content. Type codes below 10 are compared with the data's own
 * equals. Codes 10 to 80, in steps of 10, are compared element by element as the array type that
 * each case casts to.
 */
package cern.dip.implementation;

import java.util.Arrays;

/**
	Class used by DipDataImp to keep data linked to its type
*/

class Field
{
	// the object holding it
	public Object data;

	// The field name
	public final String fieldName;

	// The field type
	public final int fieldType;

	// The number of elements in data. 1 means scalar
	public final int cardinality;

	public Field (Object theData, String theFieldName, int theFieldType, int noElements)
	{
		data = theData;
		// Copies the name into a new String, so a null name throws NullPointerException.
		fieldName = new String(theFieldName);
		fieldType = theFieldType;
		cardinality = noElements;
	}

	public Field (String theFieldName, int theFieldType, int noElements)
	{
		// Data starts null and must be set before equals is called with a scalar type code,
		// because that path calls data.equals.
		data = null;

		fieldName = new String(theFieldName);
		fieldType = theFieldType;
		cardinality = noElements;
	}

	/**
	 * Takes a Field rather than an Object, so it overloads Object.equals; hash-based collections
	 * and calls through an Object reference still compare by identity.
	 */
	public boolean equals(Field other)
	{
		if ((cardinality == other.cardinality) &&
			(fieldName.equals(other.fieldName)) &&
			(fieldType == other.fieldType))
		{
			// After this check, scalar codes match no case in the switch and reach return true.
			if (fieldType < 10)
			{
				if (!data.equals(other.data))
				{
					return false;
				}
			}
			// Example: two fields named x with code 40 and count 3, holding {1,2,3} and {1,2,3},
			// are equal; with {1,2,4} Arrays.equals fails and false is returned.
			switch (fieldType)
			{
				case 10:
				{
					boolean [] value = (boolean []) data;
					boolean [] otherValue = (boolean []) other.data;
	
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
	
					break;
				}
				case 20:
				{
					byte [] value = (byte []) data;
					byte [] otherValue = (byte []) other.data;
	
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
					
					break;
				}
				case 30:
				{
					short [] value = (short []) data;
					short [] otherValue = (short []) other.data;
		
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
	
					break;
				}
				case 40:
				{			
					int [] value = (int []) data;
					int [] otherValue = (int []) other.data;
	
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
	
					break;
				}
				case 50:
				{			
					long [] value = (long []) data;
					long [] otherValue = (long []) other.data;
	
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
					
					break;
				}
				case 60:
				{			
					float [] value = (float []) data;
					float [] otherValue = (float []) other.data;
	
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
					
					break;
				}
				case 70:
				{			
					double [] value = (double []) data;
					double [] otherValue = (double []) other.data;
					
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
					
					break;
				}
				case 80:
				{			
					String [] value = (String []) data;
					String [] otherValue = (String []) other.data;
		
					if (!Arrays.equals(value, otherValue))
					{
						return false;
					}
					
					break;
				}		
			}
		}
		else
			return false;
		
		return true;

	}
}
