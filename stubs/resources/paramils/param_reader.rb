# Stand-in for the external configurator program that 007_paramils's ExternalParamILSImplementation
# drives (README, "Stand-ins under stubs/"); written for this project, not that program's code.
# This part reads the parameter file the plug-in writes: lines "name {v1, v2, ...} [default]",
# then after "Conditionals:" lines "child | parent in {v1,v2}" (the child is active when the
# parent is active and holds one of the values), and after "Forbidden:" lines "{a=v,b=w}"
# (settings holding all these values are not allowed). Values are kept as the text written.
class ParamSpace
  attr_reader :names

  def initialize(file)
    @names = []
    @values = {}
    @defaults = {}
    @conditions = Hash.new { |h, k| h[k] = {} }
    @forbidden = []
    section = nil
    File.readlines(file).map(&:strip).reject(&:empty?).each do |line|
      if line =~ /\A(Conditionals|Forbidden):\z/
        section = $1
      elsif section.nil?
        m = line.match(/\A(\S+)\s*\{(.*)\}\s*\[(.*)\]\z/) or raise "Bad parameter line: #{line}"
        @names << m[1]
        @values[m[1]] = m[2].split(',').map(&:strip)
        @defaults[m[1]] = m[3].strip
      elsif section == 'Conditionals'
        m = line.match(/\A(\S+)\s*\|\s*(\S+)\s+in\s*\{(.*)\}\z/) or raise "Bad condition line: #{line}"
        @conditions[m[1]][m[2]] = m[3].split(',').map(&:strip)
      else
        @forbidden << line.delete('{}').split(',').map { |kv| kv.split('=', 2).map(&:strip) }.to_h
      end
    end
  end

  def default_setting
    @defaults.dup
  end

  def active?(setting, name, seen = [])
    return true if seen.include?(name)
    @conditions[name].all? { |parent, values| values.include?(setting[parent]) && active?(setting, parent, seen + [name]) }
  end

  def forbidden?(setting)
    @forbidden.any? { |f| f.all? { |k, v| setting[k] == v } }
  end

  # The allowed settings that differ from this one in the value of one active parameter.
  def neighbours(setting)
    @names.select { |n| active?(setting, n) }.flat_map do |n|
      (@values[n] - [setting[n]]).map { |v| setting.merge(n => v) }
    end.reject { |s| forbidden?(s) }
  end

  # A key telling settings apart by the values of their active parameters.
  def key(setting)
    @names.select { |n| active?(setting, n) }.map { |n| "#{n}=#{setting[n]}" }.join(',')
  end

  def random_setting(rng)
    loop do
      s = @names.map { |n| [n, @values[n].sample(random: rng)] }.to_h
      return s unless forbidden?(s)
    end
  end
end
