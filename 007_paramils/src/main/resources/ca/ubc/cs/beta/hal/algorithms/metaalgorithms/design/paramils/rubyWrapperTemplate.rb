# The target algorithm the configurator program calls for each target run, as
#   ruby rubyWrapper.rb <instance> <instance specifics> <cutoff time> <cutoff length> <seed> -name value ...
# It asks the lab (run $experimentID$) over XML-RPC to do the run and prints the result line the
# lab answers with, "Result for ParamILS: ...". The lab fills in the $...$ placeholders.
require 'xmlrpc/client'
require 'json'

instance, _specifics, cutoff, cutoff_length, seed = ARGV[0, 5]
parameters = ARGV.drop(5).each_slice(2).map { |name, value| [name.sub(/\A-/, ''), value] }.to_h
request = { 'instanceName' => instance, 'instanceSeed' => seed.to_i, 'runtimeCutoff' => cutoff.to_f,
            'runlengthCutoff' => cutoff_length.to_i, 'parameters' => parameters }
lab = XMLRPC::Client.new3('host' => $hostName$, 'port' => $hostPort$, 'path' => '/xmlrpc', 'timeout' => 86400)
puts lab.call($rpcHandler$ + $requestRunCommand$, request.to_json)
