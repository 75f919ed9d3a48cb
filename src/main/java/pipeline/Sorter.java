/*
 * Sorts a private copy of a list of BisulfiteAlignment objects by the value that a named getter
 * returns, on a worker thread. run calls the getter once per element, passing context as its first
 * argument when the getter takes parameters. It then sorts an array of indices by those keys,
 * multiplied by order, and rebuilds the list from the sorted indices before releasing the caller.
 * getSortedList returns the unsorted copy before run finishes and the sorted list after.
 */
package pipeline;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import normetra.BisulfiteAlignment;
import normetra.MethylationContext;

/**
 * Runnable sorter for bisulfite alignments, sorting by a getter of BisulfiteAlignment
 */
public class Sorter extends Synchronizable implements Runnable{

	// Continuous properties which can be sorted
	public static String SEQUENCE_IDENTITY = "getSequenceIdentity";
	public static String ALIGNMENT_SCORE = "getAlignmentScore";
	public static String CG_METH_LEVEL = "getMethLevel";
	// Alphabetical properties which can be sorted
	public static String NAME = "getBisulfiteLabel";
	
	public static String MISSING = "getMissingSites";
	
	// The BisulfiteAlignment comparer
	private Comparator<BisulfiteAlignment> comparator;
	
	// The BisulfiteAlignment getter to be used
	private Method method;
	
	// The order, +1 for ascending, -1 for descending
	private int order;
	
	/**
	 * This is a copy of the constructor's list, and run replaces it with a new sorted list.
	 */
	private List<BisulfiteAlignment> list;
	
	/**
	 * Passed as the only argument to getters that take parameters; it is null unless setContext is
	 * called before run.
	 */
	private MethylationContext context;
	
	public Sorter(List<BisulfiteAlignment> list, String method, int order,
			Synchronizable caller)
	{
		// Collections.copy needs the destination to be at least as long as the source, so the list
		// is padded with nulls before the copy.
		this.list = new ArrayList<BisulfiteAlignment>(list.size());
		for (@SuppressWarnings("unused") BisulfiteAlignment alignment : list) this.list.add(null);
		Collections.copy(this.list, list);
		// An unknown name yields a null method.
		this.method = getBisulfiteAlignmentGetter(method);
		this.order = order;
		this.caller = caller;
	}
	
	private Method getBisulfiteAlignmentGetter(String methodName)
	{
		// The first public method with a matching name is returned, whatever its parameters are.
		Method[] methods = BisulfiteAlignment.class.getMethods();
		for (Method m : methods)
			if (m.getName().equals(methodName))
				return m;
		return null;
	}
	
	//There is no stop() to finish the progress.
	public void run() 
	{	
		Method getter = method;
		Object[] args = null;
		
		// Only the first argument is filled in; any further arguments stay null.
		if(getter.getParameterTypes().length > 0) 
		{
			args = new Object[getter.getParameterTypes().length];
			args[0] = context;
		}
		
		final List<Object> sortKeys = new ArrayList<Object>();
		
		// Sorting indices rather than the alignments keeps each key tied to its element through
		// sortKeys.
		Integer[] indices = new Integer[list.size()];
		
		for (int i = 0; i < list.size(); i++)
		{
			indices[i] = i;
			
			try
			{
				// With args null, the getter is invoked with no arguments.
				sortKeys.add(getter.invoke(list.get(i), args));
			} 
			catch (IllegalArgumentException e)
			{
				// An invocation failure releases the caller, which then gets the list unsorted.
				System.out.printf("Wrong symbol in parameters", e);
				caller.release();
				return;
			}
			catch (IllegalAccessException e)
			{
				System.out.printf("Missing access", e);
				caller.release();
				return;
			}
			catch (InvocationTargetException e) 
			{
				System.out.printf("Something wrong during sorting procedure", e);
				caller.release();
				return;
			}
		}
		
		// Arrays.sort on objects is stable, so elements with equal keys keep their original order.
		Arrays.sort(indices, new Comparator<Integer>()
		{
			public int compare(Integer index1, Integer index2)
			{
				Object obj1 = sortKeys.get(index1);
				Object obj2 = sortKeys.get(index2);
				
				int decision = 0 ; 
				
				// Dispatches on the first key's class; keys that are not Double, Integer or String
				// compare as equal, and a null key throws.
				if(obj1.getClass().equals(Double.class))
					decision =  ((Double)obj1).compareTo((Double)obj2);
				else if(obj1.getClass().equals(Integer.class))
					decision =  ((Integer)obj1).compareTo((Integer)obj2);
				
				else if(obj1.getClass().equals(String.class))
					decision =  ((String)obj1).compareTo((String)obj2);
				
				// Multiplying by order flips the result for descending order, so a compareTo
				// result of 1 with order -1 gives -1.
				return decision * order;
			}
		});
		
		List<BisulfiteAlignment> sortedList = new ArrayList<BisulfiteAlignment>();
		for (Integer index : indices)
			sortedList.add(list.get(index));
		
		list = sortedList;
		
		// The caller is released only after list points to the sorted result.
		caller.release();
		
	}
	
	private void setComparator()
	{
		comparator = new BisulfiteComparator(method.getName(), order);
	}
	
	public List<BisulfiteAlignment> getSortedList()
	{
		return list;
	}

	/*
	 * Accessors
	 */
	
	public void setMethod(String method)
	{
		// Takes effect on the next run.
		this.method = getBisulfiteAlignmentGetter(method);
	}
	public void setOrder(int order)
	{
		this.order = order;
	}
	
	/**
	 * Calls the no-argument getter on both alignments each time it compares them; only Double and
	 * String values are ordered, and any other type gives 0.
	 */
	class BisulfiteComparator implements Comparator<BisulfiteAlignment>
	{
		private int order;
		private Method method;
		
		@SuppressWarnings("unchecked")
		public BisulfiteComparator(String method, int order)
		{
			this.order = order;
			Class<BisulfiteAlignment> alignmentClass = BisulfiteAlignment.class;
			try
			{
				// Passing null for the parameter types finds the public no-argument getter; if the
				// lookup fails, method stays null.
				this.method = alignmentClass.getMethod(method, (Class[]) null);
			}
			catch (SecurityException e)
			{
				System.out.printf("Security violation", e);
			}
			catch (NoSuchMethodException e)
			{
				System.out.printf("No Method for bisulfide alignment comparison found", e);
			}
		}
	
		public int compare(BisulfiteAlignment a1, BisulfiteAlignment a2)
		{
			Object obj1 = null;
			Object obj2 = null;
			
			try
			{
				obj1
					= method.invoke(a1, (Object[])null);
				obj2
					= method.invoke(a2, (Object[])null);
			}
			catch (IllegalArgumentException e)
			{
				System.out.printf("Wring symbol in bisulfide alignment", e);
			}
			catch (IllegalAccessException e)
			{
				System.out.printf("Missing access on alignment methods", e);
			}
			catch (InvocationTargetException e)
			{
				System.out.printf("Something wrong during bisulfite alignment comparison", e);
			}
			
			int decision = 0;
			
			if(obj1.getClass().equals(Double.class))
				decision =  ((Double)obj1).compareTo((Double)obj2);
			
			else if(obj1.getClass().equals(String.class))
				decision =  ((String)obj1).compareTo((String)obj2);
			
			return decision*order;
		}
	}
	public MethylationContext getContext() {
		return context;
	}
	/**
	 * Must be set before run for getters that take a MethylationContext.
	 */
	public void setContext(MethylationContext context) {
		this.context = context;
	}
}
