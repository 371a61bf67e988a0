package ca.ubc.cs.beta.activeconfigurator.matlab.predictivemodels;

import com.mathworks.toolbox.javabuilder.Disposable;

/**
* The PredictiveModel class wraps a MATLAB M-file for use within Java
* applications.
* <p>
* Since Java proxy components have references that must be managed, wrapping
* individual Matlab functions in a Java class requires that all Java proxy
* components behave like a Matlab Java extension. That is, for each function in
* the library file, this class will have a corresponding Java function.
* However, only those objects returned by each Matlab function are
* MATLAB Java proxy components, limited to a specific Java interface. These
* objects should be disposed by the caller when finished. In addition, all
* Matlab functions return an Object array, which must be
* explicitly cast to the corresponding Java interface in order to become
* useful Java objects.
*/

public class PredictiveModel extends com.mathworks.toolbox.javabuilder.internal.MWComponentInstance<PredictiveModel>
{
  /**
   * Set of all unique class instances.
   */
  private static java.util.Set<Disposable> sInstances = new java.util.HashSet<Disposable>();

  /**
   * Signature of the <code>modelPredictForJava</code> MATLAB function.
   */
  private static final com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature smodelPredictForJavaSignature =
    new com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature(3,
                                    false,
                                    "modelPredictForJava",
                                    3,
                                    false);

  /**
   * Signature of the <code>read_model_from_file</code> MATLAB function.
   */
  private static final com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature sread_model_from_fileSignature =
    new com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature(1,
                                    false,
                                    "read_model_from_file",
                                    1,
                                    false);


