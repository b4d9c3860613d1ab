/*
 * Reads a chain of fixed-slot table files and either gathers their records into a map or writes
 * them out as text lines; resetPlaceSize uses that text export to rebuild the chain with new slot
 * sizes. The constructor starts cascadeFileList with the given file, then follows ".ptc" companion
 * files, each naming the next table in the same directory. Every table file has a 128-byte header,
 * parsed by readHeader, followed by records of keyPlaceSize + valuePlaceSize bytes. Keys and
 * values are padded UTF-8 text, and each value is JSON holding "value" and "timestamp" fields.
 */
package cell.adapter.tool;

import cell.adapter.extra.PedestalTable;
import cell.util.ByteUtils;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PedestalTableExporter {
	
	// 128 byte
	private static final int sHeaderSize = 128 ; 
	
	private File tableFile ;
	/**
	 * Holds absolute paths in link order, with the main table first. Both export methods and
	 * resetPlaceSize walk it in this order.
	 */
	private List<String> cascadeFileList ;
	
	public PedestalTableExporter(String tableFilename) {
		tableFile = new File(tableFilename) ;
		
		cascadeFileList = new ArrayList<String>() ;
		cascadeFileList.add(tableFile.getAbsolutePath()) ;
		
		// Appends each cascaded file after the main one, so the list is complete before any export
		// runs.
		loadCascadeList(tableFile.getAbsolutePath()) ;
	}
	
	/**
	 * Because files are walked in chain order and HashMap.put overwrites, a key found in two files
	 * keeps the value from the later file. A file whose header can't be read is logged and skipped
	 * rather than failing the whole export.
	 */
	public Map<String, JSONObject> export() {
		Map<String, JSONObject> result = new HashMap<String, JSONObject>() ;
		
		for(String filename : cascadeFileList) {
			TableHeader header = readHeader(filename) ;
			if(null == header) {
				Logger.e(this.getClass(), "Can NOT read table header: '" + filename + "'") ;
				continue ;
			}
			
			byte[] buf = new byte[header.keyPlaceSize + header.valuePlaceSize] ;
			int validRecords = 0 ;
			
			byte[] bKey = new byte[header.keyPlaceSize] ;
			byte[] bValue = new byte[header.valuePlaceSize] ;
			
			FileInputStream fis = null ;
			try {
				fis = new FileInputStream(filename) ;
				fis.skip(sHeaderSize) ; // skip header
				
				// Each read is meant to fetch one whole slot, and the loop ends when read returns
				// -1 at end of file.
				while(fis.read(buf) > 0) {
					// A slot whose first two bytes are both zero counts as empty and is skipped,
					// so unused capacity produces no records.
					if(buf[0] == 0 && buf[1] == 0) {
						continue ;
					}
					
					System.arraycopy(buf, 0, bKey, 0, header.keyPlaceSize) ;
					System.arraycopy(buf, header.keyPlaceSize, bValue, 0, header.valuePlaceSize) ;
					
					String key = new String(bKey, Charset.forName("UTF-8")) ;
					// String.trim strips every char at or below U+0020, NUL included, so a
					// zero-padded key slot yields the bare key.
					key = key.trim() ;
					
					JSONObject value = null ;
					
					String strValue = new String(bValue, Charset.forName("UTF-8")) ;
					strValue = strValue.trim() ;
					try {
						JSONObject entityJSON = new JSONObject(strValue) ;
						value = entityJSON.getJSONObject("value") ;
					} catch (JSONException e) {
						Logger.e(this.getClass(), "Load JSON data error: '" + filename + "'", e) ;
						// A record with an unparsable value, or one lacking "value", is logged and
						// skipped. It is not counted in validRecords.
						continue ;
					} 
					
					++validRecords ;
					result.put(key, value) ;
				}
				
				Logger.i(this.getClass(), "Table file '" + filename + "' valid records: " + validRecords) ;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(null != fis) {
					try {
						fis.close() ;
					} catch(IOException e) {
					}
				}
			}
		}
		
		return result ;
	}
	
	/**
	 * Writes one line per record, formatted as key|timestamp|valueJSON, ending in CRLF. An
	 * existing output file is removed first. A file with a missing header throws, and the caller
	 * gets the exception, with a partial file left behind.
	 */
	public void export(String outputFilename) throws IOException {
		// Deleting first means the output never keeps bytes from an earlier, longer export.
		File outputFile = new File(outputFilename) ;
		if(outputFile.exists()) {
			outputFile.delete() ;
		}
		
		FileOutputStream fos = null ;
		
		try {
			fos = new FileOutputStream(outputFile) ;
			
			for(String filename : cascadeFileList) {
				TableHeader header = readHeader(filename) ;
				if(null == header) {
					Logger.e(this.getClass(), "Can NOT read table header: '" + filename + "'") ;
					throw new IOException("Read file '" + filename + "' failed") ;
				}
				
				byte[] buf = new byte[header.keyPlaceSize + header.valuePlaceSize] ;
				int validRecords = 0 ;
				
				byte[] bKey = new byte[header.keyPlaceSize] ;
				byte[] bValue = new byte[header.valuePlaceSize] ;
				
				FileInputStream fis = null ;
				try {
					fis = new FileInputStream(filename) ;
					fis.skip(sHeaderSize) ; // skip header
					
					while(fis.read(buf) > 0) {
						if(buf[0] == 0 && buf[1] == 0) {
							continue ;
						}
						
						System.arraycopy(buf, 0, bKey, 0, header.keyPlaceSize) ;
						System.arraycopy(buf, header.keyPlaceSize, bValue, 0, header.valuePlaceSize) ;
						
						String key = new String(bKey, Charset.forName("UTF-8")) ;
						key = key.trim() ;
						
						JSONObject value = null ;
						long timestamp = 0L ;
						
						String strValue = new String(bValue, Charset.forName("UTF-8")) ;
						strValue = strValue.trim() ;
						try {
							JSONObject entityJSON = new JSONObject(strValue) ;
							value = entityJSON.getJSONObject("value") ;
							// The timestamp is required here, unlike in export(), so a record
							// without it is skipped and left out of the text file.
							timestamp = entityJSON.getLong("timestamp") ;
						} catch (JSONException e) {
							Logger.e(this.getClass(), "Load JSON data error: '" + filename + "'", e) ;
							continue ;
						} 
						
						++validRecords ;
						
						fos.write(key.getBytes(Charset.forName("UTF-8"))) ;
						fos.write('|') ;
						// The decimal digits are ASCII, so the default charset gives the same
						// bytes as UTF-8.
						fos.write(Long.toString(timestamp).getBytes()) ;
						fos.write('|') ;
						fos.write(value.toString().getBytes(Charset.forName("UTF-8"))) ;
						// write line separator
						fos.write('\r') ;
						fos.write('\n') ;
					}
					
					// Flushing per table file means the records of completed files are written out
					// even if a later file throws.
					fos.flush() ;
					
					Logger.i(this.getClass(), "Table file '" + filename + "' valid records: " + validRecords) ;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(null != fis) {
						try {
							fis.close() ;
						} catch(IOException e) {
						}
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace(); 
			throw e ;
		} finally {
			if(null != fos) {
				try {
					fos.close() ;
				} catch (IOException e) {
				}
			}
		}
	}
	
	public void resetPlaceSize(int newKeyPlaceSize, int newValuePlaceSize) {
		// The temporary file goes in the working directory, named with the current millisecond
		// time.
		String tmpFile = "pt_" + System.currentTimeMillis() + ".tmp" ;
		try {
			// All data is exported before any original is renamed, so a failed export returns with
			// the table files untouched.
			this.export(tmpFile) ;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Exports input file error.");
			return ;
		}
		
		// Each table becomes "<path>.bak", replacing an older backup. The result of renameTo is
		// not checked.
		for(String fullpath : cascadeFileList) {
			File oldFile = new File(fullpath) ;
			File newFile = new File(fullpath + ".bak") ;
			if(newFile.exists()) {
				newFile.delete() ;
			}
			
			oldFile.renameTo(newFile) ;
			System.out.println("Backup table file: " + oldFile.getName() + " -> " + newFile.getName()) ;
		}
		
		PedestalTable root = null ;
		PedestalTable last = null ;
		// New tables are created at the original paths and linked in the same order, so inserts
		// through root see the whole chain.
		for(String fullpath : cascadeFileList) {
			PedestalTable table = new PedestalTable(fullpath, false, newKeyPlaceSize, newValuePlaceSize) ;
			
			if(null == root) {
				root = table ;
			}
			if(null != last) {
				last.link(table) ;
			}
			last = table ;
		}
		
		// Expiry is off while rebuilding, so an older record is not replaced by a newer one that
		// shares its slot.
		root.setExpiry(0) ;
		root.open() ;
		
		File inputFile = new File(tmpFile) ;
		BufferedReader reader = null ;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), Charset.forName("UTF-8"))) ;
			
			String line = null ;
			while((line = reader.readLine()) != null) {
				// Only the first two '|' are split on, so bars inside the JSON survive. For
				// example, "a|17|{\"v\":\"x|y\"}" gives key "a", time "17" and JSON {"v":"x|y"}.
				int index = line.indexOf('|') ;
				String key = line.substring(0, index) ;
				
				String content = line.substring(index + 1) ;
				index = content.indexOf('|') ;
				String strTime = content.substring(0, index) ;
				String strJson = content.substring(index + 1) ;
				
				long timestamp = Long.parseLong(strTime) ;
				
				try {
					root.insert(key, new JSONObject(strJson), timestamp) ;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ;
		} catch (IOException e) {
			e.printStackTrace();
			return ;
		} finally {
			if(null != reader) {
				try {
					reader.close() ;
				} catch (IOException e) {
				}
			}
			
			// The finally block deletes the temporary file and closes root even when reading fails
			// partway.
			System.out.println("Delete temporary file: " + inputFile.getName()) ;
			inputFile.delete() ;
			root.close() ;
		}
		
		System.out.println("Reset table place size: " + newKeyPlaceSize + " & " + newValuePlaceSize) ;
	}
	
	private void loadCascadeList(String filename) {
		// The companion "<table>.ptc" holds, in its first 1024 bytes at most, the name of the next
		// table, taken relative to this file's directory. Recursion ends at the first table with
		// no companion file.
		String cascadeFilename = filename + ".ptc" ;
		File file = new File(cascadeFilename) ;
		if(!file.exists()) {
			return ;
		}
		
		String tableFilename = null ;
		
		FileInputStream fis = null ;
		try {
			fis = new FileInputStream(file) ;
			byte[] buf = new byte[1024] ;
			int len = fis.read(buf) ;
			if(len > 0) {
				tableFilename = new String(buf, 0, len, Charset.forName("UTF-8")) ;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(null != fis) {
				try {
					fis.close() ;
				} catch (IOException e) {
				}
			}
		}
		
		// For example, /data/t.pt with t.pt.ptc containing "t2.pt" adds /data/t2.pt, and the next
		// call then looks for /data/t2.pt.ptc.
		String fullpath = file.getParent() + "/" + tableFilename ;
		cascadeFileList.add(fullpath) ;
		
		this.loadCascadeList(fullpath) ;
	}
	
	/**
	 * Returns null if the file can't be opened or doesn't start with the table magic bytes.
	 * Offsets 4, 8 and 12 hold the key slot size, the value slot size and the table capacity as
	 * 4-byte ints.
	 */
	private TableHeader readHeader(String filename) {
		TableHeader result = null ;
		
		FileInputStream fis = null ;
		try {
			fis = new FileInputStream(filename) ;
			
			byte[] headBytes = new byte[sHeaderSize] ;
			if(fis.read(headBytes) > 0) {
				// table file magic number
				if( headBytes[0] == (byte)0x14 && headBytes[1] == (byte)0x0D
						&& headBytes[2] == (byte)0x00 && headBytes[3] == (byte)0x01 ) {
					
					result = new TableHeader() ;
					
					byte[] bytes = new byte[4] ;
					
					System.arraycopy(headBytes, 4, bytes, 0, 4) ;
					result.keyPlaceSize = ByteUtils.toInt(bytes) ;
					
					System.arraycopy(headBytes, 8, bytes, 0, 4) ;
					result.valuePlaceSize = ByteUtils.toInt(bytes) ;
					
					System.arraycopy(headBytes, 12, bytes, 0, 4) ;
					result.capacity = ByteUtils.toInt(bytes) ;
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(null != fis) {
				try {
					fis.close() ;
				} catch (IOException e) {
				}
			}
		}
		
		return result ;
	}
	
	/**
	 * The two slot sizes set the record stride and the key/value split used by both export loops.
	 */
	protected class TableHeader {
		protected int keyPlaceSize ;
		protected int valuePlaceSize ;
		protected int capacity ;
	}
	
	/**
	 * Two arguments run the text export of args[0] and its chain into args[1]. Zero, one, or four
	 * or more arguments print a message and return.
	 */
	public static void main(String[] args) {
		if(args.length < 1) {
			System.out.println("No arguments") ;
			return ;
		}
		
		if(args.length == 2) {
			/**
			 * args[0] : input table file
			 * args[1] : output file
			 */
			String inputFile = args[0] ;
			String outputFile = args[1] ;
			
			System.out.println("Pedestal Table Exporter export file: \"" + inputFile + "\" -> \"" + outputFile + "\"") ;
			
			PedestalTableExporter exporter = new PedestalTableExporter(inputFile) ;
			try {
				exporter.export(outputFile) ;
				System.out.println("Exported file: " + outputFile) ;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if(args.length != 3) {
			System.out.println("Not supported arguments") ;
		}
	}
}
