/*
 * Helps shell-mode debugging by evaluating comparisons, numeric casts, string concatenation and
 * arithmetic handed over as an operand array plus a string of one-character operators, and by
 * reporting errors. solveBoolean and solve walk the operator string while consuming operands left
 * to right, and solve applies *, / and % before + and -.
 */
package anywheresoftware.b4a.debug;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.shell.ArraysUtils;
import anywheresoftware.b4a.shell.Shell;

public class RDebugUtils {
	public static boolean msgboxDismissing() {
		return false;
	}

	public static BA processBAFromBA(BA _ba) {
		return _ba;
	}

	public static void setLastException(BA ba, String message) {
		// Removes the connector's exception-class prefix so the stored exception carries only the
		// remaining message text.
		ba.setLastException(new Exception(message.replace("anywheresoftware.b4a.shell.ShellConnector$DeviceException:", "")));
	}
	public static void LogErrorAndExit(String error) {
		// An empty message skips logging, yet the program can still be stopped below when
		// exitOnUnhandledExceptions is set.
		if (error.length() > 0)
			BA.LogError(error);
		if (BA.exitOnUnhandledExceptions) {
			Shell.INSTANCE.stopProgram();
		}
	}
	/**
	 * Current executing code line.
	 *
	 */
	public static int currentLine;
	/**
	 * Current executing module name.
	 *
	 */
	public static String currentModule;
	
