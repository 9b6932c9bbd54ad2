/*
 * Keeps the runtime registry of JDBC resources for the current server, all guarded by one lock:
 * connection pool infos keyed by data source id, cluster data source infos keyed by id, and JNDI
 * bind info keyed by export name. startService registers domain configuration listeners and builds
 * the maps from the runtime domain descriptor. It then validates them, registers a modify listener
 * per data source, and binds every export name that this server or its cluster references. The
 * public process* methods apply runtime configuration changes: OnCreate/OnDelete keep the info
 * maps and modify listeners current, while OnAdd/OnRemove bind, unbind and destroy pools as data
 * sources are attached to or detached from a target. Two static methods open and close a single
 * direct connection that bypasses the pool.
 */
package jeus.server.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import jeus.descriptor.DomainDescriptorException;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.connectionpool.ClusterDataSourceManager;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.jdbc.datasource.DataSourceIdAndType;
import jeus.jdbc.datasource.DatabaseResourceBinder;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCBindInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXManagerException;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.server.JeusServerException;
import jeus.server.Server;
import jeus.server.config.ClusterDsTypeCreateDeleteHandler;
import jeus.server.config.ClusterDsTypeModifyHandler;
import jeus.server.config.ClustersAddRemoveObserver;
import jeus.server.config.DataSourceInClusterAddRemoveObserver;
import jeus.server.config.DataSourceInServerAddRemoveObserver;
import jeus.server.config.DatabaseTypeCreateDeleteHandler;
import jeus.server.config.DatabaseTypeModifyHandler;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;
import jeus.util.message.JeusMessage_Server;
import jeus.util.properties.JeusJDBCProperties;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.DataSourceType;
import jeus.xml.binding.jeusDD.DataSourceTypeType;
import jeus.xml.binding.jeusDD.DatabaseType;

public class JDBCResourceService extends JEUSService implements JDBCResourceServiceMBean, JeusLifeCycleService {
	
	/**
	 * Shared by instance and static methods, including the pre-initialization connection helpers
	 * that run without a service instance.
	 */
	private static final JeusLogger logger = JeusLogger.getLogger("jeus.jdbc");
	
	private Server server;
	
	// ----------------------------------- Singleton 생성 ----------------------------
	private static final JDBCResourceService instance = new JDBCResourceService();
	/**
	 * Returns the eagerly created singleton; every process* method and getter is meant to be
	 * reached through this one instance so that all callers share the same maps and lock.
	 */
	public static JDBCResourceService getInstance() {
		return instance;
	}
	
	
	private boolean startOnBoot;
	
	// ---------------------------- data structures --------------------------- 
	
	// this data structure characterizes JDBCResourceService.
	// these map has name part of data source and JDBCConnectionPoolInfo or ClusterDSInfo
	private Map<String, JDBCConnectionPoolInfo> dataSourceIDToJDBCConnectionPoolInfoMap = new HashMap<String, JDBCConnectionPoolInfo>();
	/**
	 * Holds cluster data sources separately from plain databases; composeDataSourceJNDIBindInfo
	 * checks the pool map first and falls back to this one, so an id found in both is treated as a
	 * plain database.
	 */
	private Map<String, ClusterDSInfo> clusterDSIDToClusterDSInfoMap = new HashMap<String, ClusterDSInfo>();
	
	// this data structure needed when removing procedure is executed
	// consider the situation like this: data source named sample is attached - cluster 01&02
	private Map<String, JDBCBindInfo> jndiExportNameToJDBCBindInfoMap = new HashMap<String, JDBCBindInfo>();
	/**
	 * Keyed by cluster name so that removeDataSourceInClusterAddRemoveObserver can unregister
	 * exactly the listener instance that was registered for that cluster.
	 */
	private Map<String, Observer> dataSourceInClusterAddRemoveObserverMap = new HashMap<String, Observer>();
	
	// lock for synchronizations of above 3 data structure
	private final Object lock = new Object();
	
	// create MBean
	@Override
	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {  
		// Delegates to the singleton's five-argument overload regardless of which object receives
		// the call, so the MBean is always created for the shared instance.
		instance.createMBean(srvName, "JeusService", parent, null, "JDBCResourceService");
	}
	
	@Override
	protected String initPermissionName() throws JMXManagerException {
		final J2EEManagedObjectMBean parent = (J2EEManagedObjectMBean) ClientSideJMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
		// The permission name nests under the parent's: a parent permission "p", a JEUS type "t"
		// and a name "n" give "p.t.n".
		return parent.getPermissionName() + "." + getJeusType() + "." + myNameString;
	}
	
	public boolean isStartOnBoot() {
		return true;
	}
	
	public void setStartOnBoot(boolean start) {
		startOnBoot = start;
	}
	
	public String getServiceName() {
		return "JDBCResourceService";
	}
	
	/**
	 * Only the MBean is destroyed here; registered domain listeners, JNDI bindings and the maps
	 * are left as they are.
	 */
	public void stopService() throws JeusException {
		destroyMBean();
	}
	
