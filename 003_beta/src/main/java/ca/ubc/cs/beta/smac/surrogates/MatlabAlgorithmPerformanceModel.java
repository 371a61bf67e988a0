package ca.ubc.cs.beta.smac.surrogates;

import ca.ubc.cs.beta.activeconfigurator.matlab.predictivemodels.PredictiveModel;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.DiscreteDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.models.PerformanceModel;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.GZIPStringCompressor;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.hal.utils.StringCompressor;

import com.mathworks.toolbox.javabuilder.MWException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

/**
 * The {@link MatlabAlgorithmPerformanceModel} provides an interface to SMAC for
 * random forest models trained in Matlab
 *
 */
public class MatlabAlgorithmPerformanceModel implements PerformanceModel,
		ImmutableJsonSerializable {

	private final ParameterizedAlgorithm target;
	private final List<String> parameterOrder;
	private final List<Feature> featureOrder;
	private final Map<String,List<Object>> domainValueOrders;

	private final JsonSerializable.JsonHelper<MatlabAlgorithmPerformanceModel> helper = new JsonSerializable.JsonHelper<MatlabAlgorithmPerformanceModel>(this);


	private final PredictiveModel matlabModel;
	private final Object model;

	/**
	 * Raw model bytes are kept only so the model can be serialized.
	 */
	private final byte[] matlabData;
	
	private static final StringCompressor COMPRESSOR = new GZIPStringCompressor();

	private static final Logger log = Logger
			.getLogger(MatlabAlgorithmPerformanceModel.class
					.getCanonicalName());
 
	private static File writeData(byte[] modelData)
	{
		try {
			File f = File.createTempFile("matlab", ".model");
			f.deleteOnExit();
			
			FileUtils.writeByteArrayToFile(f, modelData);
			
			return f;
		} catch(IOException e)
		{
			throw new RuntimeException("Error writing matlab data", e);
		}
	}
	
	private static File writeParameterOrder(List<String> parameterOrder)
	{
		try {
			File f = File.createTempFile("matlab", ".model");
			f.deleteOnExit();
		
			FileUtils.writeLines(f, parameterOrder);
		
			return f;
		} catch(IOException e)
		{
			throw new RuntimeException("Error writing parameter order", e);
		}		
	}
	
	private static byte[] readData(File modelFile)
	{
		try {
			return FileUtils.readFileToByteArray(modelFile);
		} catch (IOException e1) {
			throw new RuntimeException("Can't read matlab model: " + modelFile, e1);
		}
	}
	
	private static List<String> readParameterOrder(File parameterOrderFile)
	{
		try {
			return FileUtils.readLines(parameterOrderFile);
		} catch (IOException e1) {
			throw new RuntimeException("Can't read matlab parameter order: " + parameterOrderFile, e1);
		}
	}
	/**
	 * 
	 * The {@link MatlabAlgorithmPerformanceModel} provides an interface to SMAC for
	 * random forest models trained in Matlab
	 * 
	 * @param target
	 *            the algorithm being modeled
	 * @param modelFile
	 *            the random forest model generated using
	 *            {@code regress_model} in Matlab
	 * @param parameterOrderFile
	 *            the used to train the model. The order of the parameters
	 *            matters: each parameter must be in the same order as it
	 *            appeared in the call to {@code loadXAlgData} in Matlab.
	 * @param featureOrder
	 *            the order the features should appear. This must be known
	 *            because the Matlab model contains no information about
	 *            features
	 * @param domainValueOrders
	 *            The order of values of non-numeric parameters domains. This
	 *            must be known because the Matlab model receives numerals for
	 *            non-numeric params. If some parameters are missing, the
	 *            default domain order will be assumed, but this will generate
	 *            a warning
	 */
	public MatlabAlgorithmPerformanceModel(ParameterizedAlgorithm target,
			File modelFile, File parameterOrderFile,
			List<Feature> featureOrder, Map<String,List<Object>> domainValueOrders) {
			// Both files are read up front so the model bytes and parameter order can be kept and
			// embedded in the spec by buildSpec.
			this(target,modelFile,parameterOrderFile,readData(modelFile),
					readParameterOrder(parameterOrderFile),featureOrder,domainValueOrders);
			
		
	}

	/**
	 * Additional constructor
	 * 
	 * @param target
	 *            the algorithm being modeled
	 * @param matlabModelData
	 *            the binary model data 
	 * @param parameterOrder
	 *            the used to train the model. The order of the parameters
	 *            matters: each parameter must be in the same order as it
	 *            appeared in the call to {@code loadXAlgData} in Matlab.
	 * @param featureOrder
	 *            the order the features should appear. This must be known
	 *            because the Matlab model contains no information about
	 *            features
	 * @param domainValueOrders
	 *            The order of values of non-numeric parameters domains. This
	 *            must be known because the Matlab model receives numerals for
	 *            non-numeric params. If some parameters are missing, the
	 *            default domain order will be assumed, but this will generate
	 *            a warning
	 */
	private MatlabAlgorithmPerformanceModel(ParameterizedAlgorithm target,
			byte[] matlabModelData, List<String> parameterOrder,
			List<Feature> featureOrder, Map<String,List<Object>> domainValueOrders) {
			// Matlab can only load a model from a path, so the bytes and the parameter order are
			// written to new temporary files before the main constructor runs.
			this(target,writeData(matlabModelData), writeParameterOrder(parameterOrder), matlabModelData, parameterOrder, featureOrder, domainValueOrders);
	}

	/**
	 * Private constructor
	 * 
	 * @param target
	 *            the algorithm being modeled
	 * @param modelFile
	 *            the random forest model generated using
	 *            {@code regress_model} in Matlab
	 * @param parameterOrderFile
	 *            the used to train the model. The order of the parameters
	 *            matters: each parameter must be in the same order as it
	 *            appeared in the call to {@code loadXAlgData} in Matlab.
	 * @param matlabModelData
	 *            the binary model data 
	 * @param parameterOrder
	 *            the used to train the model. The order of the parameters
	 *            matters: each parameter must be in the same order as it
	 *            appeared in the call to {@code loadXAlgData} in Matlab.
	 * @param featureOrder
	 *            the order the features should appear. This must be known
	 *            because the Matlab model contains no information about
	 *            features
	 * @param domainValueOrders
	 *            The order of values of non-numeric parameters domains. This
	 *            must be known because the Matlab model receives numerals for
	 *            non-numeric params. If some parameters are missing, the
	 *            default domain order will be assumed, but this will generate
	 *            a warning
	 */
	private MatlabAlgorithmPerformanceModel(ParameterizedAlgorithm target,
			File modelFile, File parameterOrderFile, byte[] matlabModelData,
			List<String> parameterOrder, List<Feature> featureOrder, Map<String,List<Object>> domainValueOrders) {
		this.target = target;
		this.featureOrder = featureOrder;
		this.domainValueOrders = domainValueOrders;
		this.parameterOrder = parameterOrder;

		this.matlabData = matlabModelData;
		
		try {
			matlabModel = new PredictiveModel();
			// By the Matlab Java builder convention, the leading 1 is the number of outputs
			// requested.
			model = matlabModel.read_model_from_file(1,
					new Object[] { modelFile.getPath() });
		} catch (MWException e) {
			throw new RuntimeException("Error connecting to Matlab", e);
		}

		// Feature values are cast to Number when converted, so only numerically-valued features
		// are accepted.
		for (Feature f : featureOrder) {
			if (!Number.class.isAssignableFrom(f.getDomain()
					.getContainedClass())) {
				throw new IllegalArgumentException(
						"Only numerically-valued features accepted");
			}
		}

		// Checks every configuration parameter at construction so that one with no numeric
		// encoding fails here rather than at prediction time. Numerical domains pass through
		// unchanged. Discrete domains without an explicit order fall back to their iteration
		// order, with a warning.
		for (Map.Entry<String, Domain> kv : target.getConfigurationSpace()
				.entrySet()) {
			Domain d = kv.getValue();

			if (!domainValueOrders.containsKey(kv.getKey())) {
				if (d instanceof NumericalDomain) {

				} else if (d instanceof DiscreteDomain) {
					log.warning("Assuming the domain ordering in "
							+ kv.getKey() + " matches that used in Matlab.  "
							+ "Consider explicitly specifying the domain order!");
				} else {
					throw new IllegalArgumentException(
							"Cannot infer numeric representation for domain "
									+ kv.getKey());
				}
			}
		}
	}

	private double[] convertParameterSetting(ParameterSetting ps) {
		// Columns follow parameterOrder, not the configuration space order, because the model was
		// trained with that order.
		double[] out = new double[parameterOrder.size()];

		int index = 0;
		for (String s : parameterOrder) {
			Domain d = target.getConfigurationDomain(s);

			// Numerical domains are checked first, so an explicit value order given for a
			// numerical parameter is never used.
			if (d instanceof NumericalDomain) {
				out[index++] = ((Number) ps.get(s)).doubleValue();
			} else if (domainValueOrders.containsKey(s)) {
				// An explicit value order wins over the domain's own iteration order. A value
				// missing from the list is encoded as -1, because indexOf returns -1.
				out[index++] = domainValueOrders.get(s).indexOf(ps.get(s));
			} else if (d instanceof DiscreteDomain) {
				// Encodes the value as its position in the domain's iteration order. For a domain
				// iterating a, b, c, the value b becomes 1. A value not found leaves i at the
				// domain size, 3 here.
				int i = 0;
				Object o = ps.get(s);

				for (Object candidate : (DiscreteDomain) d) {
					if (o.equals(candidate)) {
						break;
					}

					i++;
				}

				out[index++] = i;
			} else {
				throw new IllegalArgumentException(
						"Can't convert value for parameter " + s
								+ " into a number for Matlab");
			}
		}

		return out;
	}

	private double[] convertInstanceFeatures(ProblemInstance inst) {
		double[] out = new double[this.featureOrder.size()];

		int index = 0;
		for (Feature f : featureOrder) {
			Number n = (Number) inst.getFeatureValue(f);

			// A missing feature is an error rather than a default value, since every column must
			// be filled.
			if (n == null) {
				throw new RuntimeException("Instance " + inst
						+ " missing requred feature " + f);
			}

			out[index++] = n.doubleValue();
		}

		return out;
	}

	/**
	 * Releases the Matlab side of the model when this object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (matlabModel != null) {
			matlabModel.dispose();
		}

		super.finalize();
	}

	@Override
	public String toSpec() {
		return helper.getSpec();
	}

	@Override
	public String getHash() {
		return helper.getHash();
	}

	@Override
	public boolean equals(Object o) {
		return helper.getEquals(o);
	}

	@Override
	public int hashCode() {
		return helper.getHashCode();
	}

	@Override
	public ResponseStatistics predictStatistics(AlgorithmRunRequest... requests) {
		double[][] configs = new double[requests.length][parameterOrder.size()];
		double[][] insts = new double[requests.length][featureOrder.size()];

		int i = 0;
		for (AlgorithmRunRequest req : requests) {
			// Each request must be for the modelled implementation, because the encoding depends
			// on target's configuration space.
			if (!req.getImplementation().equals(target.getImplementation())) {
				throw new IllegalArgumentException("Request " + req
						+ " doesnt match expected algorithm " + target);
			}

			// Row i of configs and row i of insts describe the same request.
			configs[i] = convertParameterSetting(req.getConfiguration());
			insts[i] = convertInstanceFeatures(req.getProblemInstance());
			i++;
		}

		/*
		 * TODO: Call predict in a batched form
		 */
		return null;
	}

	@Override
	public EmpiricalDistribution predictDistribution(
			AlgorithmRunRequest... requests) {
		return null;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject spec = helper.getStubSpec();
		spec.put("target", target.toSpec());
		spec.put("parameterOrder", parameterOrder);
		
		JSONArray arr = new JSONArray();
		for(Feature f : featureOrder)
		{
			arr.add(f.toSpec());
		}
		spec.put("featureOrder", arr);
		
		JSONObject jo = new JSONObject();
		
		// Keys are sorted so the spec, and the hash and equality derived from it, do not depend on
		// the map's iteration order.
		List<String> keys = new ArrayList<String>(domainValueOrders.keySet());
		Collections.sort(keys);
		
		for(String key : keys)
		{
			JSONArray ja = new JSONArray();
			
			for(Object value : domainValueOrders.get(key))
			{
				ja.add(JsonSerializable.JsonHelper.serializeValue(value));
			}
			
			jo.put(key, ja);
		}
		
		spec.put("valueOrders", jo);
		
		// The spec carries the trained model itself as a compressed string; fromSpec decompresses
		// it with the same compressor.
		spec.put("matlabData", COMPRESSOR.compressToString(matlabData));
		return spec;
	}

	public static MatlabAlgorithmPerformanceModel fromSpec(String spec) {
		JSONObject o = JsonSerializable.JsonHelper.readSpecStub(
				MatlabAlgorithmPerformanceModel.class, spec);

		ParameterizedAlgorithm target = (ParameterizedAlgorithm) Misc
				.fromSpec(o.getString("target"));

		List<String> parameterOrder = JsonSerializable.JsonHelper.jsonArrayToList(o
				.getJSONArray("parameterOrder"));
		List<Feature> featureOrder = new LinkedList<Feature>();

		JSONArray arr = o.getJSONArray("featureOrder");
		for (int i = 0; i < arr.size(); i++) {
			featureOrder.add((Feature) Misc.fromSpec(arr.getString(i)));
		}

		Map<String, List<Object>> valueOrders = new HashMap<String, List<Object>>();
		JSONObject vo = o.getJSONObject("valueOrders");
		// Insertion order does not matter here, because buildSpec sorts the keys.
		for (Object ko : vo.keySet()) {
			JSONArray ja = vo.getJSONArray((String) ko);
			List<Object> objs = new ArrayList<Object>(ja.size());
			for (int i = 0; i < ja.size(); i++) {
				objs.add(ja.get(i));
			}
			valueOrders.put((String) ko, objs);
		}

		byte[] matlabData = COMPRESSOR.decompressByte(o.getString("matlabData"));
		
		// Goes through the byte constructor, so each deserialization writes fresh temporary files
		// for Matlab to read.
		return new MatlabAlgorithmPerformanceModel(target, matlabData, parameterOrder, featureOrder,
				valueOrders);
	}

	@Override
	public Set<Feature> getRequiredInstanceFeatures() {
		return null;
	}

	@Override
	public ParameterSpace getRequiredAlgorithmConfigurationSpace() {
		return null;
	}

	@Override
	public ParameterSpace getRequiredAlgorithmScenarioSpace() {
		return null;
	}

	@Override
	public Set<AlgorithmImplementation> getSupportedAlgorithmImplementations() {
		return null;
	}

	@Override
	public String toFullSpec() {
		// The plain spec already embeds the model data.
		return toSpec();
	}

}
