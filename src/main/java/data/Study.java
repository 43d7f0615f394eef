package data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.math.MathException;
import org.apache.commons.math.stat.StatUtils;
import org.apache.commons.math.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math.stat.inference.TTestImpl;
import org.apache.poi.ss.usermodel.Sheet;

import util.DACommons;
import util.MathUtil;
import util.Node;

/**
 * A study: the plates it was built from, its assays, samples, groups and assay-sample entities,
 * the analysis settings, and the results of the relative quantification (ΔCt, fold changes,
 * heat-map levels and clustering).
 */
public class Study
{
	public String name;
	public String description = "";

	// Analysis settings; the defaults are the first items of the settings and heat-map boxes.
	public double ctDetectionThreshold = DACommons.DEFAULT_MAX_CT;
	public boolean includeMaxCT = false;
	public Boolean filterOutlier = true;
	public boolean adjustPvalues = true;
	public DACommons.NORM_METHOD normMethod = DACommons.NORM_METHOD.ENDO_CONTROL;
	public DACommons.ANALYSIS_STATUS status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
	public DACommons.LINKAGE linkage = DACommons.LINKAGE.AVERAGE;
	private DACommons.CLUSTER_DIST distanceMeasure = DACommons.CLUSTER_DIST.CORRELATION;

	/**
	 * The calibrator: a SampleGroup when the study has groups, else an IndividualSample.
	 */
	public Object reference;

	public ArrayList<FileCardPlate> candidatePlates = new ArrayList<>();
	public ArrayList<FileCardPlate> includedPlates = new ArrayList<>();

	/**
	 * Sorted by name, so that values() keeps one order: the design tables index their rows by
	 * position in it. Entity keys are the assay name followed by the sample name.
	 */
	public TreeMap<String, Assay> name2assay = new TreeMap<>();
	public TreeMap<String, IndividualSample> name2sample = new TreeMap<>();
	public TreeMap<String, SampleGroup> name2group = new TreeMap<>();
	public TreeMap<String, AssaySampleEntity> names2entity = new TreeMap<>();

	public List<Assay> includedAssays = new ArrayList<>();
	public List<Assay> selectedCtrls = new ArrayList<>();
	public List<Assay> selectedAssays = new ArrayList<>();
	public List<IndividualSample> selectedSamples = new ArrayList<>();
	public List<SampleGroup> selectedGroups = new ArrayList<>();
	private List<IndividualSample> includedSamples = new ArrayList<>();

	public Node assayTree, sampleTree;
	public boolean isClustered;

	// Heat-map levels, set at the end of analyze
	public double maxDCT, minDCT, noChangeGEXLevel, globalCtPlus, maxUpReg, maxDownReg;

	/**
	 * 1 - r lies between 0 and 2; the dendrogram draws 2 pixels per distance unit, so correlation
	 * distances are scaled up to show the tree.
	 */
	static final double CORRELATION_DISTANCE_SCALE = 50;
	/**
	 * The dendrogram takes a node of distance 0 for a leaf, so merges get at least this distance.
	 */
	static final double MIN_MERGE_DISTANCE = 1e-6;

	public Study()
	{
	}

	public Study(String name, String description, List<FileCardPlate> candidatePlates,
			List<FileCardPlate> includedPlates)
	{
		this.name = name;
		this.description = description;
		setPlates(candidatePlates, includedPlates);
	}

