-- Tables of the SQL data managers, made on first use. $ID$ is the dialect's generated key and
-- $TEXT$ its long text type. Times are milliseconds since 1970.
CREATE TABLE IF NOT EXISTS ExecutionManager (id $ID$, name VARCHAR(255) NOT NULL UNIQUE, hash CHAR(40) NOT NULL, description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS Environment (id $ID$, name VARCHAR(255) NOT NULL UNIQUE, hash CHAR(40) NOT NULL, description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS Implementation (id $ID$, name VARCHAR(255) NOT NULL, version VARCHAR(255) NOT NULL, hash CHAR(40) NOT NULL UNIQUE, description TEXT, spec $TEXT$ NOT NULL, UNIQUE (name, version));
CREATE TABLE IF NOT EXISTS Algorithm (id $ID$, implementationId BIGINT NOT NULL, hash CHAR(40) NOT NULL UNIQUE, description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS AlgorithmHasName (name VARCHAR(255) NOT NULL PRIMARY KEY, algorithmId BIGINT NOT NULL);
-- configurations and scenarios, and configuration, scenario and output spaces, of implementations
CREATE TABLE IF NOT EXISTS Setting (id $ID$, implementationId BIGINT NOT NULL, kind VARCHAR(32) NOT NULL, name VARCHAR(255) NOT NULL, hash CHAR(40) NOT NULL, description TEXT, spec $TEXT$ NOT NULL, UNIQUE (implementationId, kind, name));
CREATE TABLE IF NOT EXISTS Instance (id $ID$, hash CHAR(40) NOT NULL UNIQUE, name VARCHAR(255), description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS InstanceTag (instanceId BIGINT NOT NULL, tag VARCHAR(255) NOT NULL, PRIMARY KEY (instanceId, tag));
CREATE TABLE IF NOT EXISTS Feature (id $ID$, name VARCHAR(255) NOT NULL UNIQUE, hash CHAR(40) NOT NULL, description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS FeatureValue (instanceId BIGINT NOT NULL, featureId BIGINT NOT NULL, value $TEXT$, PRIMARY KEY (instanceId, featureId));
CREATE TABLE IF NOT EXISTS FeatureExtractor (id $ID$, name VARCHAR(255) NOT NULL, version VARCHAR(255) NOT NULL, hash CHAR(40) NOT NULL UNIQUE, description TEXT, spec $TEXT$ NOT NULL, UNIQUE (name, version));
CREATE TABLE IF NOT EXISTS Distribution (id $ID$, name VARCHAR(255) NOT NULL UNIQUE, hash CHAR(40) NOT NULL UNIQUE, description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS DistributionHasInstance (distributionId BIGINT NOT NULL, position INT NOT NULL, instanceId BIGINT NOT NULL, PRIMARY KEY (distributionId, position));
CREATE TABLE IF NOT EXISTS DistributionTag (distributionId BIGINT NOT NULL, tag VARCHAR(255) NOT NULL, PRIMARY KEY (distributionId, tag));
CREATE TABLE IF NOT EXISTS Metric (id $ID$, name VARCHAR(255) NOT NULL UNIQUE, hash CHAR(40) NOT NULL, description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS MetaInstance (instanceId BIGINT NOT NULL PRIMARY KEY, metricId BIGINT);
CREATE TABLE IF NOT EXISTS Problem (id $ID$, hash CHAR(40) NOT NULL UNIQUE, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS Host (id $ID$, name VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS HostMAC (mac VARCHAR(64) NOT NULL PRIMARY KEY, hostId BIGINT NOT NULL);
-- a run and what identifies what it ran; agnosticScenarioHash leaves MAX_CPUTIME out
CREATE TABLE IF NOT EXISTS Run (id $ID$, implementationHash CHAR(40), configurationHash CHAR(40), scenarioHash CHAR(40), agnosticScenarioHash CHAR(40), maxCpuTime DOUBLE, instanceHash CHAR(40), instanceId BIGINT, outputSpaceHash CHAR(40), environmentHash CHAR(40), status DOUBLE NOT NULL, hostId BIGINT, startTime BIGINT, finishTime BIGINT, measuredCpuTime DOUBLE, overheadCpuTime DOUBLE, outputs $TEXT$);
-- a request and the run that answers it; status and times are the run's unless set here
CREATE TABLE IF NOT EXISTS Request (id $ID$, runId BIGINT NOT NULL, parentId BIGINT, status DOUBLE, measuredCpuTime DOUBLE, overheadCpuTime DOUBLE, scenarioHash CHAR(40), description TEXT, spec $TEXT$ NOT NULL);
CREATE TABLE IF NOT EXISTS RequestHasName (requestId BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS NonHALRun (runId BIGINT NOT NULL);
-- properties of runs executing now, by request id
CREATE TABLE IF NOT EXISTS ActiveRun (runId BIGINT NOT NULL PRIMARY KEY, details TEXT);
CREATE TABLE IF NOT EXISTS LogRecord (id $ID$, hostname VARCHAR(255), level INT, millis BIGINT, logger VARCHAR(255), message $TEXT$);
