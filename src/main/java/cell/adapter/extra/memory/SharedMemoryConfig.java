/*
 * Holds the settings of one shared memory node: its own host and port, where and under what name
 * its route table is stored, capacity and expiry limits, a blocking timeout, the peer node list
 * and optional primary and backup pedestal endpoints. The fields start from built-in defaults; the
 * host-and-port constructors derive the storage path and route table name from the given values,
 * and the file constructor overwrites them from a properties file. Peers can be added afterwards
 * without duplicates through addNode.
 */
package cell.adapter.extra.memory;

import cell.core.net.Endpoint;
import cell.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Configuration for shared memory node
 * 
 */
public class SharedMemoryConfig
{
	// memory node host
	public String host;
	// memory node port
	public int port;
	// storage path
	public String storagePath;
	// route table name
	public String routeTableName;
	// route table maximum capacity
	public int capacity = 10000;
	// memory safe threshold - 100MB
	public long memorySafeThreshold = 100 * 1024 * 1024;
	// item timeout, 24 Hours
	public long expiry = 24 * 3600 * 1000;
	// free item timeout, 60 Minutes
	public long freeExpiry = 60 * 60 * 1000;
	// maximum free items count
	public int freeSize = 8000;
	// memory node endpoints
	public List<Endpoint> nodes;
	// blocking timeout, in milliseconds
	public long blockingTimeout = 5000;
	// pedestal endpoint
	public Endpoint pedestal = null;
	// backup pedestal endpoint
	public Endpoint pedestalBackup = null;
	// synchronize with pedestal timeout, in milliseconds
	public long pedestalSyncTimeout = 5000;
	/**
	 * Neither flag is read by loadProperties, so both stay false unless set on the object
	 * directly.
	 */
	public boolean routeTableOptimizable = false;
	public boolean onlineSync = false;

	/**
	 * The route table name comes from the host and port, so host "node1" and port 7000 give
	 * "mem_node1_7000".
	 */
	public SharedMemoryConfig(String host, int port)
	{
		this.host = host;
		this.port = port;
		storagePath = "storage/";
		routeTableName = "mem_" + host + "_" + port;
		nodes = new ArrayList<Endpoint>();
	}

	public SharedMemoryConfig(Endpoint endpoint)
	{
		this(endpoint.getHost(), endpoint.getPort());
	}

	public SharedMemoryConfig(String host, int port, String routeTableName)
	{
		this(host, port);
		this.routeTableName = routeTableName;
	}

	public SharedMemoryConfig(String host, int port, List<Endpoint> nodes)
	{
		this(host, port);
		this.nodes.addAll(nodes);
	}

	public SharedMemoryConfig(Endpoint selfHost, List<Endpoint> nodes)
	{
		this(selfHost.getHost(), selfHost.getPort());
		this.nodes.addAll(nodes);
	}

	public SharedMemoryConfig(String configFile)
	{
		// The node list must exist before loading, since the endpoint loop appends to it; on a
		// missing file the method returns early and host, storagePath and routeTableName stay
		// null.
		nodes = new ArrayList<Endpoint>();
		loadProperties(configFile);
	}

	public void addNode(String host, int port)
	{
		Endpoint endpoint = new Endpoint(host, port);
		// Duplicates are judged by Endpoint.equals, so adding the same endpoint twice leaves one
		// entry.
		if (nodes.contains(endpoint))
			return;
		nodes.add(endpoint);
	}

	public void addNode(Endpoint endpoint)
	{
		if (nodes.contains(endpoint))
			return;
		nodes.add(endpoint);
	}

	private void loadProperties(String filename)
	{
		File file = new File(filename);
		if (!file.exists())
		{
			Logger.e(this.getClass().getName(), "Config file '" + filename + "' can not find.");
			return;
		}
		InputStream is = null;
		Properties prop = new Properties();
		try
		{
			is = new FileInputStream(file);
			prop.load(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (null != is)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// Host, port, capacity, expiry, free.expiry, free.size and threshold have no fallback: a
		// missing key gives null, and toString or parse then throws.
		host = prop.getProperty("host").toString();
		port = Integer.parseInt(prop.getProperty("port"));
		capacity = Integer.parseInt(prop.getProperty("capacity"));
		expiry = Long.parseLong(prop.getProperty("expiry"));
		freeExpiry = Long.parseLong(prop.getProperty("free.expiry"));
		freeSize = Integer.parseInt(prop.getProperty("free.size"));
		memorySafeThreshold = Long.parseLong(prop.getProperty("threshold"));
		blockingTimeout = Long.parseLong(prop.getProperty("blocking", "5000"));

		// Peers are read as endpoint.1 to endpoint.100 and stop at the first missing host key, so
		// with endpoint.1 and endpoint.3 only the first is loaded; unlike addNode, no duplicate
		// check is made.
		for (int i = 1; i < 101; i++)
		{
			String keyHost = "endpoint." + i + ".host";
			String keyPort = "endpoint." + i + ".port";
			if (!prop.containsKey(keyHost))
				break;

			Endpoint endpoint = new Endpoint(prop.getProperty(keyHost), Integer.parseInt(prop
					.getProperty(keyPort)));
			nodes.add(endpoint);
		}

		storagePath = prop.getProperty("storage", "storage/");
		// Runs after host and port are loaded, so the default name uses the values from the file.
		routeTableName = prop.getProperty("routetable", "mem_" + host + "_" + port);

		// A pedestal is set only when both its host and port keys are present; otherwise it stays
		// null.
		if (prop.containsKey("pedestal.host") && prop.containsKey("pedestal.port"))
		{
			pedestal = new Endpoint(prop.getProperty("pedestal.host"), Integer.parseInt(prop
					.getProperty("pedestal.port")));
		}
		if (prop.containsKey("pedestal.backup.host") && prop.containsKey("pedestal.backup.port"))
		{
			pedestalBackup = new Endpoint(prop.getProperty("pedestal.backup.host"), Integer.parseInt(prop
					.getProperty("pedestal.backup.port")));
		}
	}

}