	/**
	 * Keeps copies of the plate lists and rebuilds assays, samples and entities from the wells of
	 * the included plates. Assays and samples already in the study keep their objects, so their
	 * type, omit status and group survive an edit.
	 */
	public void setPlates(List<FileCardPlate> candidatePlates, List<FileCardPlate> includedPlates)
	{
		this.candidatePlates = new ArrayList<>(candidatePlates);
		this.includedPlates = new ArrayList<>(includedPlates);

		// Copies are taken before the maps are cleared, so existing objects can be reused by name
		// below.
		TreeMap<String, Assay> oldAssays = new TreeMap<>(name2assay);
		TreeMap<String, IndividualSample> oldSamples = new TreeMap<>(name2sample);
		name2assay.clear();
		name2sample.clear();
		names2entity.clear();
		for (FileCardPlate plate : this.includedPlates)
		{
			for (Well well : plate.getWells())
			{
				// One assay and one sample per name across all included plates.
				if (!name2assay.containsKey(well.assayName))
				{
					Assay assay = oldAssays.get(well.assayName);
					if (assay == null)
					{
						assay = new Assay(well.assayName);
						// Only a new assay takes its type from the plates' control lists; a reused
						// assay keeps the type it had.
						if (isListedControl(well.assayName))
							assay.type = DACommons.ASSAY_TYPE.CANDIDATE_CTRL;
					}
					name2assay.put(well.assayName, assay);
				}
				if (!name2sample.containsKey(well.sampleName))
				{
					IndividualSample sample = oldSamples.get(well.sampleName);
					name2sample.put(well.sampleName, sample != null ? sample : new IndividualSample(well.sampleName));
				}
				// getUsableEntity builds the same key, so both must join the names the same way.
				String key = well.assayName + well.sampleName;
				AssaySampleEntity entity = names2entity.get(key);
				if (entity == null)
				{
					entity = new AssaySampleEntity(well.assayName, well.sampleName);
					names2entity.put(key, entity);
				}
				// Wells of the same assay and sample on several plates become replicates of one
				// entity.
				entity.wells.add(well);
			}
		}
		rebuildDesign();
	}

	private boolean isListedControl(String assayName)
	{
		for (FileCardPlate plate : includedPlates)
		{
			if (plate.getControls().contains(assayName))
				return true;
		}
		return false;
	}

	/**
	 * The live list of included samples, in map order.
	 */
	public List<IndividualSample> getIncludedSamples()
	{
		return includedSamples;
	}

	public void setSampleOmitStatus(IndividualSample sample, Boolean omitted)
	{
		sample.omitted = omitted;
		rebuildDesign();
	}

	public void omitSamples(IndividualSample[] samples)
	{
		for (IndividualSample sample : samples)
			sample.omitted = true;
		rebuildDesign();
	}

	public void unomitSamples(IndividualSample[] samples)
	{
		for (IndividualSample sample : samples)
			sample.omitted = false;
		rebuildDesign();
	}

	public void setAssayOmitStatus(Assay assay, Boolean omitted)
	{
		assay.omitted = omitted;
		rebuildDesign();
	}

	public void omitAssays(Assay[] assays)
	{
		for (Assay assay : assays)
			assay.omitted = true;
		rebuildDesign();
	}

	public void unomitAssays(Assay[] assays)
	{
		for (Assay assay : assays)
			assay.omitted = false;
		rebuildDesign();
	}

	/**
	 * After a change of plates or omit status: rebuilds the included lists in map order, the Ct
	 * averages and omit flags, the groups and the selected controls; results are cleared.
	 */
	private void rebuildDesign()
	{
		// Reset before sampleDesignChanged runs, so it does not compute fold changes from old ΔCt
		// values.
		status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
		isClustered = false;
		includedAssays.clear();
		for (Assay assay : name2assay.values())
		{
			if (!assay.omitted)
				includedAssays.add(assay);
		}
		includedSamples.clear();
		for (IndividualSample sample : name2sample.values())
		{
			if (!sample.omitted)
				includedSamples.add(sample);
		}
		calculateAverages();
		sampleDesignChanged();
		assayDesignChanged();
	}

	/**
	 * Averages every entity of an included assay and sample with the study's settings, which
	 * resets its wells' flags; the wells of omitted samples and assays are flagged instead.
	 */
	private void calculateAverages()
	{
		for (AssaySampleEntity entity : names2entity.values())
		{
			// The sample is checked first, so an entity of an omitted sample and an omitted assay
			// gets the sample flag.
			if (name2sample.get(entity.sampleName).omitted)
				entity.setSampleOmittedFlag();
			else if (name2assay.get(entity.assayName).omitted)
				entity.setAssayOmittedFlag();
			else
				entity.calculateAverage(ctDetectionThreshold, includeMaxCT, filterOutlier);
		}
	}