	public void startService() throws JeusException {
		
		/*
		 * 1. Set the Observers. (except attach and detach data source)
		 * 2. Compose DataSourceIDToJDBCConnectionPoolInfoMap
		 * 3. Compose ClusterDSIDToClusterDSBindInfoMap
		 * 4. Set the Observers on dataSourceID to ConnectionPoolData.
		 * 5. Compose Map including Data for Bind.
		 */
		
		// set observers before binding data sources
		addDatabaseTypeCreateDeleteObserver();
		// Listeners are registered before any map is built, so configuration changes made while
		// the service is starting still reach a handler.
		addClusterDsTypeCreateDeleteObserver();
		addDataSourceInServerAddRemoveObserver();
		// One attach/detach listener per cluster that exists now; clusters created later get
		// theirs through processDataSourcesOnAddCluster.
		for (String clusterName : JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getAllClusterNames()) {
			addDataSourceInClusterAddRemoveObserver(clusterName);
		}
		// clusters added to and removed from the domain
		ConfigurationManagerAgentService.addDomainListener(new ClustersAddRemoveObserver());
		
		// validate and load data structure
		DataSourceType dataSourceType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDataSourceType();
		// With no data source section in the runtime descriptor nothing is loaded or bound, and
		// this method never calls setIsJDBCServiceStarted.
		if (dataSourceType != null) {
			// Everything from building the maps through binding runs under the lock; the compose
			// methods lock again, which is allowed because Java monitors are reentrant.
			synchronized(lock) {
				composeDataSourceIDToJDBCConnectionPoolInfoMap(dataSourceType.getDatabase());
				composeClusterDSIDToClusterDSBindInfoMap(dataSourceType.getClusterDs());
				
				//when there is any error about the configuration data of DataSource, an exception will be thrown.
				for (JDBCConnectionPoolInfo jdbcConnectionPoolInfo : dataSourceIDToJDBCConnectionPoolInfoMap.values()) {
					// Validation runs only after both maps are filled, and an exception from any
					// entry aborts startService before any modify listener is registered or
					// anything is bound.
					jdbcConnectionPoolInfo.validate();
				}
				
				//when there is any error about the configuration data of ClusterDs, an exception will be thrown.
				for (ClusterDSInfo clusterDSInfo : clusterDSIDToClusterDSInfoMap.values()) {
					clusterDSInfo.validate();
				}
				
				// set observers related to data sources
				for (String dataSourceID : dataSourceIDToJDBCConnectionPoolInfoMap.keySet()) {
					// addDatabaseTypeModifyObserver looks the info up by this key, so these loops
					// must run after the maps are composed or the lookup returns null.
					addDatabaseTypeModifyObserver(dataSourceID);
				}
				for (String dataSourceID : clusterDSIDToClusterDSInfoMap.keySet()) {
					addClusterDsTypeModifyObserver(dataSourceID);
				}
				
				// bind data sources
				
				// compose JNDI bind data
				composeDataSourceJNDIBindInfo();
				
				// bind JNDI names
				String thisServerName = JeusEnvironment.getCurrentServerName();
				JEUSDomainDescriptor jeusDomainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
				// The remote lookup flag is changed only when this server's entry exists and
				// explicitly sets it; otherwise it keeps its initial false.
				if(jeusDomainDescriptor.getServerType(thisServerName)!=null && jeusDomainDescriptor.getServerType(thisServerName).isSetDataSourceRemoteLookup())
				supportRemoteLookup = jeusDomainDescriptor.getServerType(thisServerName).getDataSourceRemoteLookup();
				for (String exportName : jndiExportNameToJDBCBindInfoMap.keySet()) {
					try {
						JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
						// Each JDBCBindInfo may carry several server targets sharing one export
						// name; they are bound together in this single call.
						DatabaseResourceBinder.bind(jdbcBindInfo);
					} catch (DBDataSourceException ex) {
						if (logger.isLoggable(JeusMessage_Server._576_LEVEL)) {
							logger.log(JeusMessage_Server._576_LEVEL, JeusMessage_Server._576, exportName, ex);
						}
						// The first failing bind stops the loop: later export names stay unbound,
						// earlier binds are not undone here, and the error is rethrown with only
						// its message.
						throw new JeusServerException(ex.getMessage());
					}
				}
				
				// The started flag is held false while the boot-time lookups run and is set true
				// afterwards at the end of the locked block.
				if( JeusJDBCProperties.INITIALIZATION_ON_BOOT == true){
					ConnectionPoolManager.setIsJDBCServiceStarted((false));
				
					if (logger.isLoggable(JeusMessage_JDBC._508_LEVEL))
						logger.log(JeusMessage_JDBC._508_LEVEL, JeusMessage_JDBC._508);
						
					InitialContext initialContext = null;
					try {
						initialContext = new InitialContext();
						for(String exportName : jndiExportNameToJDBCBindInfoMap.keySet()) {
							DataSourceIdAndType dataSourceIdAndType = jndiExportNameToJDBCBindInfoMap.get(exportName).getDSIdAndType();
							// Only connection pool and XA data sources are looked up here; plain
							// and cluster data sources are skipped.
							if (dataSourceIdAndType.getType().equals(DBDataSourceType.CONNECTION_POOL_DATA_SOURCE) || dataSourceIdAndType.getType().equals(DBDataSourceType.XA_DATA_SOURCE)) {
								if (logger.isLoggable(JeusMessage_JDBC._512_LEVEL)) {
									logger.log(JeusMessage_JDBC._512_LEVEL, JeusMessage_JDBC._512, dataSourceIdAndType.getDataSourceId());
								}
								initialContext.lookup(exportName);
							}
						}
					} catch (NamingException e1) { 
						// A NamingException ends the loop, so the remaining export names are not
						// looked up; it is logged and does not fail startService.
						if (logger.isLoggable(JeusMessage_JDBC._300_LEVEL)) {
							logger.log(JeusMessage_JDBC._300_LEVEL, JeusMessage_JDBC._300, e1);
						}
					} finally {
						// The context is closed on every path, including after a NamingException;
						// a failure while closing is only logged.
						if (initialContext != null) {
							try {
								initialContext.close();
							} catch (NamingException e2) {
								if (logger.isLoggable(JeusMessage_JDBC._506_LEVEL)) {
									logger.log(JeusMessage_JDBC._506_LEVEL, JeusMessage_JDBC._506, e2);
								}
							} 
						}
					}
					
					if (logger.isLoggable(JeusMessage_JDBC._509_LEVEL)) {
						logger.log(JeusMessage_JDBC._509_LEVEL, JeusMessage_JDBC._509);
					}
				} 
				// Reached whether or not boot-time initialization ran, as long as the descriptor
				// had a data source section and binding succeeded.
				ConnectionPoolManager.setIsJDBCServiceStarted((true));
			} // end of synchronized part
		} // end of if (dataSourceType != null) {
	} // end of startService method

	
	
// -------------------- ON-CREATE/DELETE of DatabaseType and ClusterDsType Logic ---------------------
	
