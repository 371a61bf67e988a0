package ca.ubc.cs.beta.activeconfigurator.matlab.predictivemodels;

/**
* The PredictiveModelRemote interface provides a list of methods 
* that can be called by a client to invoke MATLAB functions using MATLAB Builder JA.
*
*/
public interface PredictiveModelRemote extends com.mathworks.toolbox.javabuilder.pooling.Poolable
{
    /**
    * Provides the standard interface for calling the <code>modelPredictForJava</code> 
    * MATLAB function.
    * @param nargout Number of output arguments to return.
    * @param varargin   The inputs to the MATLAB function.
    * @return Array of length nargout containing the function outputs. Outputs
    *         are returned in the same order in which they are passed back 
    *         from the MATLAB function.
    */
    public Object[] modelPredictForJava(int nargout, Object... varargin) throws java.rmi.RemoteException;
  /**
    * Provides the standard interface for calling the <code>read_model_from_file</code> 
    * MATLAB function.
    * @param nargout Number of output arguments to return.
    * @param varargin   The inputs to the MATLAB function.
    * @return Array of length nargout containing the function outputs. Outputs
    *         are returned in the same order in which they are passed back 
    *         from the MATLAB function.
    */
    public Object[] read_model_from_file(int nargout, Object... varargin) throws java.rmi.RemoteException;
    /**
    * Frees native resources associated with the remote server object
    */
    void dispose() throws java.rmi.RemoteException;
}