	/**
	 * Rebuilds the groups from the included samples' group names (an empty name is no group),
	 * keeping the group objects by name. The reference is kept while it is still a group (or,
	 * without groups, an included sample); otherwise the first one is taken. Fold changes are
	 * recomputed when ΔCt values exist.
	 */
	public void sampleDesignChanged()
	{
		TreeMap<String, SampleGroup> oldGroups = new TreeMap<>(name2group);
		name2group.clear();
		for (IndividualSample sample : includedSamples)
		{
			// sample.group must not be null, since isEmpty is called on it.
			if (sample.group.isEmpty())
				continue;
			SampleGroup group = name2group.get(sample.group);
			if (group == null)
			{
				group = oldGroups.get(sample.group);
				if (group == null)
					group = new SampleGroup(sample.group);
				else
					group.samples.clear();
				name2group.put(sample.group, group);
			}
			group.addSample(sample);
		}

		if (!name2group.isEmpty())
		{
			// When the reference is not one of the groups (for example, a sample chosen before
			// groups existed), the first group in name order is taken.
			if (!name2group.containsValue(reference))
				reference = name2group.firstEntry().getValue();
		}
		else if (!(reference instanceof IndividualSample && includedSamples.contains(reference)))
			reference = includedSamples.isEmpty() ? null : includedSamples.get(0);

		// Fold changes need ΔCt values, so nothing is computed before an analysis.
		if (status != DACommons.ANALYSIS_STATUS.NOT_CALCULATED)
			calculateFoldChanges();
	}

	/**
	 * The selected controls become the included assays of type SELECTED_CTRL, in map order.
	 */
	public void assayDesignChanged()
	{
		selectedCtrls.clear();
		for (Assay assay : includedAssays)
		{
			if (assay.type == DACommons.ASSAY_TYPE.SELECTED_CTRL)
				selectedCtrls.add(assay);
		}
		measureControlStability();
		// A change in the controls invalidates any earlier results.
		status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
	}

	/**
	 * The groups of the selected samples, each once.
	 */
	public void setSelectedGroups()
	{
		selectedGroups.clear();
		for (IndividualSample sample : selectedSamples)
		{
			// An ungrouped sample has an empty group name, which is never a key, so it adds no
			// group.
			SampleGroup group = name2group.get(sample.group);
			if (group != null && !selectedGroups.contains(group))
				selectedGroups.add(group);
		}
	}

	/**
	 * Runs the ΔCt analysis with the given settings, which the study keeps.
	 *
	 * @return 0 when done; 2 when endogenous control normalization has no included selected
	 *         control, so the caller can open control selection.
	 */
	public int analyze(Double maxCt, boolean includeMaxCT, boolean filterOutlier,
			DACommons.NORM_METHOD normMethod)
	{
		// Stored first because calculateAverages and the results read the study's settings.
		ctDetectionThreshold = maxCt;
		this.includeMaxCT = includeMaxCT;
		this.filterOutlier = filterOutlier;
		this.normMethod = normMethod;
		calculateAverages();
		measureControlStability();

		// Global normalization uses every included assay as a control.
		List<Assay> controls = includedAssays;
		if (normMethod == DACommons.NORM_METHOD.ENDO_CONTROL)
		{
			controls = new ArrayList<>();
			for (Assay control : selectedCtrls)
			{
				if (!control.omitted)
					controls.add(control);
			}
			if (controls.isEmpty())
			{
				status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
				// Averages and stability are already recomputed, but no ΔCt is set.
				return 2;
			}
		}

		for (IndividualSample sample : includedSamples)
		{
			// Cleared on each run, so a sample keeps no control from an earlier run.
			sample.clearControls();
			for (Assay control : controls)
			{
				AssaySampleEntity entity = getUsableEntity(control, sample);
				if (entity != null)
					sample.addControl(entity);
			}
			sample.calculateNF(normMethod);
			boolean normalized = sample.isNormalized(normMethod);
			for (Assay assay : includedAssays)
			{
				AssaySampleEntity entity = getUsableEntity(assay, sample);
				if (entity == null)
					continue;
				// The entities of a sample without a normalization factor are marked filtered.
				// This drops them from the heat map, the fold changes and the clustering.
				if (!normalized)
				{
					entity.isFiltered = true;
					continue;
				}
				entity.dCT = entity.averageCT - sample.normFactor;
				// Errors add in quadrature. For example, a Ct stdev of 0.3 and an NF stdev of 0.4
				// give 0.5.
				entity.stdevDCT = Math.sqrt(entity.stdevCT * entity.stdevCT + sample.stdev_NF * sample.stdev_NF);
				// For example, a ΔCt of 8 gives 2^-8 = 0.00390625.
				entity.two2minusDCT = Math.pow(2, -entity.dCT);
			}
		}

		calculateHeatMapLevels();
		isClustered = false;
		// Must be set before sampleDesignChanged, which computes fold changes only when the status
		// is not NOT_CALCULATED.
		status = DACommons.ANALYSIS_STATUS.DCT_CALCULATED;
		// checks the reference and computes the fold changes
		sampleDesignChanged();
		return 0;
	}