	// observer add/remove and retrieve related functions
	
	private void addDatabaseTypeCreateDeleteObserver() {
		// Listens for databases being created or deleted in the domain configuration; unlike the
		// per-cluster listener, it is never removed by this class.
		Observer dataBaseTypeCreateDeleteObserver = ObserverFactory.getObserver(new DatabaseTypeCreateDeleteHandler());
		ConfigurationManagerAgentService.addDomainListener(dataBaseTypeCreateDeleteObserver);
	}

	private void addClusterDsTypeCreateDeleteObserver() {
		Observer clusterDsTypeCreateDeleteObserver = ObserverFactory.getObserver(new ClusterDsTypeCreateDeleteHandler());
		ConfigurationManagerAgentService.addDomainListener(clusterDsTypeCreateDeleteObserver);
	}

	private void addDataSourceInServerAddRemoveObserver() {
		Observer dataSourceInServerAddRemoveObserver = new DataSourceInServerAddRemoveObserver();
		ConfigurationManagerAgentService.addDomainListener(dataSourceInServerAddRemoveObserver);
	}
	
	private void addDataSourceInClusterAddRemoveObserver(String clusterName) {
		Observer dataSourceInClusterAddRemoveObserver = new DataSourceInClusterAddRemoveObserver(clusterName);
		ConfigurationManagerAgentService.addDomainListener(dataSourceInClusterAddRemoveObserver);
		// The instance is remembered so it can be unregistered later; registering again for the
		// same cluster name replaces the map entry but leaves the earlier listener registered.
		dataSourceInClusterAddRemoveObserverMap.put(clusterName, dataSourceInClusterAddRemoveObserver);
	}	
	
	private void removeDataSourceInClusterAddRemoveObserver(String clusterName) {
		// Removing from the map first means a second removal for the same cluster finds null and
		// does nothing.
		Observer dataSourceInClusterAddRemoveObserver = dataSourceInClusterAddRemoveObserverMap.remove(clusterName);
		if(dataSourceInClusterAddRemoveObserver!=null){
			ConfigurationManagerAgentService.removeDomainListener(dataSourceInClusterAddRemoveObserver);
		}
	}
	
	// map load functions
	
