/*
 * Parses a plain-text describe log into Describe entries, one per run of XMLName, DirName, Suffix,
 * HasMetaFile and InFolder lines, and re-indexes them by one chosen field on request.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

public class ApplicationLiterals {
	public static final String 			META_XML_SUFFIX = "-meta.xml";
	public List<Describe> describeResults;
	
	public ApplicationLiterals(String describeFilePath) {
		describeResults =  new ArrayList<Describe>();
		 BufferedReader describReader = null;
		String line;
		try {
			
				describReader = new BufferedReader(new FileReader(describeFilePath));
				line = describReader.readLine();
				// Fields read before any XMLName: line fill this placeholder, which is kept only
				// if an InFolder: line follows.
				Describe describeEntry = new Describe();
		    	while (line != null) {
		    		if(line.startsWith("XMLName:")) {
		    			describeEntry = new Describe();
		    			describeEntry.XMLName = getData(line);
		    		}else if(line.startsWith("DirName:")) {
		    			describeEntry.DirName = getData(line);
		    		}else if(line.startsWith("Suffix:")) {
		    			describeEntry.Suffix = getData(line); 
		    		}else if(line.startsWith("HasMetaFile:")) {
		    			describeEntry.HasMetaFile =  getData(line).equalsIgnoreCase("true");
		    		}else if(line.startsWith("InFolder:")) {
		    			// InFolder is the last field of a describe entry
		    			describeEntry.InFolder =  getData(line).equalsIgnoreCase("true");
		    			// A block with no InFolder: line is never added.
		    			describeResults.add(describeEntry);
		    		}
		        line = describReader.readLine();
		    }
			// Extra entry with suffix xml and null XMLName and DirName, so the keyed maps hold it
			// under a null key for those two fields.
			describeResults.add(new Describe(null,null,"xml",false,false));
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}finally {
			try {
				if (describReader != null) {
					describReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new BuildException(e);
			}
		}
	}
	
	/**
	 * Gives the trimmed text between the first and second colon: "Suffix: cls" gives "cls", while
	 * "Suffix:" splits to one part and gives null.
	 */
	public String getData(String line) {
		String[] parts = line.split(":");
		if(parts.length >1 )
		return parts[1].trim();
		else {
			return null;
		}
	}
	
	/**
	 * On duplicate keys the later entry wins; an unknown field name yields an empty map.
	 */
	public Map<String,Describe> getDescribeDataByKey(String keyfieldName){
		Map<String,Describe> describeDataByKey = new HashMap<>();
		for (Describe ds : describeResults) {
			if(keyfieldName.equalsIgnoreCase("XMLName")) {
				describeDataByKey.put(ds.XMLName,ds);
			}else if(keyfieldName.equalsIgnoreCase("DirName")) {
				describeDataByKey.put(ds.DirName,ds);
			}else if(keyfieldName.equalsIgnoreCase("Suffix")) {
				describeDataByKey.put(ds.Suffix,ds);
			}
		}
		return describeDataByKey;
	}
}
