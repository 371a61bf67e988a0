# Stand-in for the external configurator program that 007_paramils's ExternalParamILSImplementation
# drives (README, "Stand-ins under stubs/"); written for this project, not that program's code.
# This part combines the costs of a setting's runs by the scenario's overall_obj: the mean (also
# for mean10, whose penalty is in the costs) or the median.
def aggregate(costs, overall_obj)
  return Float::INFINITY if costs.empty?
  return costs.sum / costs.size unless overall_obj == 'median'
  sorted = costs.sort
  mid = sorted.size / 2
  sorted.size.odd? ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2.0
end