	/**
	 * The entity of an assay and a sample when it exists and is not filtered, else null.
	 */
	AssaySampleEntity getUsableEntity(Assay assay, IndividualSample sample)
	{
		AssaySampleEntity entity = names2entity.get(assay.name + sample.name);
		// A filtered entity counts as missing everywhere this is used.
		return entity == null || entity.isFiltered ? null : entity;
	}

	public void setReference(Object reference)
	{
		this.reference = reference;
		if (status != DACommons.ANALYSIS_STATUS.NOT_CALCULATED)
			calculateFoldChanges();
	}

	/**
	 * Fold changes against the reference: per entity when the reference is a sample, per group
	 * and assay (with t-test p-values) when it is a group.
	 */
	private void calculateFoldChanges()
	{
		if (reference instanceof SampleGroup)
		{
			for (SampleGroup group : name2group.values())
			{
				List<AssaySampleEntity> entities = new ArrayList<>();
				for (IndividualSample sample : group.samples)
				{
					for (Assay assay : includedAssays)
					{
						AssaySampleEntity entity = getUsableEntity(assay, sample);
						if (entity != null)
							entities.add(entity);
					}
				}
				// Every group, the reference included, is collected before the second loop reads
				// the reference group's values.
				group.collectEntitiesInGroup(entities);
			}
			SampleGroup referenceGroup = (SampleGroup)reference;
			TTestImpl tTest = new TTestImpl();
			for (SampleGroup group : name2group.values())
			{
				for (Assay assay : includedAssays)
				{
					// Null when the group has no usable value for the assay.
					List<Double> values = group.assayTO2toMinusDCT.get(assay.name);
					List<Double> referenceValues = referenceGroup.assayTO2toMinusDCT.get(assay.name);
					if (values == null || referenceValues == null)
						continue;
					double[] sampleValues = MathUtil.getDoubleArray((ArrayList<Double>)values);
					double[] calibratorValues = MathUtil.getDoubleArray((ArrayList<Double>)referenceValues);
					// This is the ratio of the mean 2^-ΔCt values. For example, 0.02 against 0.01
					// gives 2.0, and the reference group against itself gives 1.
					group.foldChanges.put(assay.name, StatUtils.mean(sampleValues) / StatUtils.mean(calibratorValues));
					// A t-test needs at least two values on each side; otherwise the fold change
					// has no p-value.
					if (sampleValues.length < 2 || calibratorValues.length < 2)
						continue;
					try
					{
						// Two-sample, two-tailed test without assuming equal variances.
						double pvalue = tTest.tTest(sampleValues, calibratorValues);
						// values without spread give no p-value
						if (!Double.isNaN(pvalue))
							group.setRawPvalue(assay.name, pvalue);
					}
					catch (MathException e)
					{
						e.printStackTrace();
					}
				}
				// Runs once per group, after all of that group's raw p-values are set.
				group.adjustPvaluesBH();
			}
		}
		else if (reference instanceof IndividualSample)
		{
			IndividualSample referenceSample = (IndividualSample)reference;
			for (Assay assay : includedAssays)
			{
				AssaySampleEntity calibrator = getUsableEntity(assay, referenceSample);
				for (IndividualSample sample : includedSamples)
				{
					// Read directly rather than through getUsableEntity, so a filtered entity
					// still has its old fold change cleared.
					AssaySampleEntity entity = names2entity.get(assay.name + sample.name);
					if (entity == null)
						continue;
					entity.foldChange = entity.minFC = entity.maxFC = null;
					if (entity.isFiltered || calibrator == null)
						continue;
					// For example, ΔCt 3 against a calibrator ΔCt of 5 gives ΔΔCt -2 and a fold
					// change of 4. A stdevDCT of 0.5 gives a minimum of about 2.83 and a maximum
					// of about 5.66.
					double ddCT = entity.dCT - calibrator.dCT;
					entity.foldChange = Math.pow(2, -ddCT);
					entity.minFC = Math.pow(2, -(ddCT + entity.stdevDCT));
					entity.maxFC = Math.pow(2, -(ddCT - entity.stdevDCT));
				}
			}
		}
		// Also set when the reference is null and neither branch ran.
		status = DACommons.ANALYSIS_STATUS.FC_CALCULATED;
	}

