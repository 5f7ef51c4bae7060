/*
 * Ant task that builds a deployment folder from a package manifest. execute reads folder and file
 * names from project properties, loads the describe log into maps keyed by XMLName and Suffix, and
 * parses the manifest into a map from type name to members. It then copies the manifest and any
 * destructive-changes file to the destination, and finally copies each member's source files. The
 * src, dest and package directory values are read only in execute, so they must be set through
 * their setters first.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CopyFilesUsingPackageXML extends Task {
	
	public CopyFilesUsingPackageXML() {
		describBySuffix = new HashMap<>();
		describByXMLName = new HashMap<>();
	}
	
	String srcUrl = null ;
	String destUrl =null;
	String packageXmlDir = null;
	String describelogName;
	String deploycodepkgFolderName;
	String rollbackpkgFolderName;
	String removecodepkgFolderName;
	String destructiveChangesXmlName;
	String destructiveChangesPostXmlName;
	String packageXmlName;
	/**
	 * Describe entries keyed by metadata type name; execute fills this map, and copying reads it
	 * for every type.
	 */
	public Map<String,Describe> describByXMLName;
	public Map<String,Describe> describBySuffix;

	public void setPackageXmlDir(String packageUrl) {
		this.packageXmlDir = packageUrl;
	}

	public void setDestUrl(String durl) {
		this.destUrl = durl;
	}

	public void setSrcUrl(String surl) {
		this.srcUrl = surl;
	}

	public void execute() throws BuildException {
		Project project = getProject();
		describelogName = project.getProperty("sf.describe.log.name");
		deploycodepkgFolderName = project.getProperty("sf.deploycodepkg.fld.name");
		rollbackpkgFolderName = project.getProperty("sf.rollback.fld.name");
		removecodepkgFolderName = project.getProperty("sf.removecodepkg.fld.name");
		destructiveChangesXmlName = project.getProperty("destructiveChanges.packagexml.name");
		destructiveChangesPostXmlName = project.getProperty("destructiveChangesPost.packagexml.name");
		packageXmlName = project.getProperty("packagexml.name");
		// The describe log is read from the directory named by the ant.external.lib property.
		String describeLog = project.getProperty("ant.external.lib")+"/"+describelogName;
		ApplicationLiterals appLiteral = new ApplicationLiterals(describeLog);
		describByXMLName = appLiteral.getDescribeDataByKey("XMLName");
		describBySuffix = appLiteral.getDescribeDataByKey("Suffix");
		// The manifest is read from the deploy package subfolder of packageXmlDir and copied
		// unchanged to destUrl.
		String packageXmlUrl = packageXmlDir + "/"+deploycodepkgFolderName+"/"+packageXmlName;
		Map<String, List<String>> deployMapPackageXml = parseXML(packageXmlUrl);
		try {
			File packagexml = new File(packageXmlUrl);
			Files.copy(packagexml.toPath(), new File(destUrl+"/"+packagexml.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			
			
			// The destructive-changes file sits in the remove package subfolder; when present it
			// is copied to destUrl under the name from destructiveChangesPost.packagexml.name.
			Path destructiveChangesXmlPath = Paths.get(packageXmlDir + "/"+removecodepkgFolderName+"/"+ destructiveChangesXmlName);
			if(Files.exists(destructiveChangesXmlPath)) {
				Files.copy(destructiveChangesXmlPath, new File(destUrl+"/"+destructiveChangesPostXmlName).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
			copyFileFromSVNDirectoryUsingPackageXML(srcUrl, destUrl, deployMapPackageXml);
		} catch (IOException ex) {
            ex.printStackTrace();
			throw new BuildException(ex);
        }
		
	}
	
	public Map<String, List<String>> parseXML(String packageXmlPath) {
		Map<String, List<String>> deployMapPackageXml = new HashMap<String, List<String>>();

		try {

			File inputFile = new File(packageXmlPath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE declaration makes parsing fail, which surfaces as a BuildException.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("types");
			String name = "";
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					// Only the first name element under each types element is used; repeated types
					// blocks with the same name merge their members into one list in document
					// order.
					name = eElement.getElementsByTagName("name").item(0).getTextContent();
					if (!deployMapPackageXml.containsKey(name)) {
						deployMapPackageXml.put(name, new ArrayList<>());
					}
					NodeList memberList = eElement.getElementsByTagName("members");
					for (int temp1 = 0; temp1 < memberList.getLength(); temp1++) {
						deployMapPackageXml.get(name).add(memberList.item(temp1).getTextContent());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
		return deployMapPackageXml;
	}
	
	/**
	 * Each member is copied from srcPath/DirName to destPath/DirName with the type's suffix
	 * appended; source files that do not exist are skipped without error.
	 */
	public void copyFileFromSVNDirectoryUsingPackageXML(String srcPath, String destPath,
			Map<String, List<String>> deployMapPackageXml) {
		String Suffix = "";
		for (String type : deployMapPackageXml.keySet()) {
			List<String> members = deployMapPackageXml.get(type);
			if (members != null && members.size() > 0) {
				 // A suffix stored as the text null means no extension; otherwise a dot is
				 // prefixed, so suffix cls turns member Foo into Foo.cls.
				 Suffix =  describByXMLName.get(type).Suffix.equalsIgnoreCase("null")? "" : "." +describByXMLName.get(type).Suffix;
				String path = destPath + "/" +describByXMLName.get(type).DirName;
				try {
					File theDir = new File(path);
					// mkdir creates only the last level, and its result is not checked; an
					// existing folder is left as is.
					theDir.mkdir();
					for (String fileName : members) {
						try {
							
							String subPath = "";
							// A member like reports/Q1 gives subPath reports, whose folder is
							// created under the type folder so the copy lands at path/reports/Q1
							// plus suffix.
							if(fileName.contains("/")) {
								int i = fileName.lastIndexOf("/");
								subPath = fileName.substring(0, i) ;
								Path to = Paths.get(path + "/" +subPath);
								if (!Files.exists(to)) {
									Files.createDirectories(to);
								}
							}else if(!fileName.contains(".") && describByXMLName.get(type).InFolder) {
								// member without extension in a folder-based type is the folder itself
								Path to = Paths.get(path + "/" +fileName);
								if (!Files.exists(to)) {
									Files.createDirectories(to);
								}
								// The folder's own metadata file, named fileName plus -meta.xml
								// without the suffix, is copied into the type folder beside the
								// new folder.
								File srcFileXml = new File(
										srcPath + "/" +describByXMLName.get(type).DirName+ "/" + fileName
												+ ApplicationLiterals.META_XML_SUFFIX);
								if(srcFileXml.exists()) {
									
									File desFileXml = new File(
											path + "/" +srcFileXml.getName());
									
									Files.copy(srcFileXml.toPath(), desFileXml.toPath(),
											StandardCopyOption.REPLACE_EXISTING);
								}
							}
							
							File srcFile = new File(
									srcPath + "/" +describByXMLName.get(type).DirName+ "/" + fileName
											+ Suffix);
							if(srcFile.exists()) {
								
								File desFile = new File(
										path + "/" +((!subPath.isEmpty())? subPath + "/" : subPath) + srcFile.getName());
								
								Files.copy(srcFile.toPath(), desFile.toPath(),
										StandardCopyOption.REPLACE_EXISTING);
							}
							
							
							// For types flagged HasMetaFile the companion file is fileName plus
							// suffix plus -meta.xml, placed in the same subfolder as the main
							// file.
							if(describByXMLName.get(type).HasMetaFile) {
								File srcFileXml = new File(
										srcPath + "/" +describByXMLName.get(type).DirName+ "/" + fileName
												+ Suffix +ApplicationLiterals.META_XML_SUFFIX);
								if(srcFileXml.exists()) {
									File desFileXml = new File(
											path + "/" +((!subPath.isEmpty())? subPath + "/" : subPath)  +srcFileXml.getName());
									Files.copy(srcFileXml.toPath(), desFileXml.toPath(),
											StandardCopyOption.REPLACE_EXISTING);
								}
								
							}
							
								
						}catch (Exception ex) {
							// A failure on one member stops the whole task; the outer catch below
							// wraps this BuildException a second time.
							ex.printStackTrace();
							throw new BuildException(ex);
				        }
					}
				}catch(Exception se) {
			      se.printStackTrace();
			      throw new BuildException(se);
			   }
					
			}
		}
	}
	
}