  /**
   * Shutdown hook disposes all unique remaining PredictiveModel class instances.
   */
  static 
  {
    // Registered once when the class loads, so instances that are never disposed are still
    // released when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        disposeAllInstances();
      }
    });
  }

    /**
    * Constructs a new instance of the PredictiveModel class.
    */
  public PredictiveModel() throws com.mathworks.toolbox.javabuilder.MWException
  {
    // Each constructor takes one use of the shared MCR, and dispose must give it back. Instances
    // are registered so that disposeAllInstances and the shutdown hook can reach them.
    super(predictivemodelsSharedMCRFactory.newInstance());

    synchronized (sInstances)
    {
      // sInstances is a plain HashSet, so every read and write happens under its own monitor.
      sInstances.add(this);
    }
  }

    /**
    * Builds component options that extract and load the CTF archive at the given path.
    */
  private static com.mathworks.toolbox.javabuilder.MWComponentOptions getPathToComponentOptions(String ctfPath)
  {
    // The same ctfPath is used both as the place the archive is extracted to and as the directory
    // it is loaded from.
    com.mathworks.toolbox.javabuilder.MWComponentOptions componentOptions =
      new com.mathworks.toolbox.javabuilder.MWComponentOptions(
        new com.mathworks.toolbox.javabuilder.MWCtfExtractLocation(ctfPath),
        
        new com.mathworks.toolbox.javabuilder.MWCtfDirectorySource(ctfPath));
    return componentOptions;
  }

    /**
    * Constructs a new instance of the PredictiveModel class. This constructor
    * allows you to specify the path to CTF archive.
    *
    * @param ctfPath Path to the CTF archive.
    */
  public PredictiveModel(String ctfPath) throws com.mathworks.toolbox.javabuilder.MWException
  {
    // The shared factory applies these options only if it has not created its MCR yet; after that
    // the path is ignored.
    super(predictivemodelsSharedMCRFactory.newInstance(
      getPathToComponentOptions(ctfPath)));

    synchronized (sInstances)
    {
      sInstances.add(this);
    }
  }

    /**
    * Constructs a new instance of the PredictiveModel class. Use this
    * constructor to specify the options required to instantiate this component. The
    * options will be specific to the instance of this component being created.
    * @param componentOptions Options specific to the component.
    */
  public PredictiveModel(com.mathworks.toolbox.javabuilder.MWComponentOptions componentOptions) throws com.mathworks.toolbox.javabuilder.MWException
  {
    // As with the path constructor, componentOptions have no effect once the shared MCR already
    // exists.
    super(predictivemodelsSharedMCRFactory.newInstance(componentOptions));
    
    synchronized (sInstances)
    {
      sInstances.add(this);
    }
  }

    /**
    * Frees native resources associated with this object
    */
  public void dispose()
  {
    // After popInstance has already taken this instance out, the remove below does nothing.
    // Disposing twice by hand also reaches the set only as a no-op remove.
    super.dispose();

    synchronized (sInstances)
    {
      sInstances.remove(this);
    }
  }

    /** Runs the <code>modelPredictForJava</code> MATLAB function with the command-line arguments */
  public static void main (String[] args)
  {
    try
    {
      // main takes its own use of the shared MCR just for this run and releases it once runMain
      // returns or fails.
      com.mathworks.toolbox.javabuilder.internal.MWMCR mcr = predictivemodelsSharedMCRFactory.newInstance();
      
      try
      {
        mcr.runMain(smodelPredictForJavaSignature, args);
      }
      finally
      {
        mcr.dispose();
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Removes and returns an arbitrary registered instance, or null when none are left. The cast
   * holds because only this class's constructors add to the set.
   */
  private static PredictiveModel popInstance()
  {
    PredictiveModel ret = null;
    synchronized (sInstances)
    {
      java.util.Iterator<Disposable> iter = sInstances.iterator();
      if (iter.hasNext())
      {
        ret = (PredictiveModel) iter.next();
        // The instance leaves the set before it is disposed, so the loop in disposeAllInstances
        // never picks it up again.
        sInstances.remove(ret);
      }
    }
    return ret;
  }

  /**
  * Call to dispose of all live PredictiveModel class instances.
  * <p>
  * Disposing a class instance frees the remaining native resources tied to the
  * instance so that it can no longer be used. To reuse the instance, create
  * a new instance of the class.
  * <p>
  * Because the shutdown hook disposes all remaining instances, you typically
  * do not need to call this method. Calling this method in a long-lived
  * application, however, can reduce resource use.
  * <p>
  * Calling this method on one instance disposes of all PredictiveModel class instances.
  */
  public static void disposeAllInstances()
  {
    if (null == sInstances)
    {
      return;
    }
    
    // Java monitors are reentrant, so popInstance and dispose can lock the set again while this
    // block holds it.
    synchronized (sInstances)
    {
      // This pops one instance at a time instead of iterating. dispose removes from the set, and
      // doing that while iterating over it would throw ConcurrentModificationException.
      for (PredictiveModel instance = popInstance(); instance != null; instance = popInstance())
      {
        instance.dispose();
      }
    }
  }

    /**
    * Provides the interface for calling the <code>modelPredictForJava</code> 
    * MATLAB function with 3 return values.
    *  
    */
  public void modelPredictForJava(java.util.List lhs, java.util.List rhs) throws com.mathworks.toolbox.javabuilder.MWException
  {  
    fMCR.invoke(lhs, rhs, smodelPredictForJavaSignature);
  }

    /**
    * Provides the interface for calling the <code>modelPredictForJava</code> 
    * MATLAB function with 3 return values.
    *  
    */
  public void modelPredictForJava(Object[] lhs, Object[] rhs) throws com.mathworks.toolbox.javabuilder.MWException
  {  
    // Arrays.asList gives fixed-size lists backed by the arrays, so outputs written into the lhs
    // list land directly in the caller's lhs array.
    fMCR.invoke(java.util.Arrays.asList(lhs), java.util.Arrays.asList(rhs), smodelPredictForJavaSignature);
  }

    /**
     * Provides the interface for calling the <code>modelPredictForJava</code> 
     * MATLAB function where the first input argument is of type
     * {@link java.lang.Integer int} and the second is of type
     * {@link java.lang.Object[] java.lang.Object[]}.
     * This method will allocate and return by reference the required 
     * <code>lhs</code> return values, and will take in an explicitly 
     * typed <code>rhs</code> input.
     * This method should be used when you want to explicitly pass inputs
     * rather than pass them in as an <code>Object[]</code>.
     * 
     * @param nargout Number of output arguments to return.
     * @param rhs   The inputs
     * @return  Array of length nargout containing the function outputs. Outputs
     *          are returned in the same order in which they are passed back 
     *          from the MATLAB function.
     * 
     */
  public Object[] modelPredictForJava(int nargout, Object... rhs) throws com.mathworks.toolbox.javabuilder.MWException
  {
    // nargout sets how many output slots there are, and a negative value throws
    // NegativeArraySizeException. Outputs are written through the asList view into this array.
    Object[] lhs = new Object[nargout];
    
    fMCR.invoke(java.util.Arrays.asList(lhs), 
                com.mathworks.toolbox.javabuilder.internal.MWMCR.getRhsCompat(rhs, smodelPredictForJavaSignature), 
                smodelPredictForJavaSignature);
    return lhs;
  }
    /**
    * Provides the interface for calling the <code>read_model_from_file</code> 
    * MATLAB function with 1 return value.
    *  
    */
  public void read_model_from_file(java.util.List lhs, java.util.List rhs) throws com.mathworks.toolbox.javabuilder.MWException
  {  
    fMCR.invoke(lhs, rhs, sread_model_from_fileSignature);
  }

    /**
    * Provides the interface for calling the <code>read_model_from_file</code> 
    * MATLAB function with 1 return value.
    *  
    */
  public void read_model_from_file(Object[] lhs, Object[] rhs) throws com.mathworks.toolbox.javabuilder.MWException
  {  
    fMCR.invoke(java.util.Arrays.asList(lhs), java.util.Arrays.asList(rhs), sread_model_from_fileSignature);
  }

    /**
     * Provides the interface for calling the <code>read_model_from_file</code> 
     * MATLAB function where the first input argument is of type
     * {@link java.lang.Integer int} and the second is of type
     * {@link java.lang.Object[] java.lang.Object[]}.
     * This method will allocate and return by reference the required 
     * <code>lhs</code> return values, and will take in an explicitly 
     * typed <code>rhs</code> input.
     * This method should be used when you want to explicitly pass inputs
     * rather than pass them in as an <code>Object[]</code>.
     * 
     * @param nargout Number of output arguments to return.
     * @param rhs   The inputs
     * @return  Array of length nargout containing the function outputs. Outputs
     *          are returned in the same order in which they are passed back 
     *          from the MATLAB function.
     * 
     */
  public Object[] read_model_from_file(int nargout, Object... rhs) throws com.mathworks.toolbox.javabuilder.MWException
  {
    Object[] lhs = new Object[nargout];
    
    fMCR.invoke(java.util.Arrays.asList(lhs), 
                com.mathworks.toolbox.javabuilder.internal.MWMCR.getRhsCompat(rhs, sread_model_from_fileSignature), 
                sread_model_from_fileSignature);
    return lhs;
  }
}