	/**
	 * Scores the included candidate and selected controls when there are at least two: the score
	 * of a control is the mean, over the other controls, of the standard deviation of its Ct
	 * difference to that control across the included samples. Lowest is most stable.
	 */
	public void measureControlStability()
	{
		List<Assay> controls = new ArrayList<>();
		for (Assay assay : name2assay.values())
		{
			// Every assay is reset, so targets and omitted controls end with null.
			assay.stability = null;
			if (!assay.omitted && assay.type != DACommons.ASSAY_TYPE.TARGET)
				controls.add(assay);
		}
		if (controls.size() < 2)
			return;
		for (Assay control : controls)
		{
			ArrayList<Double> deviations = new ArrayList<>();
			for (Assay other : controls)
			{
				if (other == control)
					continue;
				ArrayList<Double> differences = new ArrayList<>();
				for (IndividualSample sample : includedSamples)
				{
					AssaySampleEntity entity = getUsableEntity(control, sample);
					AssaySampleEntity otherEntity = getUsableEntity(other, sample);
					if (entity != null && otherEntity != null)
						differences.add(entity.averageCT - otherEntity.averageCT);
				}
				// A sample standard deviation needs two differences. For example, differences 1.0,
				// 1.2 and 1.4 give 0.2.
				if (differences.size() > 1)
					deviations.add(Math.sqrt(StatUtils.variance(MathUtil.getDoubleArray(differences))));
			}
			if (!deviations.isEmpty())
				control.stability = MathUtil.trimDoubleTo4(StatUtils.mean(MathUtil.getDoubleArray(deviations)));
		}
	}

	/**
	 * The ΔCt of the usable entities of the given assays and samples.
	 */
	private double[] usableDCTs(List<Assay> assays, List<IndividualSample> samples)
	{
		ArrayList<Double> values = new ArrayList<>();
		for (Assay assay : assays)
		{
			for (IndividualSample sample : samples)
			{
				AssaySampleEntity entity = getUsableEntity(assay, sample);
				if (entity != null)
					values.add(entity.dCT);
			}
		}
		return MathUtil.getDoubleArray(values);
	}

	private static double median(double[] values)
	{
		// For an even count this interpolates: {1, 2, 3, 4} gives 2.5. An empty array gives NaN.
		return StatUtils.percentile(values, 50);
	}

	/**
	 * The levels the heat map colours by: per assay the median ΔCt over samples, per sample the
	 * median over assays, and for the whole study the mean (endogenous control) or median (global
	 * normalization) of all ΔCt, each with its distance to the lowest and highest ΔCt.
	 */
	private void calculateHeatMapLevels()
	{
		for (Assay assay : includedAssays)
		{
			double[] values = usableDCTs(Collections.singletonList(assay), includedSamples);
			if (values.length == 0)
				continue;
			assay.medianSampleDCT = median(values);
			assay.maxUpReg = assay.medianSampleDCT - StatUtils.min(values);
			assay.maxDownReg = StatUtils.max(values) - assay.medianSampleDCT;
		}
		ArrayList<Double> normFactors = new ArrayList<>();
		for (IndividualSample sample : includedSamples)
		{
			// Norm factors are collected before the empty check, so a normalized sample with no
			// usable ΔCt still counts.
			if (sample.isNormalized(normMethod))
				normFactors.add(sample.normFactor);
			double[] values = usableDCTs(includedAssays, Collections.singletonList(sample));
			if (values.length == 0)
				continue;
			sample.medianAssayDCT = median(values);
			sample.maxUpReg = sample.medianAssayDCT - StatUtils.min(values);
			sample.maxDownReg = StatUtils.max(values) - sample.medianAssayDCT;
		}
		double[] values = usableDCTs(includedAssays, includedSamples);
		// With no usable ΔCt at all, these are NaN.
		minDCT = StatUtils.min(values);
		maxDCT = StatUtils.max(values);
		double[] factors = MathUtil.getDoubleArray(normFactors);
		if (normMethod == DACommons.NORM_METHOD.ENDO_CONTROL)
		{
			globalCtPlus = StatUtils.mean(factors);
			setHeatMapGlobalCenter(StatUtils.mean(values));
		}
		else
		{
			globalCtPlus = median(factors);
			setHeatMapGlobalCenter(median(values));
		}
	}

