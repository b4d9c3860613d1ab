/*
 * Builds the two SharedMemoryConfig objects that SeriesMemory needs, either passed in directly or
 * read from a properties file. From the file, both come from one local host: the list (index)
 * memory uses the given port and the segment (data) memory uses port + 2. The segment capacity is
 * scaled by the number of segments per list. syncTimeout and segmentCapacity are read by
 * SeriesMemory.
 */
package cell.adapter.extra.timeseries;

import cell.adapter.extra.memory.SharedMemoryConfig;
import cell.core.net.Endpoint;
import cell.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SeriesMemoryConfig {
	
	protected SharedMemoryConfig listConfig;
	protected SharedMemoryConfig segmentConfig;

	/**
	 * These defaults remain when the file is missing or the configs are passed in directly.
	 */
	public int segmentCapacity = 100;
	public long syncTimeout = 10000;
	
	public SeriesMemoryConfig(String filepath) {
		loadProperties(filepath);
	}
	
	public SeriesMemoryConfig(SharedMemoryConfig listConfig, SharedMemoryConfig segmentConfig) {
		this.listConfig = listConfig;
		this.segmentConfig = segmentConfig;
	}
	
	/**
	 * Applies the same setting to both memories.
	 */
	public void setRouteTableOptimizable(boolean value) {
		listConfig.routeTableOptimizable = value;
		segmentConfig.routeTableOptimizable = value;
	}
	
	private void loadProperties(String filename) {
		File file = new File(filename);
		// With no file, both configs stay null and the defaults remain.
		if(!file.exists()) {
			Logger.e(getClass().getName(), "Config file '" + filename + "' can not find.");
			return;
		}
		
		InputStream is = null;
		Properties prop = new Properties();
		try {
			is = new FileInputStream(file);
			prop.load(is);
		} catch(IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if(null != is) {
				try {
					is.close();
				} catch (IOException e) { 
				}
			}
		}
		
		// local node
		String host = prop.getProperty("host").toString();
		// host, port, project.capacity, project.segment.num, project.segment.size, expiry,
		// free.expiry and both thresholds are required; a missing one makes parsing throw.
		int port = Integer.parseInt(prop.getProperty("port"));
		listConfig = new SharedMemoryConfig(host, port);
		segmentConfig = new SharedMemoryConfig(host, port + 2);
		
		// Example: capacity 1000 and 10 segments per list give a segment capacity of 10000, and
		// freeSize below becomes 80% of each, 800 and 8000.
		int capacity = Integer.parseInt(prop.getProperty("project.capacity"));
		int segmentNum = Integer.parseInt(prop.getProperty("project.segment.num"));
		int segmentSize = Integer.parseInt(prop.getProperty("project.segment.size"));
		this.segmentCapacity = segmentSize;
		listConfig.capacity = capacity;
		segmentConfig.capacity = capacity * segmentNum;
		
		long expiry = Long.parseLong(prop.getProperty("expiry"));
		listConfig.expiry = expiry;
		segmentConfig.expiry = expiry;
		
		long freeExpiry = Long.parseLong(prop.getProperty("free.expiry"));
		listConfig.freeExpiry = freeExpiry;
		segmentConfig.freeExpiry = freeExpiry;
		
		listConfig.freeSize = Math.round((float)listConfig.capacity * 0.80f);
		segmentConfig.freeSize = Math.round((float)segmentConfig.capacity * 0.80f);
		
		long indexThreshold = Long.parseLong(prop.getProperty("threshold.index"));
		long dataThreshold = Long.parseLong(prop.getProperty("threshold.data"));
		listConfig.memorySafeThreshold = indexThreshold;
		segmentConfig.memorySafeThreshold = dataThreshold;
		
		syncTimeout = Long.parseLong(prop.getProperty("sync.timeout", "10000"));
		
		// route nodes
		for(int i = 1; i < 101; i++) {
			// Endpoints are read from 1 up to 100 and stop at the first missing host; each peer
			// gets the same two ports, port and port + 2, as the local node.
			String keyHost = "endpoint." + i + ".host";
			String keyPort = "endpoint." + i + ".port";
			if(!prop.containsKey(keyHost)) {
				break;
			}
			Endpoint indexEp = new Endpoint(prop.getProperty(keyHost), Integer.parseInt(prop.getProperty(keyPort)));
			listConfig.nodes.add(indexEp);
			Endpoint dataEp = new Endpoint(prop.getProperty(keyHost), Integer.parseInt(prop.getProperty(keyPort)) + 2);
			segmentConfig.nodes.add(dataEp);
		}
		
		// storage path
		listConfig.storagePath = prop.getProperty("storage", "storage/");
		segmentConfig.storagePath = prop.getProperty("storage", "storage/");
		// The table names carry the local port and keep the index and data tables apart.
		listConfig.routeTableName = "series_index_" + port;
		segmentConfig.routeTableName = "series_data_" + port;
		
		// pedestal 
		if(prop.containsKey("index.pedestal.host") && prop.containsKey("index.pedestal.port"))
				listConfig.pedestal = new Endpoint(prop.getProperty("index.pedestal.host"), Integer.parseInt(prop.getProperty("index.pedestal.port")));
		// Each pedestal and its backup are set only when both host and port are given.
		if(prop.containsKey("index.pedestal.backup.host") && prop.containsKey("index.pedestal.backup.port"))
			listConfig.pedestalBackup = new Endpoint(prop.getProperty("index.pedestal.backup.host"), Integer.parseInt(prop.getProperty("index.pedestal.backup.port")));
			
		if(prop.containsKey("data.pedestal.host") && prop.containsKey("data.pedestal.port"))
			segmentConfig.pedestal = new Endpoint(prop.getProperty("data.pedestal.host"), Integer.parseInt(prop.getProperty("data.pedestal.port")));
		if(prop.containsKey("data.pedestal.backup.host") && prop.containsKey("data.pedestal.backup.port"))
			segmentConfig.pedestalBackup = new Endpoint(prop.getProperty("data.pedestal.backup.host"), Integer.parseInt(prop.getProperty("data.pedestal.backup.port")));
	}
}