	private void composeDataSourceIDToJDBCConnectionPoolInfoMap(List<DatabaseType> databaseTypeList) throws DomainDescriptorException {
		// A null or empty list leaves the map unchanged.
		if(databaseTypeList==null || databaseTypeList.isEmpty()) return; 
		
		synchronized(lock) {
			for (DatabaseType databaseType : databaseTypeList) {
				JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseType);
				// Keyed by connection pool id; when two entries share an id, the later one in the
				// list overwrites the earlier one.
				dataSourceIDToJDBCConnectionPoolInfoMap.put(jdbcConnectionPoolInfo.getConnectionPoolId(), jdbcConnectionPoolInfo);
			} 
		}
	}
	
	private void composeClusterDSIDToClusterDSBindInfoMap(List<ClusterDsType> clusterDsTypeList) throws DomainDescriptorException {
		if(clusterDsTypeList==null || clusterDsTypeList.isEmpty()) return;  
		
		synchronized(lock) {
			for (ClusterDsType clusterDsType : clusterDsTypeList) {
				ClusterDSInfo cdsInfo = DatabaseResourceJaxbHelper.getClusterDSInfo(clusterDsType);
				// Keyed by data source id; a duplicate id overwrites the earlier entry.
				clusterDSIDToClusterDSInfoMap.put(cdsInfo.getDataSourceId(), cdsInfo);
			}
		}		
	}
	
	// observer add/remove and retrieve related functions
	private void addDatabaseTypeModifyObserver(String dataSourceID) {
		Observer dataBaseTypeModifyObserver = ObserverFactory.getObserver(new DatabaseTypeModifyHandler(dataSourceID));
		ConfigurationManagerAgentService.addDomainListener(dataBaseTypeModifyObserver);
		// Requires a pool info already stored under dataSourceID, otherwise this dereferences
		// null; the listener is kept on the info so removeDatabaseTypeModifyObserver can find it.
		getJDBCConnectionPoolInfo(dataSourceID).setDatabaseTypeModifyObserver(dataBaseTypeModifyObserver);
	}
	
	private void removeDatabaseTypeModifyObserver(String dataSourceID) {
		// Also requires the info to still be in the map, so processDatabaseTypeOnDelete calls this
		// before removing the info.
		if(getJDBCConnectionPoolInfo(dataSourceID).getDatabaseTypeModifyObserver()!=null){
			ConfigurationManagerAgentService.removeDomainListener(getJDBCConnectionPoolInfo(dataSourceID).getDatabaseTypeModifyObserver());
		}
	}
	
	private void addClusterDsTypeModifyObserver(String dataSourceID) {
		Observer clusterDsTypeModifyObserver = ObserverFactory.getObserver(new ClusterDsTypeModifyHandler(dataSourceID));
		ConfigurationManagerAgentService.addDomainListener(clusterDsTypeModifyObserver);
		// Same precondition as the database variant: the cluster data source info must already be
		// in its map.
		getClusterDsInfo(dataSourceID).setClusterDSTypeModifyObserver(clusterDsTypeModifyObserver);
	}
	
	private void removeClusterDsTypeModifyObserver(String dataSourceID) {
		if(getClusterDsInfo(dataSourceID).getClusterDSTypeModifyObserver()!=null){
			// Must run before removeClusterDSInfo, since it reaches the listener through the
			// stored info.
			ConfigurationManagerAgentService.removeDomainListener(getClusterDsInfo(dataSourceID).getClusterDSTypeModifyObserver());
		}
	}
	
	// make the jndiExportNameToJDBCBindInfoMap data structure
	// this data structure will be used in bind a new data source
	private void composeDataSourceJNDIBindInfo() throws DBDataSourceException {
		String thisServerName = JeusEnvironment.getCurrentServerName();
		JEUSDomainDescriptor jeusDomainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
		
		// Gathers the ids referenced by this server and by its cluster into one set, so an id
		// listed in both places yields a single bind target.
		Set<String> dataSourceIDSet = new HashSet<String>(); // make set to avoid duplicated data source id 
		synchronized(lock) {
			// case 1: dataSources configured on Server
			if (jeusDomainDescriptor.getServerType(thisServerName)!=null && jeusDomainDescriptor.getServerType(thisServerName).isSetDataSources()) {
				// Server entry example: server lists "a" and its cluster lists "a" and "b", giving
				// the set {a, b}.
				for (String dataSourceID : jeusDomainDescriptor.getServerType(thisServerName).getDataSources().getDataSource()) {
					if(!dataSourceIDSet.contains(dataSourceID))
						dataSourceIDSet.add(dataSourceID);
				}
			}
			
			// case 2: dataSources configured on Cluster 
			if (jeusDomainDescriptor.getClusterTypeOf(thisServerName)!=null && jeusDomainDescriptor.getClusterTypeOf(thisServerName).isSetDataSources()) {	
				for (String dataSourceID : jeusDomainDescriptor.getClusterTypeOf(thisServerName).getDataSources().getDataSource()) {
					if(!dataSourceIDSet.contains(dataSourceID))
						dataSourceIDSet.add(dataSourceID);
				}
			}
		
			// Ids sharing an export name end up as several targets on one JDBCBindInfo, as when
			// one data source is attached to two clusters; entries are added to whatever the map
			// already holds, since nothing is cleared first.
			for (String dataSourceID : dataSourceIDSet) {
				if (dataSourceIDToJDBCConnectionPoolInfoMap.containsKey(dataSourceID)) {
					JDBCConnectionPoolInfo jdbcConnectionPoolInfo = dataSourceIDToJDBCConnectionPoolInfoMap.get(dataSourceID);
					String exportName = jdbcConnectionPoolInfo.getJndiExportName();
					DBDataSourceType dbDataSourceType = jdbcConnectionPoolInfo.getDataSourceType();
					
					JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
					if (jdbcBindInfo == null) {
						jdbcBindInfo = new JDBCBindInfo(exportName);
						jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
					}
					// Plain and pool data sources register with the type recorded in their pool
					// info.
					jdbcBindInfo.addServerTarget(dbDataSourceType, dataSourceID);
				} else if (clusterDSIDToClusterDSInfoMap.containsKey(dataSourceID)) {
					ClusterDSInfo clusterDSInfo = clusterDSIDToClusterDSInfoMap.get(dataSourceID);
					String exportName = clusterDSInfo.getJndiExportName();
					// Every id found in the cluster map is registered with the cluster data source
					// type, whatever its configuration says.
					DBDataSourceType dbDataSourceType = DBDataSourceType.CLUSTER_DATA_SOURCE;
					
					JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
					if (jdbcBindInfo == null) {
						jdbcBindInfo = new JDBCBindInfo(exportName);
						jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
					}
					jdbcBindInfo.addServerTarget(dbDataSourceType, dataSourceID);
				} else {
					// An id referenced by the server or cluster but defined in neither map fails
					// the whole composition, and with it startService.
					throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._445, dataSourceID));
				}
			}
			
			// now, make jdbcbindinfo validated
			for (String exportName : jndiExportNameToJDBCBindInfoMap.keySet()) {
				// Validation runs once all targets are attached, so rules that compare the targets
				// sharing an export name can see all of them.
				jndiExportNameToJDBCBindInfoMap.get(exportName).validate();
			}
		} // end of synchronized(lock)
	}

	// ------- processors for onBinding databasetype and clusterdstype -------
	// internal use ONLY
	public void processDatabaseTypeOnCreate(DatabaseType databaseType) throws DBDataSourceException {
		synchronized(lock) {
			// Defaults are filled into the descriptor object before conversion, so the resulting
			// info reflects the complete configuration.
			JEUSConfigurationRoot.getInstance().getDomainDescriptor().fillDatabaseTypeWithDefaultValues(databaseType);
			
			JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseType);
			
			// The info is stored before validation and removed again if validation throws, so a
			// rejected database leaves no entry and gets no modify listener.
			addJDBCConnectionPoolInfo(jdbcConnectionPoolInfo);
			try {
				jdbcConnectionPoolInfo.validate();
			} catch (DBDataSourceException dbDataSourceException) {
				// error occurs, delete jdbcConnectionPoolInfo from map
				removeJDBCConnectionPoolInfo(jdbcConnectionPoolInfo.getConnectionPoolId());
				throw dbDataSourceException;
			}
			// The listener is looked up by the database's data source id, so this finds the info
			// only when that id equals the pool id it was stored under.
			addDatabaseTypeModifyObserver(databaseType.getDataSourceId());
		}
	}
	
	// internal use ONLY
	public void processDatabaseTypeOnDelete(DatabaseType databaseType) {
		synchronized(lock) {
			// The listener is removed first because it is reached through the info, which the next
			// call discards; JNDI bind data is kept until processDatabaseTypeOnRemove.
			removeDatabaseTypeModifyObserver(databaseType.getDataSourceId());
			removeJDBCConnectionPoolInfo(databaseType.getDataSourceId());
			
			// remove others from map. 
			// maps related to bind data are removed when data source is removed from server or cluster (processDatabaseTypeOnRemove)
		}
	}
	
	// internal use ONLY
	public void processDatabaseTypeOnAdd(DatabaseType databaseType) throws DBDataSourceException {
		
		// A database with no pool info, for example one not yet created through
		// processDatabaseTypeOnCreate, is silently skipped.
		JDBCConnectionPoolInfo jdbcConnectionPoolInfo = getJDBCConnectionPoolInfo(databaseType.getDataSourceId());
		if (jdbcConnectionPoolInfo != null) {
			String exportName = jdbcConnectionPoolInfo.getJndiExportName();
			DBDataSourceType dbDataSourceType = jdbcConnectionPoolInfo.getDataSourceType();
			
			synchronized(lock) {
				JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName);
				// An export name that is already bound is rejected instead of being shared, unlike
				// at startup where several ids can share one bind info.
				if (jdbcBindInfo != null) {
					throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._477, new Object[] {exportName, jdbcConnectionPoolInfo.getConnectionPoolId()}));
				} 
				
				jdbcBindInfo = new JDBCBindInfo(exportName);
				jdbcBindInfo.addServerTarget(dbDataSourceType, jdbcConnectionPoolInfo.getConnectionPoolId());
				DatabaseResourceBinder.bind(jdbcBindInfo);
				// The entry is stored only after bind returns, so a bind that throws leaves no
				// entry for this export name.
				jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
			} // end of synchronized(lock) 
		}
	}

	// internal use ONLY
	public void processDatabaseTypeOnRemove(DatabaseType databaseType) throws DBDataSourceException {
		// The pool is destroyed first; the lock is not held for this or for the unbind, only for
		// the map update.
		ConnectionPoolManager.destroyConnectionPool(databaseType.getDataSourceId());
		
		try {
			DatabaseResourceBinder.unbind(databaseType.getExportName());
		} catch (DBDataSourceException dbDataSourceException) {
			throw dbDataSourceException;
		} 
		
		// only when above two methods return without any exception
		
		synchronized(lock) {
			// Reached only when both the destroy and the unbind return normally; otherwise the
			// bind info stays in the map.
			jndiExportNameToJDBCBindInfoMap.remove(databaseType.getExportName());
		}
	}
	
	
	// ------- processors for onCreating and Removing databasetype and clusterdstype -------
	private void addJDBCConnectionPoolInfo(JDBCConnectionPoolInfo jdbcConnectionPoolInfo) {
		synchronized(lock) {
			dataSourceIDToJDBCConnectionPoolInfoMap.put(jdbcConnectionPoolInfo.getConnectionPoolId(), jdbcConnectionPoolInfo);
		}
	}
	
	private void removeJDBCConnectionPoolInfo(String dataSourceID) {
		synchronized(lock) {
			dataSourceIDToJDBCConnectionPoolInfoMap.remove(dataSourceID);
		}
	}
	
	public void processClusterDsTypeOnCreate(ClusterDsType clusterDsType) throws DBDataSourceException {
		synchronized(lock) {
			// Mirrors processDatabaseTypeOnCreate: fill defaults, convert, store, validate, and on
			// a validation failure remove the entry before rethrowing.
			JEUSConfigurationRoot.getInstance().getDomainDescriptor().fillClusterDsTypeWithDefaultValues(clusterDsType);
			
			ClusterDSInfo clusterDSInfo = DatabaseResourceJaxbHelper.getClusterDSInfo(clusterDsType);
			
			addClusterDSInfo(clusterDSInfo);
			try {
				clusterDSInfo.validate();
			} catch (DBDataSourceException dbDataSourceException) {
				// error occurs, delete clusterDSInfo from map
				removeClusterDSInfo(clusterDSInfo.getDataSourceId());
				throw dbDataSourceException;
			}
			addClusterDsTypeModifyObserver(clusterDsType.getDataSourceId());
		}
	}

	public void processClusterDsTypeOnDelete(ClusterDsType clusterDsType) {
		synchronized(lock) {
			// Listener removal needs the stored info, so it precedes removeClusterDSInfo.
			removeClusterDsTypeModifyObserver(clusterDsType.getDataSourceId());
			removeClusterDSInfo(clusterDsType.getDataSourceId());
			
			// remove others from map. 
			// maps related to bind data are removed when data source is removed from server or cluster (processClusterDsTypeOnRemove) 
		}
	}
	
	public void processClusterDsTypeOnAdd(ClusterDsType clusterDsType) throws DBDataSourceException {
		// Does nothing when no info is stored for this id.
		ClusterDSInfo clusterDSInfo = getClusterDsInfo(clusterDsType.getDataSourceId());
		
		if (clusterDSInfo != null) {
			String exportName = clusterDSInfo.getJndiExportName();
			DBDataSourceType dbDataSourceType = DBDataSourceType.CLUSTER_DATA_SOURCE;
			
			synchronized(lock) {
				JDBCBindInfo jdbcBindInfo = jndiExportNameToJDBCBindInfoMap.get(exportName); 
				if (jdbcBindInfo != null) {
					throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._477, new Object[] {exportName, clusterDSInfo.getDataSourceId()}));
				}
				
				jdbcBindInfo = new JDBCBindInfo(exportName);
				// The entry is stored before bind is called, so it is already in the map when the
				// bind runs.
				jndiExportNameToJDBCBindInfoMap.put(exportName, jdbcBindInfo);
				jdbcBindInfo.addServerTarget(dbDataSourceType, clusterDSInfo.getDataSourceId());
				DatabaseResourceBinder.bind(jdbcBindInfo);
			}
		}
	}
	
	public void processClusterDsTypeOnRemove(ClusterDsType clusterDsType) throws DBDataSourceException {
		// The clustered pool is destroyed before the export name is unbound; the map entry goes
		// only if both succeed.
		ClusterDataSourceManager.destroyClusteredConnectionPool(clusterDsType.getDataSourceId());

		try {
			DatabaseResourceBinder.unbind(clusterDsType.getExportName());
		} catch (DBDataSourceException dbDataSourceException) {
			throw dbDataSourceException;
		} 
		
		// only when above two methods return without any exception
		synchronized(lock) {
			jndiExportNameToJDBCBindInfoMap.remove(clusterDsType.getExportName());
		}
	}
	
	private void addClusterDSInfo(ClusterDSInfo clusterDSInfo) {
		synchronized(lock) {
			clusterDSIDToClusterDSInfoMap.put(clusterDSInfo.getDataSourceId(), clusterDSInfo);
		}
	}
	
	private void removeClusterDSInfo(String dataSourceID) {
		synchronized(lock) {
			clusterDSIDToClusterDSInfoMap.remove(dataSourceID);
		}
	}
	
	// ------- getters and setters -------
	public JDBCConnectionPoolInfo getJDBCConnectionPoolInfo(String dataSourceId) {
		synchronized(lock) {
			return dataSourceIDToJDBCConnectionPoolInfoMap.get(dataSourceId);
		}
	}

	public ClusterDSInfo getClusterDsInfo(String dataSourceID) {
		synchronized(lock) {
			return clusterDSIDToClusterDSInfoMap.get(dataSourceID);
		}
	}

	public Collection<JDBCConnectionPoolInfo> getAllJDBCConnectionPoolInfo() {
		synchronized(lock) {
			// Returns the map's values view, not a copy, so it reflects later puts and removes
			// made under the lock.
			return dataSourceIDToJDBCConnectionPoolInfoMap.values();
		}
	}
	
	public Collection<ClusterDSInfo> getAllClusterDSInfo() {
		synchronized(lock) {
			// Also a live values view of the map rather than a snapshot.
			return clusterDSIDToClusterDSInfoMap.values();
		}
	}
	
	public Map<String, JDBCBindInfo> getAllJDBCBindInfo() {
		synchronized(lock) {
			// multiple access to map should be shielded. copy the map and return the one.
			Map<String, JDBCBindInfo> cloneMap = new HashMap<String, JDBCBindInfo>();
			// A shallow copy: the map is new, but its JDBCBindInfo values are the same objects the
			// service holds.
			cloneMap.putAll(jndiExportNameToJDBCBindInfoMap);
			return cloneMap;
		}	
	}
	
	public void processDataSourcesOnAddServerToCluster(String clusterName) {
		// Only ids the cluster lists and this server does not list itself are handled, since the
		// server's own entries were bound already.
		List<String> newlyAddedDataSourceIDAList = getNewlyAddedDataSourcesFromCluster(clusterName);
		for (String dataSourceID : newlyAddedDataSourceIDAList) {
			try {
				DatabaseType databaseType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDatabaseType(dataSourceID);
				// Each id is tried as a database first and then as a cluster data source; an id
				// matching neither is skipped.
				if(databaseType!=null){
					processDatabaseTypeOnAdd(databaseType);
				}else{
					// clusterdstype
					ClusterDsType clusterDsType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterDsType(dataSourceID); 
					if(clusterDsType!=null){
						processClusterDsTypeOnAdd(clusterDsType);
					}
				}
			} catch (DBDataSourceException dbDataSourceException) {
				// ignore and continue with the next data source
			}
		}
	}
	
	public void processDataSourcesOnRemoveServerFromCluster(String clusterName) {
		// Uses the same cluster-minus-server difference as the add path, so data sources the
		// server lists itself stay bound.
		List<String> newlyAddedDataSourceIDAList = getNewlyAddedDataSourcesFromCluster(clusterName);
		for (String dataSourceID : newlyAddedDataSourceIDAList) {
			try {
				DatabaseType databaseType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDatabaseType(dataSourceID);
				if(databaseType!=null){
					// Destroys the pool, unbinds the export name and drops the bind entry for this
					// id.
					processDatabaseTypeOnRemove(databaseType);
				}else{
					// clusterdstype
					ClusterDsType clusterDsType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterDsType(dataSourceID);
					if(clusterDsType!=null){
						processClusterDsTypeOnRemove(clusterDsType);
					}
				}
			} catch (DBDataSourceException dbDataSourceException) {
				// ignore and continue with the next data source
			}
		}
	}
	
	/**
	 * Works on lists rather than sets: removeAll drops every occurrence of a server id, and a
	 * duplicate cluster id that the server does not list stays duplicated.
	 */
	private List<String> getNewlyAddedDataSourcesFromCluster(final String clusterName) {
		JEUSDomainDescriptor jeusDomainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
		String thisServerName = JeusEnvironment.getCurrentServerName();
		
		List<String> dataSourceListInServer = new ArrayList<String>();
		if (jeusDomainDescriptor.getServerType(thisServerName)!=null && jeusDomainDescriptor.getServerType(thisServerName).isSetDataSources()) {
			for (String dataSourceID : jeusDomainDescriptor.getServerType(thisServerName).getDataSources().getDataSource()) {
				dataSourceListInServer.add(dataSourceID);
			}
		}
		
		List<String> dataSourceListInCluster = new ArrayList<String>();
		if (jeusDomainDescriptor.getClusterType(clusterName)!=null  && jeusDomainDescriptor.getClusterType(clusterName).isSetDataSources()) {
			for (String dataSourceID : jeusDomainDescriptor.getClusterType(clusterName).getDataSources().getDataSource()) {
				dataSourceListInCluster.add(dataSourceID);
			}
		}
		
		// Example: server lists ["a"], cluster lists ["a", "b"], so the result is ["b"].
		dataSourceListInCluster.removeAll(dataSourceListInServer); // add dS List from cluster and remove data source in its member server.
		return dataSourceListInCluster;
	}
	
	public void processDataSourcesOnAddCluster(String clusterName) {
		// Binding happens only if the current server belongs to this cluster; clusterName must be
		// non-null, and a server in no cluster never matches.
		if (clusterName.equals(JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterNameOf(JeusEnvironment.getCurrentServerName()))) {
			processDataSourcesOnAddServerToCluster(clusterName);
		}
		// add observer for cluster
		addDataSourceInClusterAddRemoveObserver(clusterName);
	}
	
	public void processDataSourcesOnRemoveCluster(String clusterName) {
		if (clusterName.equals(JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getClusterNameOf(JeusEnvironment.getCurrentServerName()))) {
			// Unbinding likewise applies only when this server is a member of the removed cluster.
			processDataSourcesOnRemoveServerFromCluster(clusterName);
		}
		// remove observer
		removeDataSourceInClusterAddRemoveObserver(clusterName);
	}

	
	/**
	 * Holds at most one pooled physical connection; while it is non-null,
	 * getConnectionBeforeJDBCResourceServiceNotInitialized logs and returns null.
	 */
	private static PooledConnection physicalConnectionForSecurityService;
	
	/**
	 * Creates a connection directly from the configured data source, without the connection pool of this service.
	 * @param dataSourceID id of the configured database
	 * @return Connection, or null if none could be created
	 * @throws DBDataSourceException
	 */
	public static Connection getConnectionBeforeJDBCResourceServiceNotInitialized(String dataSourceID) throws DBDataSourceException {
		if (physicalConnectionForSecurityService != null) {
			// A second caller is refused until
			// closeConnectionBeforeJDBCResourceServiceNotInitialized clears the held pooled
			// connection.
			logger.log(JeusMessage_JDBC._478_LEVEL, JeusMessage_JDBC._478);
			return null;
		}
		
		DatabaseType databaseType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDatabaseType(dataSourceID);
		if (databaseType !=null) {
			JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseType);
			
			// Builds the vendor data source straight from configuration; no pool is created.
			Object dataSource = DataSourceGenerator.getDataSource(jdbcConnectionPoolInfo);
		    
			try {
				if (databaseType.getDataSourceType().equals(DataSourceTypeType.DATA_SOURCE)) {
					// For a plain data source nothing is kept in the static field, so the next
					// call is not refused.
					return ((DataSource)dataSource).getConnection();
				} else {
					// Every other configured type is cast to ConnectionPoolDataSource, and the
					// pooled connection is kept so it can be closed later.
					physicalConnectionForSecurityService = ((ConnectionPoolDataSource)dataSource).getPooledConnection();
					return physicalConnectionForSecurityService.getConnection();
				}
			} catch(SQLException sqlException) {
				if (physicalConnectionForSecurityService != null) {
					try {
						physicalConnectionForSecurityService.close();
						// Cleared only if the close succeeds; when close throws, the field stays
						// set and later calls keep returning null.
						physicalConnectionForSecurityService = null;
					} catch (SQLException sqlException2) {
						logger.log(JeusMessage_JDBC._479_LEVEL, JeusMessage_JDBC._479, sqlException2.getCause());
					}
				}
				logger.log(JeusMessage_JDBC._479_LEVEL, JeusMessage_JDBC._479, sqlException.getCause());
			}
		}
		// Reached when the id is unknown or when getting the connection failed.
		return null;
	}
	
	/**
	 * Expects the non-null connection returned by
	 * getConnectionBeforeJDBCResourceServiceNotInitialized. The logical connection is closed
	 * first, then the physical pooled connection, if one is held, even when the first close fails.
	 */
	public static void closeConnectionBeforeJDBCResourceServiceNotInitialized(Connection connection) {
		try {
			connection.close();
		} catch (SQLException sqlException) {
			logger.log(JeusMessage_JDBC._479_LEVEL, JeusMessage_JDBC._479, sqlException.getCause());
		}
		try {
			// Null after a plain data source connection, so only the logical connection is closed
			// then.
			if(physicalConnectionForSecurityService!=null) {
				physicalConnectionForSecurityService.close();
				physicalConnectionForSecurityService = null;
			}
		} catch (SQLException sqlException) {
			logger.log(JeusMessage_JDBC._479_LEVEL, JeusMessage_JDBC._479, sqlException.getCause());
		}
	}

	/**
	 * Set only inside startService from this server's descriptor entry; it stays false until then
	 * and when the entry does not set it.
	 */
	private boolean supportRemoteLookup = false;
	public boolean isSupportRemoteLookup() {
		return supportRemoteLookup;
	}
}