	/**
	 * Sets the ΔCt level shown as no change in the global heat map.
	 */
	public void setHeatMapGlobalCenter(double center)
	{
		noChangeGEXLevel = center;
		// For example, a minimum of 2, a maximum of 10 and a center of 5 give 3 up and 5 down.
		maxUpReg = noChangeGEXLevel - minDCT;
		maxDownReg = maxDCT - noChangeGEXLevel;
	}

	public void setDistanceMeasure(DACommons.CLUSTER_DIST distanceMeasure)
	{
		this.distanceMeasure = distanceMeasure;
	}

	/**
	 * Clusters the included assays (ΔCt over the included samples) into assayTree and the
	 * included samples (ΔCt over the included assays) into sampleTree.
	 */
	public void clustering()
	{
		int assayCount = includedAssays.size();
		int sampleCount = includedSamples.size();
		double[][] assayVectors = new double[assayCount][sampleCount];
		double[][] sampleVectors = new double[sampleCount][assayCount];
		List<String> assayNames = new ArrayList<>();
		List<String> sampleNames = new ArrayList<>();
		for (IndividualSample sample : includedSamples)
			sampleNames.add(sample.name);
		for (int i = 0; i < assayCount; i++)
		{
			Assay assay = includedAssays.get(i);
			assayNames.add(assay.name);
			for (int j = 0; j < sampleCount; j++)
			{
				AssaySampleEntity entity = getUsableEntity(assay, includedSamples.get(j));
				// a missing value is skipped by the distance
				double value = entity == null ? Double.NaN : entity.dCT;
				assayVectors[i][j] = value;
				sampleVectors[j][i] = value;
			}
		}
		assayTree = cluster(assayNames, assayVectors);
		// Sample vectors are the transpose of the assay vectors and hold the same values.
		sampleTree = cluster(sampleNames, sampleVectors);
		isClustered = true;
	}

	/**
	 * Agglomerative clustering: the two closest clusters under the study's linkage are merged
	 * until one is left. Leaves keep their index in names.
	 */
	private Node cluster(List<String> names, double[][] vectors)
	{
		int count = names.size();
		// Symmetric, with the diagonal left at 0; linkageDistance reads it by leaf index.
		double[][] distances = new double[count][count];
		for (int i = 0; i < count; i++)
		{
			for (int j = i + 1; j < count; j++)
			{
				distances[i][j] = distance(vectors[i], vectors[j]);
				distances[j][i] = distances[i][j];
			}
		}
		List<Node> clusters = new ArrayList<>();
		for (int i = 0; i < count; i++)
			clusters.add(new Node(names.get(i), i));
		int merges = 0;
		while (clusters.size() > 1)
		{
			// Ties keep the first pair in scan order, since the comparison is strict.
			int left = 0, right = 1;
			double closest = Double.MAX_VALUE;
			for (int i = 0; i < clusters.size(); i++)
			{
				for (int j = i + 1; j < clusters.size(); j++)
				{
					double d = linkageDistance(clusters.get(i), clusters.get(j), distances);
					if (d < closest)
					{
						closest = d;
						left = i;
						right = j;
					}
				}
			}
			Node merged = new Node("node" + (++merges), clusters.get(left), clusters.get(right),
					Math.max(closest, MIN_MERGE_DISTANCE));
			// right is always greater than left, so removing it leaves the merged node at index
			// left.
			clusters.set(left, merged);
			clusters.remove(right);
		}
		// Null for no names; a single name returns its leaf with no merge.
		return clusters.isEmpty() ? null : clusters.get(0);
	}