	/**
	 * Null equals only null; two Numbers are compared by value, as longs when o1 is a Long and as
	 * doubles otherwise, so Integer 2 equals Long 2, and Integer 2 equals Double 2.0 too.
	 */
	private static boolean equals(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null)
				return true;
			else
				return false;
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			if (o1 instanceof Long) {
				if (((Number)o1).longValue() == ((Number)o2).longValue())
					return true;
				else
					return false;
			}
			else {
				if (((Number)o1).doubleValue() == ((Number)o2).doubleValue())
					return true;
				else
					return false;
			}
		}
		return o1.equals(o2);
	}
	/**
	 * Picks the target class from ArraysUtils.primitives by name; a name with no entry leaves
	 * outputType null and ends in the exception below. Strings always parse as double first, so
	 * for a target mapped to int.class, "3.7" becomes 3.7 and then 3.
	 */
	public static Number numberCast(String targetType, Object obj) {
		Number value;
		Class<?> outputType = ArraysUtils.primitives.get(targetType);
		if (obj instanceof Number) {
			value = (Number)obj;
		}
		else if (obj instanceof String) {
			value = Double.parseDouble((String)obj);
		}
		else {
			if (long.class.equals(outputType)) {
				value = Long.parseLong(String.valueOf(obj));
			}
			else
				value = Double.parseDouble(String.valueOf(obj));
		}
		if (byte.class.equals(outputType))
			return value.byteValue();
		if (short.class.equals(outputType))
			return value.shortValue();
		if (int.class.equals(outputType))
			return value.intValue();
		if (long.class.equals(outputType))
			return value.longValue();
		if (float.class.equals(outputType))
			return value.floatValue();
		if (double.class.equals(outputType))
			return value.doubleValue();
		throw new RuntimeException("Unknown type: " + value);
	}
	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}
	/**
	 * Longs go through the long overload of BA.NumberToString, other Numbers through the double
	 * overload, and anything else through String.valueOf, so null appends "null".
	 */
	public static String concat(Object[] strings) {
		String ret = "";
		for (Object o : strings) {
			String com;
			if (o instanceof Long)
				com = BA.NumberToString(((Long)o).longValue());
			else if (o instanceof Number) 
				com = BA.NumberToString(((Number)o).doubleValue());
			else {
				com = String.valueOf(o);
			}
			ret += com;
		}
		return ret;
	}
	/**
	 * Each operator consumes its operands in turn and overwrites the result, so only the last
	 * operator decides the return value and an empty string returns false. For example, "<" with
	 * {3L, 5} compares 3 with 5 as longs and returns true.
	 */
	public static boolean solveBoolean(String operations, Object[] operands) throws ClassNotFoundException {
		boolean currentResult = false;
		int operandsIndex = 0;
		for (int i = 0; i < operations.length(); i++) {
			char operator = operations.charAt(i);
			if (operator == '=' || operator == '!') {
				currentResult = equals(operands[operandsIndex++], operands[operandsIndex++]);
				if (operator == '!')
					currentResult = !currentResult;
			}
			else if (operator == '.') {
				currentResult = (Boolean)operands[operandsIndex++];
			}
			else if (operator == 'n') {
				currentResult = operands[operandsIndex++] == null;
			}
			else if (operator == 'N') {
				currentResult = operands[operandsIndex++] != null;
			}
			else if (operator == 'i') {
				Object target = operands[operandsIndex++];
				// A null target yields false, like instanceof; otherwise the named class must be a
				// supertype of the target's runtime class.
				Class<?> cls =Shell.getCorrectClassName((String)operands[operandsIndex++]);
				if (target == null) {
					currentResult = false;
				}
				else
					currentResult = cls.isAssignableFrom(target.getClass());
			}
			else {
				Number n1 = (Number)operands[operandsIndex++];
				Number n2 = (Number)operands[operandsIndex++];
				int compare;
				if (n1 instanceof Long) {
					compare = ((Long)n1).compareTo(n2.longValue());
				}
				else 
					compare = Double.compare(n1.doubleValue(), n2.doubleValue());
				// 'k' means less-or-equal and 'g' greater-or-equal; an unrecognized character
				// still consumes two operands but leaves the result unchanged.
				if (operator == '<') {
					currentResult = compare < 0;
				}
				else if (operator == '>') {
					currentResult = compare > 0;
				}
				else if (operator == 'k') {
					currentResult = compare <= 0;
				}
				else if (operator == 'g') {
					currentResult = compare >= 0;
				}
			}
		}
		return currentResult;
	}
	/**
	 * numbers holds one more value than operations has characters, and numberOfSums counts the +
	 * and - operators; calcType 0 computes in double, 1 in int and anything else in long.
	 */
	public static Number solve(Object[] numbers, String operations, int numberOfSums, int calcType) {
		// When every operator is + or -, the values are simply folded left to right, so 1+2-3
		// gives 0.
		if (numberOfSums + 1 == numbers.length) {
			//operation contains only + and -
			if (calcType == 0) {
				double sum = ((Number)numbers[0]).doubleValue();
				for (int i = 0; i < numbers.length - 1; i++) {
					char o = operations.charAt(i);
					if (o == '+') {
						sum += ((Number)numbers[i + 1]).doubleValue();
					}
					else if (o == '-') {
						sum -= ((Number)numbers[i + 1]).doubleValue();
					}
				}
				return sum;
			}
			else if (calcType == 1) {
				int sum = ((Number)numbers[0]).intValue();
				for (int i = 0; i < numbers.length - 1; i++) {
					char o = operations.charAt(i);
					if (o == '+') {
						sum += ((Number)numbers[i + 1]).intValue();
					}
					else if (o == '-') {
						sum -= ((Number)numbers[i + 1]).intValue();
					}
				}
				return sum;		
			}
			else {
				long sum = ((Number)numbers[0]).longValue();
				for (int i = 0; i < numbers.length - 1; i++) {
					char o = operations.charAt(i);
					if (o == '+') {
						sum += ((Number)numbers[i + 1]).longValue();
					}
					else if (o == '-') {
						sum -= ((Number)numbers[i + 1]).longValue();
					}
				}
				return sum;						
			}
		}
		//operation is more complicated
		if (calcType == 0) {
			//first do *, /, %		
			double[] sums = new double[numberOfSums + 1];
			// Pass one collapses each run of *, / and % into a single term; for {2,3,4} with "*+"
			// it stores 6, and the for loop's own increment then steps past the + to start the
			// next term at 4.
			int sumIndex = 0;
			for (int i = 0; i < numbers.length - 1; i++) {
				char o = operations.charAt(i);
				double d = ((Number)numbers[i]).doubleValue();
				while (i < operations.length() && ((o = operations.charAt(i)) == '*' || o == '/' || o == '%')) {
					if (o == '*') {
						d = d * ((Number)numbers[i + 1]).doubleValue();
					}
					else if (o == '/') {
						d = d / ((Number)numbers[i + 1]).doubleValue();
					}
					else
						d = d % ((Number)numbers[i + 1]).doubleValue();
					i++;
				}
				sums[sumIndex++] = d;
			}
			// If the last operator is + or -, the final number never started a term in pass one
			// and is stored here.
			if (sumIndex < sums.length)
				sums[sumIndex] = ((Number)numbers[numbers.length - 1]).doubleValue();
			sumIndex = 1;
			double sum = sums[0];
			// Pass two adds or subtracts the terms in order, skipping *, / and % characters, so
			// the example gives 6+4=10.
			for (int i = 0; i < numbers.length - 1; i++) {
				char o = operations.charAt(i);
				if (o == '+') {
					sum += sums[sumIndex++];
				}
				else if (o == '-') {
					sum -= sums[sumIndex++];
				}
			}
			return sum;						
		}
		else if (calcType == 1) {
			//first do *, /, %		
			int[] sums = new int[numberOfSums + 1];
			// Same two passes in int arithmetic, where division truncates and a zero divisor
			// throws ArithmeticException instead of giving Infinity or NaN.
			int sumIndex = 0;
			for (int i = 0; i < numbers.length - 1; i++) {
				char o = operations.charAt(i);
				int d = ((Number)numbers[i]).intValue();
				while (i < operations.length() && ((o = operations.charAt(i)) == '*' || o == '/' || o == '%')) {
					if (o == '*') {
						d = d * ((Number)numbers[i + 1]).intValue();
					}
					else if (o == '/') {
						d = d / ((Number)numbers[i + 1]).intValue();
					}
					else
						d = d % ((Number)numbers[i + 1]).intValue();
					i++;
				}
				sums[sumIndex++] = d;
			}
			if (sumIndex < sums.length)
				sums[sumIndex] = ((Number)numbers[numbers.length - 1]).intValue();
			sumIndex = 1;
			int sum = sums[0];
			for (int i = 0; i < numbers.length - 1; i++) {
				char o = operations.charAt(i);
				if (o == '+') {
					sum += sums[sumIndex++];
				}
				else if (o == '-') {
					sum -= sums[sumIndex++];
				}
			}
			return sum;					
		}
		else {//long
			//first do *, /, %		
			long[] sums = new long[numberOfSums + 1];
			// Same two passes in long arithmetic, with the same truncating division.
			int sumIndex = 0;
			for (int i = 0; i < numbers.length - 1; i++) {
				char o = operations.charAt(i);
				long d = ((Number)numbers[i]).longValue();
				while (i < operations.length() && ((o = operations.charAt(i)) == '*' || o == '/' || o == '%')) {
					if (o == '*') {
						d = d * ((Number)numbers[i + 1]).longValue();
					}
					else if (o == '/') {
						d = d / ((Number)numbers[i + 1]).longValue();
					}
					else
						d = d % ((Number)numbers[i + 1]).longValue();
					i++;
				}
				sums[sumIndex++] = d;
			}
			if (sumIndex < sums.length)
				sums[sumIndex] = ((Number)numbers[numbers.length - 1]).longValue();
			sumIndex = 1;
			long sum = sums[0];
			for (int i = 0; i < numbers.length - 1; i++) {
				char o = operations.charAt(i);
				if (o == '+') {
					sum += sums[sumIndex++];
				}
				else if (o == '-') {
					sum -= sums[sumIndex++];
				}
			}
			return sum;			
		}
	}
}
