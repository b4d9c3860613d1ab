/*
 * Command-line launcher for one Pedestal node. It loads a properties file and starts a master when
 * the key pedestal.host is present, otherwise a slave. A started node then blocks in waitFor until
 * a marker file named after the node disappears. Running the same program with "stop" deletes that
 * file, which is how one process shuts down another that shares its working directory.
 */
package cell.adapter.extra;

import cell.core.Version;
import cell.core.net.Endpoint;
import cell.util.Utils;
import cell.util.log.LogLevel;
import cell.util.log.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

public class Pedestal {

	private String filename;

	private PedestalMaster master;

	private PedestalSlave slave;

	public Pedestal(String filename) {
		this.filename = filename;
	}

	/**
	 * Returns null when the file is missing or cannot be read; main treats null as a failure and
	 * exits.
	 */
	public Properties loadProperties() {
		File file = new File(filename);
		if (!file.exists()) {
			System.out.println("File '" + filename + "' NOT exist");
			return null;
		}

		InputStream is = null;
		Properties prop = new Properties();
		try {
			is = new FileInputStream(file);
			prop.load(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					// Nothing
				}
			}
		}

		return prop;
	}

	/**
	 * 启动Pedestal节点
	 * 
	 * @param prop
	 * @return
	 */
	public boolean start(Properties prop) {
		// The mere presence of this key selects master mode; every other configuration runs as a
		// slave.
		if (prop.keySet().contains("pedestal.host")) {
			// Master
			String name = prop.getProperty("name");
			String logLevel = prop.getProperty("log.level", "info");
			String host = prop.getProperty("host");
			int port = 0;
			String pedestalHost = prop.getProperty("pedestal.host");
			int pedestalPort = 0;

			try {
				// A missing port or pedestal.port also lands in the catch, because parseInt
				// rejects null with NumberFormatException, so start returns false.
				port = Integer.parseInt(prop.getProperty("port"));
				pedestalPort = Integer.parseInt(prop.getProperty("pedestal.port"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}

			// slave
			// [slave.1]
			// host =
			// port =
			// range = 1 - 10000
			LinkedList<Endpoint> slaves = new LinkedList<Endpoint>();
			LinkedList<Integer> slaveIndexBeginnings = new LinkedList<Integer>();
			LinkedList<Integer> slaveIndexEndings = new LinkedList<Integer>();

			// Slaves are read as slave.1, slave.2 and so on, stopping at the first index with no
			// host key, so numbering must have no gaps. An entry with a bad port is skipped, but
			// the scan moves on to the next index. For example, "range = 1 - 10000" splits on "-"
			// and trims to beginning 1 and ending 10000.
			int index = 1;
			String propPrefix = "slave.1";
			while (prop.containsKey(propPrefix + ".host")) {
				String sHost = prop.getProperty(propPrefix + ".host");
				int sPort = 0;
				try {
					sPort = Integer.parseInt(prop.getProperty(propPrefix + ".port"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					++index;
					propPrefix = "slave." + index;
					continue;
				}
				String sRange = prop.getProperty(propPrefix + ".range");
				String[] bounds = sRange.split("-");
				int beginning = Integer.parseInt(bounds[0].trim());
				int ending = Integer.parseInt(bounds[1].trim());

				// add
				slaves.add(new Endpoint(sHost, sPort));
				slaveIndexBeginnings.add(beginning);
				slaveIndexEndings.add(ending);

				++index;
				propPrefix = "slave." + index;
			}

			// report.url =
			// report.period = 3600
			String reportURL = null;
			long reportPeriod = 3600;

			// Reporting is enabled only when both keys exist; an unparsable period silently keeps
			// the default of 3600.
			if (prop.containsKey("report.url") && prop.containsKey("report.period")) {
				reportURL = prop.getProperty("report.url");
				try {
					reportPeriod = Long.parseLong(prop.getProperty("report.period"));
				} catch (NumberFormatException e) {
				}
			}

			// 设置日志级别
			setLogLevel(logLevel);

			master = new PedestalMaster(name, host, port);

			master.setPedestalHost(pedestalHost, pedestalPort);

			// Polling all three lists on each pass keeps the endpoint and its bounds paired in
			// their original order.
			while (!slaves.isEmpty()) {
				Endpoint ep = slaves.poll();
				Integer beginning = slaveIndexBeginnings.poll();
				Integer ending = slaveIndexEndings.poll();

				master.addSlave(ep, beginning, ending);
			}

			if (null != reportURL) {
				master.setReportURL(reportURL, reportPeriod);
			}

			if (!master.setup()) {
				System.err.println("Start Pedestal Master - " + host + ":" + port + " FAILED");
				return false;
			}

			System.out.println("* Date: " + Utils.gsDateFormat.format(new Date()));
			System.out.println("Start Pedestal Master - " + host + ":" + port + " # Host - "
					+ pedestalHost + ":" + pedestalPort);
		}
		else {
			// Slave
			String name = prop.getProperty("name");
			String logLevel = prop.getProperty("log.level", "info");
			int capacity = 0;
			long expiry = 0;
			String host = prop.getProperty("host");
			int port = 0;
			String storage = prop.getProperty("storage");

			try {
				// Capacity, expiry and port are all required for a slave; a missing or non-numeric
				// value aborts the start.
				capacity = Integer.parseInt(prop.getProperty("capacity"));
				expiry = Long.parseLong(prop.getProperty("expiry"));
				port = Integer.parseInt(prop.getProperty("port"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			
			// key.size and value.size are optional with defaults of 48 and 4096; a bad value is
			// logged and the default is kept.
			int keySize = 48;
			int valueSize = 4096;
			
			if(prop.containsKey("key.size")) {
				try {
					keySize = Integer.parseInt(prop.getProperty("key.size"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			if(prop.containsKey("value.size")) {
				try {
					valueSize = Integer.parseInt(prop.getProperty("value.size"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// 设置日志级别
			setLogLevel(logLevel);

			slave = new PedestalSlave(name, capacity, host, port, storage, keySize, valueSize);

			slave.setDataExpiry(expiry);

			if (!slave.setup()) {
				System.out.println("Start Pedestal Slave - " + host + ":" + port + " FAILED");
				return false;
			}

			System.out.println("* Date: " + Utils.gsDateFormat.format(new Date()));
			System.out.println("Start Pedestal Slave - " + host + ":" + port);
		}

		return true;
	}

	/**
	 * 等待程序退出运行
	 */
	public void waitFor(Properties prop) {
		// Writes the marker file, with the node name as both path and content, then polls every 5
		// seconds until something deletes it. Afterwards it tears down whichever of master or
		// slave start created, since start sets only one of them.
		String name = prop.getProperty("name");

		// Create a file of the name
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(name));
			fos.write(name.getBytes());
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					// Nothing
				}
			}
		}

		// Waiting for kill
		File file = new File(name);
		while (file.exists()) {
			file = null;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			file = new File(name);
		}

		// Finished, shutdown the server
		if (null != master) {
			master.teardown();

			System.out.println("Stop pedestal master - " + master.getSelfEndpoint().toString());
		}
		else if (null != slave) {
			slave.teardown();

			System.out.println("Stop pedestal slave - " + slave.getSelfEndpoint().toString());
		}

	}

	/**
	 * Only deletes the marker file; the running node notices within about 5 seconds and shuts
	 * itself down.
	 */
	public void stop(Properties prop) {
		String name = prop.getProperty("name");
		System.out.println("Try to stop pedestal node : " + name);

		File file = new File(name);
		file.delete();
	}

	/**
	 * Matching ignores case, and "warn" and "warning" are equivalent; any other value leaves the
	 * current log level unchanged.
	 */
	private void setLogLevel(String level) {
		if (level.equalsIgnoreCase("debug")) {
			LogManager.getInstance().setLevel(LogLevel.DEBUG);
		}
		else if (level.equalsIgnoreCase("info")) {
			LogManager.getInstance().setLevel(LogLevel.INFO);
		}
		else if (level.equalsIgnoreCase("warning") || level.equalsIgnoreCase("warn")) {
			LogManager.getInstance().setLevel(LogLevel.WARNING);
		}
		else if (level.equalsIgnoreCase("error")) {
			LogManager.getInstance().setLevel(LogLevel.ERROR);
		}
	}

	/**
	 * Expects args[0] as the command and args[1] as the properties file path; with fewer than two
	 * arguments it prints a message and returns.
	 */
	public static void main(String[] args) {
		System.out.println("* Cell version: " + Version.getNumbers());

		if (args.length < 2) {
			System.out.println("No arguments");
			return;
		}

		Pedestal pedestal = new Pedestal(args[1]);
		Properties prop = pedestal.loadProperties();
		if (null == prop) {
			System.err.println("Properties error");
			return;
		}

		// The command "stop" is matched regardless of case; any other first argument starts a
		// node.
		if (args[0].toLowerCase().equals("stop")) {
			pedestal.stop(prop);
			return;
		}
		else {
			if (pedestal.start(prop)) {
				pedestal.waitFor(prop);
			}
			else {
				System.err.println("Start failed");
			}
		}
	}

}