	/**
	 * Average, complete (maximum) or single (minimum) linkage over the leaf distances.
	 */
	private double linkageDistance(Node a, Node b, double[][] distances)
	{
		double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
		for (int i : a.leaves)
		{
			for (int j : b.leaves)
			{
				sum += distances[i][j];
				max = Math.max(max, distances[i][j]);
				min = Math.min(min, distances[i][j]);
			}
		}
		if (linkage == DACommons.LINKAGE.MAXIMUM)
			return max;
		else if (linkage == DACommons.LINKAGE.MINIMUM)
			return min;
		// Average linkage. For example, clusters of 2 and 3 leaves average 6 distances.
		return sum / (a.leaves.size() * b.leaves.size());
	}

	/**
	 * 1 - Pearson r (scaled) or the Euclidean distance, over the positions where both vectors have
	 * a value. An undefined correlation counts as r = 0.
	 */
	private double distance(double[] x, double[] y)
	{
		ArrayList<Double> xs = new ArrayList<>(), ys = new ArrayList<>();
		for (int i = 0; i < x.length; i++)
		{
			if (!Double.isNaN(x[i]) && !Double.isNaN(y[i]))
			{
				xs.add(x[i]);
				ys.add(y[i]);
			}
		}
		double[] xValues = MathUtil.getDoubleArray(xs), yValues = MathUtil.getDoubleArray(ys);
		// Only shared positions count, so vectors with no shared value are at distance 0.
		if (distanceMeasure == DACommons.CLUSTER_DIST.EUCLIDEAN)
		{
			double sum = 0;
			for (int i = 0; i < xValues.length; i++)
				sum += (xValues[i] - yValues[i]) * (xValues[i] - yValues[i]);
			return Math.sqrt(sum);
		}
		// For example, r = 0.8 gives 10 and r = -1 gives 100; an undefined r gives 50.
		double r = xValues.length < 2 ? Double.NaN : new PearsonsCorrelation().correlation(xValues, yValues);
		if (Double.isNaN(r))
			r = 0;
		return (1 - r) * CORRELATION_DISTANCE_SCALE;
	}

	/**
	 * The lines of the settings block: the marker line that DAFileUtil.openStudy checks, then one
	 * "Key: value" line per setting, the space after the colon kept for empty values.
	 */
	private List<String> analysisSettingLines()
	{
		List<String> lines = new ArrayList<>();
		// study files are ISO-8859-1, which has no trade mark sign
		lines.add(DACommons.SOFTWARE_TAG.replace("\u2122", ""));
		lines.add("Study: " + name);
		lines.add("Description: " + description);
		lines.add("Maximum allowable CT value: " + ctDetectionThreshold);
		lines.add("Include max CT values in calculations: " + (includeMaxCT ? "Yes" : "No"));
		lines.add("Exclude outliers among replicates: " + (filterOutlier ? "Yes" : "No"));
		lines.add("Adjust p-values using Benjamini-Hochberg False Discovery Rate: " + (adjustPvalues ? "Yes" : "No"));
		lines.add("Normalization method: " + normMethod);
		// Joined by the assays' toString, which is their name.
		lines.add("Selected controls: " + StringUtils.join(selectedCtrls, ";"));
		// No reference line is written when the reference is null.
		if (reference instanceof SampleGroup)
			lines.add("Reference group: " + reference);
		else if (reference != null)
			lines.add("Reference sample: " + reference);
		return lines;
	}

	public String dumpAnalysisSettings()
	{
		return StringUtils.join(analysisSettingLines(), System.lineSeparator());
	}

	/**
	 * Writes the settings block one line a row from row 0.
	 *
	 * @return the index of the last row written
	 */
	public int dumpAnalysisSettingsInWorksheet(Sheet sheet)
	{
		List<String> lines = analysisSettingLines();
		for (int i = 0; i < lines.size(); i++)
			sheet.createRow(i).createCell(0).setCellValue(lines.get(i));
		// With a group reference there are 10 lines, so this returns 9.
		return lines.size() - 1;
	}

	public String toString()
	{
		return name;
	}
}
